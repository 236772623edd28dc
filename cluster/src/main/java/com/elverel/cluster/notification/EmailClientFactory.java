package com.elverel.cluster.notification;

import com.google.common.base.Strings;
import com.elverel.core.configuration.IApp;
import com.elverel.core.util.IEmailClient;
import com.elverel.core.util.SMTPClient;

import java.util.List;

import javax.mail.MessagingException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * Creates an IEmailClient instance based on Tableau configuration.  To prevent NPEs in the absence of an email setup
 * (for example in a test environment), an email client is always returned, which may be a SMTPClient or a null-op.
 */
@Configuration
public class EmailClientFactory {

    /**
     * App object containing configuration
     */
    @Autowired
    private IApp m_settings;

    @Bean
    public IEmailClient getEmailClient() {

        // Only the server setting decides; once a server is set, account, password, port and SSL
        // flag are read as they are.
        if(!Strings.isNullOrEmpty(m_settings.getString("svcmonitor.notification.smtp.server"))) {
            return new SMTPClient(
                    m_settings.getString("svcmonitor.notification.smtp.send_account"),
                    m_settings.getString("svcmonitor.notification.smtp.password"),
                    m_settings.getString("svcmonitor.notification.smtp.server"),
                    m_settings.getInt("svcmonitor.notification.smtp.port"),
                    m_settings.getBool("svcmonitor.notification.smtp.ssl_enabled"));
        }
        else { // No config -> return operations-free email client
            // Sends are silently dropped, so callers never need a null check on this bean.
            return new EmptyEmailClient();
        }
    }

    /**
     * Email client with no ops.  An alternative to returning null to prevent NPEs.
     */
    private class EmptyEmailClient implements IEmailClient {
        /**
         * Discards the message without error.
         */
        @Override
        public void send(List<String> to, String from, String subject, String body) throws MessagingException {
        }

        @Override
        public void send(List<String> to, String from, String subject, String htmlBodytoSend, String textBodytoSend,
                         List<Image> images) throws MessagingException {
        }
    }
}
