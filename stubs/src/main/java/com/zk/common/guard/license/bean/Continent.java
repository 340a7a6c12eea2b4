// Stands in for the platform's licence bean: the continents offered on the licence activation form.
package com.zk.common.guard.license.bean;

/**
 * Continents of the activation form: code and i18n key of the name.
 */
public enum Continent {

    AFRICA("AF"),
    ASIA("AS"),
    EUROPE("EU"),
    NORTH_AMERICA("NA"),
    OCEANIA("OC"),
    SOUTH_AMERICA("SA");

    private final String code;

    Continent(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * The name as an i18n placeholder, e.g. "${auth_license_continent_AS}".
     */
    public String getI18n() {
        return "${auth_license_continent_" + code + "}";
    }
}
