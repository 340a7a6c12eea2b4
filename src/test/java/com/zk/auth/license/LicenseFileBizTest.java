/*
 * Drives the LicenseFileBiz bean from the Spring context against a LicenseServer whose port is
 * read back after construction, with three licence URL system properties pointed at it. start runs
 * TestApp.start first and only then creates the server, sets the URLs and looks up the bean; stop
 * closes the server and clears the same properties so later test classes do not inherit them. The
 * tests expect every server call and every licence or activation submission to end in a
 * ZKBusinessException with a given message. They also check that cancelLicense removes the licence
 * file and company attributes, and what the version and activation-form lists return.
 */
package com.zk.auth.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zk.auth.TestApp;
import com.zk.auth.license.biz.LicenseFileBiz;
import com.zk.base.biz.impl.BaseSysParamBiz;
import com.zk.common.bean.TreeBean;
import com.zk.common.exception.ZKBusinessException;
import com.zk.common.guard.license.LicenseServer;
import com.zk.common.guard.license.bean.LicCompany;
import com.zk.common.guard.license.bean.LicError;
import com.zk.common.guard.license.bean.LicInfo;
import com.zk.common.guard.license.bean.LicModule;
import com.zk.common.guard.license.util.LicFileHelper;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.GsonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * LicenseFileBiz as a licence screen of another module uses it, against the refusing licence
 * server stand-in; nothing passes the licence check.
 */
public class LicenseFileBizTest {
    private static final String[] URLS = { "licenseAuthUrl", "licenseUpdateUrl", "licenseEmailUrl" };
    private static LicenseServer server;
    private static LicenseFileBiz biz;

    @BeforeClass
    public static void start() throws Exception {
        TestApp.start();
        // The server is built with 0 and its port is taken from getPort afterwards, so the URLs
        // below carry whatever port it reports.
        server = new LicenseServer(0);
        for (String url : URLS) {
            // Must run after the server exists, because the URL embeds its port.
            System.setProperty(url, "http://127.0.0.1:" + server.getPort() + "/license/" + url);
        }
        // Looked up only once TestApp.start has built the application context.
        biz = ApplicationContextUtil.getBean(LicenseFileBiz.class);
    }

    @AfterClass
    public static void stop() {
        // The properties are cleared after the server stops so no other test class sees URLs to a
        // closed port.
        server.stop();
        for (String url : URLS) {
            System.clearProperty(url);
        }
    }

    @Test
    public void licenceServerRefusesEveryRequest() throws Exception {
        // The e-mail code request returns a string rather than throwing. Its reply is parsed as a
        // LicInfo and submitted, and the refusal comes back as error code 2 with the server's text
        // in brackets.
        String answer = biz.getEmailValidateCode("it@example.com");
        assertRefused("LicenseError:2[licence server refuses every request]",
            () -> { biz.postLicinfoRecept(GsonUtil.fromJson(answer, LicInfo.class), false); return null; });
        // Both the upload and the update check give the serverError message key with code 400, so
        // the caller can tell a server failure from a licence error.
        assertEquals("400", assertRefused("${auth_license_serverError}", () -> biz.postUpk(new LicInfo())).getCode());
        assertEquals("400", assertRefused("${auth_license_serverError}", () -> biz.getLicenseUpdate()).getCode());
    }

    @Test
    public void noLicenceOrActivationIsAccepted() throws Exception {
        // Licence and serial-number validation are refused with their own error codes, E0008 and
        // E0007.
        assertRefused("LicenseError:E0008", () -> { biz.validateLicense(false, "ACME", "L-1"); return null; });
        assertRefused("LicenseError:E0007", () -> { biz.validateSn(true, "ACME", "S-1"); return null; });
        LicInfo errors = licInfo("ACME", "it@example.com", "L-1");
        // Three errors, two sharing code 3 with different messages and one with code 2.
        errors.setErrors(Arrays.asList(error("3", "a"), error("2", "x"), error("3", "b")));
        String message = assertRefused(null, () -> { biz.postLicinfoRecept(errors, false); return null; }).getMessage();
        // The part after the "LicenseError:" prefix is split on commas and compared as a set, so
        // order and repeated parts do not matter. For errors 3/a, 2/x and 3/b the expected parts
        // are a bare "3" and "2[x]", with code 2 keeping its message in brackets.
        assertEquals(new HashSet<String>(Arrays.asList("3", "2[x]")),
            new HashSet<String>(Arrays.asList(message.substring("LicenseError:".length()).split(","))));
        // A blank e-mail (" ") counts as incomplete company data even though the company name and
        // a licence module are present.
        assertRefused("${auth_license_incompleteCompanyInfo}",
            () -> { biz.postLicinfoRecept(licInfo("ACME", " ", "L-1"), false); return null; });
        // A null LicInfo and one with an empty module list give the same moduleEmpty refusal.
        assertRefused("${auth_license_moduleEmpty}", () -> { biz.postLicinfoRecept(null, false); return null; });
        assertRefused("${auth_license_moduleEmpty}",
            () -> { biz.postLicinfoRecept(licInfo("ACME", "it@example.com"), false); return null; });
        // With the second argument true, a well-formed submission still ends in E0008.
        assertRefused("LicenseError:E0008",
            () -> { biz.postLicinfoRecept(licInfo("ACME", "it@example.com", "L-1"), true); return null; });
        // After all these refusals no licence file exists and no companyName system parameter was
        // stored, so nothing was kept from a refused submission.
        assertFalse(new File(LicFileHelper.getLicPath()).exists());
        assertNull(ApplicationContextUtil.getBean(BaseSysParamBiz.class).findUniqueByProperty("paramName", "companyName"));
    }

    @Test
    public void cancelLicenseDeletesTheLicFile() {
        try {
            // Writing a licence id is what makes hasLicenseId return true before the cancel.
            LicFileHelper.writeLicId(LicFileHelper.getLicPath(), "LIC-1");
            ApplicationContextUtil.getApplication().setAttribute("companyName", "ACME");
            assertTrue(biz.hasLicenseId());
            // Cancelling deletes the file and resets the company attributes in the application
            // scope.
            biz.cancelLicense();
            assertFalse(new File(LicFileHelper.getLicPath()).exists());
            assertFalse(biz.hasLicenseId());
            // The attributes are reset to empty strings, not removed; companyEmailToken is also ""
            // although this test never set it.
            assertEquals("", ApplicationContextUtil.getApplication().getAttribute("companyName"));
            assertEquals("", ApplicationContextUtil.getApplication().getAttribute("companyEmailToken"));
        } finally {
            // Runs even when an assertion fails, so a licence file cannot leak into the other
            // tests, which expect none.
            LicFileHelper.deleteLicFile();
        }
    }

    @Test
    public void versionsAndActivationFormLists() {
        // Only the part before the underscore should survive: "2.1_${buildNumber}" gives "2.1" and
        // "4.0_${buildNumber}" gives "4.0".
        System.setProperty("base.version", "2.1_${buildNumber}");
        System.setProperty("pat.version", "4.0_${buildNumber}");
        try {
            assertEquals("base:2.1", biz.combineModuleVersion());
            // getJarVersion reports base under the label Platform and pat under PAT, in that
            // order.
            assertEquals("{Platform=2.1, PAT=4.0}", biz.getJarVersion().toString());
        } finally {
            // Cleared in finally so later tests do not see these versions.
            System.clearProperty("base.version");
            System.clearProperty("pat.version");
        }
        // Lowercase "as" still selects the AS continent.
        assertEquals("[AS]", selected(biz.getLicenseContinents("as")));
        // Without a chosen country, the Asia list preselects CN and has India as its second entry.
        List<TreeBean> asia = biz.getLicenseCountries("AS");
        assertEquals("[CN]", selected(asia));
        assertEquals("India", asia.get(1).getText());
        assertEquals("[JP]", selected(biz.getLicenseCountries("AS", "jp")));
        // With no argument no industry is selected; with one, exactly that entry is marked, and
        // Mining sits at index 7.
        assertEquals("[]", selected(biz.getLicenseIndustries()));
        assertEquals("[Retail]", selected(biz.getLicenseIndustries("Retail")));
        List<TreeBean> industries = biz.getLicenseIndustries("Mining");
        assertEquals("Mining", industries.get(7).getValue());
        assertEquals("[Mining]", selected(industries));
        // On this unlicensed install the licence prompt is still due.
        assertFalse(biz.noNeedToPrompt());
    }

    /**
     * Runs the call and returns the ZKBusinessException it throws, comparing its message only when
     * one is given. Any other exception propagates to the test. If nothing is thrown, fail reports
     * the expected message; the return after it only satisfies the compiler.
     */
    private static ZKBusinessException assertRefused(String message, Callable<?> call) throws Exception {
        try {
            call.call();
        } catch (ZKBusinessException e) {
            if (message != null) {
                assertEquals(message, e.getMessage());
            }
            return e;
        }
        fail("not refused: " + message);
        return null;
    }

    /**
     * Builds a LicInfo with company name and e-mail, plus one module of code "acc" per licence
     * number. With no numbers the module list is empty, which is the moduleEmpty case.
     */
    private static LicInfo licInfo(String company, String email, String... licenses) {
        LicInfo info = new LicInfo();
        info.setCompany(new LicCompany());
        info.getCompany().setName(company);
        info.getCompany().setEmail(email);
        info.setModules(new ArrayList<LicModule>());
        for (String license : licenses) {
            LicModule module = new LicModule();
            module.setCode("acc");
            module.setLicenseNumber(license);
            info.getModules().add(module);
        }
        return info;
    }

    private static LicError error(String code, String message) {
        LicError error = new LicError();
        error.setCode(code);
        error.setMessage(message);
        return error;
    }

    /**
     * Joins the values of beans whose select flag is 1, comma-separated inside brackets: one hit
     * gives "[CN]", none gives "[]".
     */
    private static String selected(List<TreeBean> beans) {
        StringBuilder values = new StringBuilder();
        for (TreeBean bean : beans) {
            if (bean.getSelect() == 1) {
                values.append(values.length() == 0 ? "" : ",").append(bean.getValue());
            }
        }
        return "[" + values + "]";
    }
}
