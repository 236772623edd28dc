package com.elverel.core.util;

import java.util.List;

import javax.mail.MessagingException;

/**
 * Replacement for the product's mail client interface.
 */
public interface IEmailClient {
    /** Sends a plain text message. Each entry of to may hold several comma-separated addresses. */
    void send(List<String> to, String from, String subject, String body) throws MessagingException;

    /** Sends an HTML message with a plain text alternative. */
    void send(List<String> to, String from, String subject, String htmlBody, String textBody, List<Image> images)
        throws MessagingException;

    /** An image to embed in an HTML message; no caller passes one. */
    final class Image {
    }
}
