package com.elverel.core.util;

import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

/**
 * Replacement for the product's SMTP mail client, sending with javax.mail.
 */
public class SMTPClient implements IEmailClient {
    private final String m_account;
    private final String m_password;
    private final Session m_session;

    public SMTPClient(String account, String password, String server, int port, boolean ssl) {
        m_account = account;
        m_password = password;
        Properties props = new Properties();
        props.put("mail.smtp.host", server);
        props.put("mail.smtp.port", Integer.toString(port));
        props.put("mail.smtp.auth", Boolean.toString(account != null && !account.isEmpty()));
        props.put("mail.smtp.ssl.enable", Boolean.toString(ssl));
        m_session = Session.getInstance(props);
    }

    @Override
    public void send(List<String> to, String from, String subject, String body) throws MessagingException {
        MimeMessage message = newMessage(to, from, subject);
        message.setText(body, "UTF-8");
        send(message);
    }

    @Override
    public void send(List<String> to, String from, String subject, String htmlBody, String textBody, List<Image> images)
        throws MessagingException {
        MimeMultipart alternatives = new MimeMultipart("alternative");
        MimeBodyPart text = new MimeBodyPart();
        text.setText(textBody, "UTF-8");
        alternatives.addBodyPart(text);
        MimeBodyPart html = new MimeBodyPart();
        html.setContent(htmlBody, "text/html; charset=UTF-8");
        alternatives.addBodyPart(html);
        MimeMessage message = newMessage(to, from, subject);
        message.setContent(alternatives);
        send(message);
    }

    private MimeMessage newMessage(List<String> to, String from, String subject) throws MessagingException {
        MimeMessage message = new MimeMessage(m_session);
        message.setFrom(new InternetAddress(from));
        message.setRecipients(Message.RecipientType.TO, InternetAddress.parse(String.join(",", to)));
        message.setSubject(subject, "UTF-8");
        return message;
    }

    private void send(MimeMessage message) throws MessagingException {
        if (m_account == null || m_account.isEmpty()) {
            Transport.send(message);
        } else {
            Transport.send(message, m_account, m_password);
        }
    }
}
