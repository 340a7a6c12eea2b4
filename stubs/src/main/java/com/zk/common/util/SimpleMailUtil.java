// Stands in for the platform's SimpleMailUtil; hands on to javax.mail (SMTP).
package com.zk.common.util;

import java.io.UnsupportedEncodingException;
import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.apache.log4j.Logger;

import com.zk.common.bean.MailSenderBean;

/**
 * Sends mails through the SMTP server a MailSenderBean names.
 */
public class SimpleMailUtil {
    private static Logger logger = Logger.getLogger(SimpleMailUtil.class);

    private static final String TIMEOUT_MILLIS = "30000";

    private static final SimpleMailUtil INSTANCE = new SimpleMailUtil();

    private SimpleMailUtil() {
    }

    public static SimpleMailUtil getInstance() {
        return INSTANCE;
    }

    /**
     * Sends the bean's subject and HTML content (UTF-8) from its from address, shown with the
     * personal name, to its to address(es, comma-separated). With validate set it signs in with
     * the bean's user name and password.
     */
    public void sendHtmlMail(final MailSenderBean mailInfo, String personalName)
            throws MessagingException, UnsupportedEncodingException {
        Properties props = new Properties();
        props.put("mail.transport.protocol", "smtp");
        props.put("mail.smtp.host", mailInfo.getMailServerHost());
        if (mailInfo.getMailServerPort() != null && !mailInfo.getMailServerPort().trim().isEmpty()) {
            props.put("mail.smtp.port", mailInfo.getMailServerPort().trim());
        }
        props.put("mail.smtp.auth", String.valueOf(mailInfo.isValidate()));
        props.put("mail.smtp.connectiontimeout", TIMEOUT_MILLIS);
        props.put("mail.smtp.timeout", TIMEOUT_MILLIS);
        Authenticator authenticator = null;
        if (mailInfo.isValidate()) {
            authenticator = new Authenticator() {
                @Override
                protected PasswordAuthentication getPasswordAuthentication() {
                    return new PasswordAuthentication(mailInfo.getUserName(), mailInfo.getPassword());
                }
            };
        }
        Session session = Session.getInstance(props, authenticator);
        MimeMessage message = new MimeMessage(session);
        message.setFrom(new InternetAddress(mailInfo.getFromAddress(), personalName, "UTF-8"));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(mailInfo.getToAddress()));
        message.setSubject(mailInfo.getSubject(), "UTF-8");
        message.setSentDate(new Date());
        message.setContent(mailInfo.getContent(), "text/html;charset=UTF-8");
        Transport.send(message);
        logger.info("mail sent to " + mailInfo.getToAddress());
    }
}
