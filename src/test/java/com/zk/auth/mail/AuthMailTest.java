/*
 * Drives the password-reset-by-mail flow of authMailAction over HTTP against a running TestApp,
 * with a GreenMail SMTP server on a free local port catching what the action sends. Class setup
 * starts the app and the SMTP server and points the base.mail* system properties at it. Each test
 * then creates its own user through user(), posts to sendMail, reads the delivered mail, and
 * follows or forges the reset link. A link carries a Base64 account, a Base64 send date and a
 * token, and the same three values name a Redis key read by the test. Teardown clears the four
 * properties and stops GreenMail.
 */
package com.zk.auth.mail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.zk.auth.TestApp;
import com.zk.auth.entity.AuthUser;
import com.zk.base.entity.BaseMail;
import com.zk.base.util.BaseConstUtil;
import com.zk.common.biz.generic.ICommonGenericBiz;
import com.zk.common.util.ApplicationContextUtil;
import com.zk.common.util.B64;
import com.zk.common.util.EnvironmentUtil;
import com.zk.common.util.MD5;
import com.zk.common.util.Redis;

import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.internet.MimeMessage;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Password reset by mail, as a signed-out browser does it; GreenMail receives the mails.
 */
public class AuthMailTest {

    /**
     * System property keys for the mail settings, in the same order as the values array in
     * mailServer; stop clears exactly these keys.
     */
    private static final String[] SETTINGS = {"base.mailServerPort", "base.mailUserName", "base.mailPassword",
        "base.mailFromAddress"};
    /**
     * Shared by every test; after sendMailRefusesAndMapsFailures changes the port setting, the
     * port this server listens on is written back into base.mailServerPort.
     */
    private static GreenMail smtp;
    /**
     * Generic persistence bean used to create users and to look up saved AuthUser and BaseMail
     * rows.
     */
    private static ICommonGenericBiz biz;

    @BeforeClass
    public static void mailServer() throws Exception {
        TestApp.start();
        biz = ApplicationContextUtil.getBean(ICommonGenericBiz.class);
        int port = TestApp.freePort();
        smtp = new GreenMail(new ServerSetup(port, "127.0.0.1", "smtp"))
            .withConfiguration(GreenMailConfiguration.aConfig().withUser("auth@test.local", "sender", "secret"));
        smtp.start();
        // Values line up index by index with SETTINGS: port, user name, password, from address.
        String[] values = {String.valueOf(port), "sender", "secret", "auth@test.local"};
        for (int i = 0; i < SETTINGS.length; i++) {
            System.setProperty(SETTINGS[i], values[i]);
        }
    }

    /**
     * Clears the properties before stopping GreenMail, so nothing later in the same JVM reads
     * settings for a server that is gone.
     */
    @AfterClass
    public static void stop() {
        for (String key : SETTINGS) {
            System.clearProperty(key);
        }
        smtp.stop();
    }

    private static String user() {
        String name = "i9" + System.nanoTime();
        AuthUser user = new AuthUser(name, MD5.entype("old"), name, true, false);
        user.setEmail(name + "@test.local");
        biz.save(user);
        return name;
    }

    /**
     * Posts the forgot-password fields user and mail from a new signed-out Browser and returns the
     * page body, which carries data-result and any message.
     */
    private static String send(String user, String mail) throws Exception {
        return new TestApp.Browser().post("/authMailAction!sendMail.action", "user", user, "mail", mail).body;
    }

    /** The same request reaching the server by the name localhost; the mailed link keeps system.selfUrl. */
    private static void sendAsLocalhost(String user, String mail) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + TestApp.start()
            + "/authMailAction!sendMail.action?user=" + user + "&mail=" + mail).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    /**
     * Opens the link with a new Browser and returns the word in the page's first data-state
     * attribute, or null when the page has none; tests expect valid, mailValid, timeout or
     * invalidLink.
     */
    private static String state(String link) throws Exception {
        Matcher m = Pattern.compile("data-state=\"(\\w+)\"").matcher(new TestApp.Browser().get(link).body);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Looks up a message text by key, so assertions compare against the same wording the action
     * shows.
     */
    private static String msg(String key) {
        return ApplicationContextUtil.getValue(key);
    }

    /**
     * Two sends go out and each mailed link is checked; the Redis key derived from the link starts
     * as "false"; a reset without the token is refused; the token reset changes the stored
     * password; and replaying the same form fails.
     */
    @Test
    public void mailedLinkResetsThePasswordOnce() throws Exception {
        String name = user();
        String page = send(name, name + "@test.local");
        assertTrue(page, page.contains("data-result=\"true\"") && page.contains(name + "@test.local")
            && page.contains("http://mail.test.local"));
        String other = user();
        sendAsLocalhost(other, other + "@test.local");
        // Waits up to 5000 ms for both mails, the one from send and the one from sendAsLocalhost,
        // before reading either inbox.
        assertTrue(smtp.waitForIncomingEmail(5000, 2));
        MimeMessage mail = smtp.getReceivedMessagesForDomain(name + "@test.local")[0];
        Pattern link = Pattern.compile("http://127\\.0\\.0\\.1:" + TestApp.start()
            + "(/authMailAction!jumpPwdReset\\.do\\?account=([^&]+)&sendDate=([^&]+)&token=([^'\\s]+))");
        assertTrue(link.matcher((String) smtp.getReceivedMessagesForDomain(other + "@test.local")[0].getContent()).find());
        Matcher m = link.matcher((String) mail.getContent());
        assertTrue(m.find());
        assertEquals(name, B64.getFromBase64(m.group(2)));
        assertEquals(msg("auth_mail_resetUserAndPwd"), mail.getSubject());
        // The send is also logged as a BaseMail row found by its receiver.
        assertNotNull(biz.get(BaseMail.class, "receiver", name + "@test.local"));
        // Key layout is MAIL_VALID_<account>_DATE_<sendDate>_<token>, built from the link's
        // still-encoded values.
        String key = "MAIL_VALID_" + m.group(2) + "_DATE_" + m.group(3) + "_" + m.group(4);
        assertEquals("false", Redis.getInstance().get(key));

        assertEquals("valid", state(m.group(1)));
        TestApp.Browser browser = new TestApp.Browser();
        // user name and send time alone do not reset
        assertEquals("fail", browser.post("/authMailAction!loginPwdReset.do", "uname", m.group(2), "sendDate",
            m.group(3), "password", "new0").body);
        // The refused request left the hash of "old" in place.
        assertEquals(MD5.entype("old"), biz.get(AuthUser.class, "username", name).getLoginPwd());
        String[] form = {"uname", m.group(2), "sendDate", m.group(3), "token", m.group(4), "password", "new1"};
        assertEquals("success", browser.post("/authMailAction!loginPwdReset.do", form).body);
        assertEquals(MD5.entype("new1"), biz.get(AuthUser.class, "username", name).getLoginPwd());
        // After the reset, the same link reports mailValid and the identical form no longer
        // succeeds.
        assertEquals("mailValid", state(m.group(1)));
        assertEquals("fail", browser.post("/authMailAction!loginPwdReset.do", form).body);
    }

    /**
     * An unknown user and a wrong address are refused before any mail is attempted. The mail
     * settings are then broken one at a time to check each failure message, and the finally block
     * restores them for the other tests.
     */
    @Test
    public void sendMailRefusesAndMapsFailures() throws Exception {
        String name = user();
        assertTrue(send("nobody" + name, name + "@test.local").contains("data-result=\"false\""));
        // A known user with an address that is not theirs gets returnMsg6.
        assertTrue(send(name, "other@test.local").contains(msg("auth_mail_returnMsg6")));
        try {
            // An empty SMTP user name maps to returnMsg5.
            System.setProperty("base.mailUserName", "");
            assertTrue(send(name, name + "@test.local").contains(msg("auth_mail_returnMsg5")));
            System.setProperty("base.mailUserName", "sender");
            // A password GreenMail rejects maps to returnMsg1.
            System.setProperty("base.mailPassword", "wrong");
            assertTrue(send(name, name + "@test.local").contains(msg("auth_mail_returnMsg1")));
            System.setProperty("base.mailPassword", "secret");
            // A free port that nothing listens on makes the connection fail, which maps to
            // returnMsg4 with data-result "error".
            String closedPort = String.valueOf(TestApp.freePort());
            while (closedPort.contains("454") || closedPort.contains("535")) {
                // the action maps a message containing 454 or 535 (a reply code) before "port"
                closedPort = String.valueOf(TestApp.freePort());
            }
            System.setProperty("base.mailServerPort", closedPort);
            String page = send(name, name + "@test.local");
            assertTrue(page, page.contains("data-result=\"error\"") && page.contains(msg("auth_mail_returnMsg4")));
        } finally {
            System.setProperty("base.mailUserName", "sender");
            System.setProperty("base.mailPassword", "secret");
            // The port is read back from GreenMail itself, because the values array from setup is
            // not kept.
            System.setProperty("base.mailServerPort", String.valueOf(smtp.getSmtp().getPort()));
        }
        // the two failed sends are recorded as failed
        Map<String, Object> params = new HashMap<String, Object>();
        // Named parameters r and f bind the receiver and the failed-send constant in the count
        // query below.
        params.put("r", name + "@test.local");
        params.put("f", BaseConstUtil.SEND_FAILED);
        // Both counts being 2 means every stored row for this receiver carries SEND_FAILED.
        assertEquals(2, biz.findBy(BaseMail.class, "receiver", name + "@test.local").size());
        assertEquals(2, biz.count("select count(m) from BaseMail m where m.receiver = :r and m.ret = :f", params));
    }

    /**
     * A link dated 25 hours back shows timeout and cannot reset, even though its Redis key exists;
     * a link with an unknown sendDate and no token shows invalidLink and cannot reset either.
     */
    @Test
    public void linksOutsideTheWindowOrUnknownAreRefused() throws Exception {
        // Account and date are Base64 encoded, as in a mailed link.
        String name = B64.getBase64(user());
        // 25 * 3600 * 1000L is 90,000,000 ms, 25 hours before now, formatted with the system long
        // date pattern.
        String date = B64.getBase64(new SimpleDateFormat(EnvironmentUtil.getSysLongDataFmt()).format(
            new Date(System.currentTimeMillis() - 25 * 3600 * 1000L)));
        // The key exists with "false", so the refusal below comes from the date's age, not from a
        // missing key.
        Redis.getInstance().set("MAIL_VALID_" + name + "_DATE_" + date + "_t1", "false");
        assertEquals("timeout", state("/authMailAction!jumpPwdReset.do?account=" + name + "&sendDate=" + date
            + "&token=t1"));
        assertEquals("fail", new TestApp.Browser().post("/authMailAction!loginPwdReset.do", "uname", name,
            "sendDate", date, "token", "t1", "password", "x").body);
        assertEquals("invalidLink", state("/authMailAction!jumpPwdReset.do?account=" + name + "&sendDate=eA=="));
        assertEquals("fail", new TestApp.Browser().post("/authMailAction!loginPwdReset.do", "uname", name,
            "sendDate", "eA==", "password", "x").body);
    }

    /**
     * The forgot-password page answers 200 with a form that posts to sendMail.do.
     */
    @Test
    public void forgotPasswordPageOffersTheForm() throws Exception {
        TestApp.Response page = new TestApp.Browser().get("/authMailAction!jumpForgotPwd.do");
        assertEquals(200, page.status);
        assertTrue(page.body.contains("action=\"authMailAction!sendMail.do\""));
    }
}
