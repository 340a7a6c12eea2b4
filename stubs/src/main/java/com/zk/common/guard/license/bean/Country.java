// Stands in for the platform's licence bean: the countries offered on the licence activation form.
package com.zk.common.guard.license.bean;

/**
 * A short table of countries of the activation form: ISO 3166 code, continent code and
 * international calling code.
 */
public enum Country {

    CN("AS", "86"), JP("AS", "81"), KR("AS", "82"), IN("AS", "91"), SG("AS", "65"),
    TH("AS", "66"), ID("AS", "62"), MY("AS", "60"), VN("AS", "84"), AE("AS", "971"),
    TR("AS", "90"),
    DE("EU", "49"), FR("EU", "33"), GB("EU", "44"), IT("EU", "39"), ES("EU", "34"),
    NL("EU", "31"), PL("EU", "48"), RU("EU", "7"),
    ZA("AF", "27"), EG("AF", "20"), NG("AF", "234"), KE("AF", "254"), MA("AF", "212"),
    US("NA", "1"), CA("NA", "1"), MX("NA", "52"),
    BR("SA", "55"), AR("SA", "54"), CL("SA", "56"), CO("SA", "57"), PE("SA", "51"),
    AU("OC", "61"), NZ("OC", "64");

    private final String continentCode;

    private final String areaCode;

    Country(String continentCode, String areaCode) {
        this.continentCode = continentCode;
        this.areaCode = areaCode;
    }

    public String getCode() {
        return name();
    }

    public String getContinentCode() {
        return continentCode;
    }

    /**
     * The international calling code, e.g. "86".
     */
    public String getAreaCode() {
        return areaCode;
    }

    /**
     * The name as an i18n placeholder, e.g. "${auth_license_country_CN}".
     */
    public String getI18n() {
        return "${auth_license_country_" + name() + "}";
    }
}
