package com.elverel.cluster.http;

import com.elverel.cluster.notification.APollableTCPService;
import com.elverel.cluster.notification.Status;

import java.io.IOException;
import java.net.URL;

import org.apache.commons.lang.NullArgumentException;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.methods.RequestBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.log4j.Logger;

/**
 * An implementation of a pollable service that exposes an HTTP interface.  A HEAD request is issued to confirm
 * existence.  Error responses (400 and 500 levels) are taken as DOWN.  All other responses are positive.
 */
public class HttpServiceMonitor extends APollableTCPService {

    // HttpServiceMonitor fields ------------------------------------------------------------------------

    /**
     * The URL to request.
     */
    private final URL m_url;
    /**
     * Timeout, in ms
     */
    private final int m_timeout;
    /**
     * Default timeout, in ms
     */
    public static final int DEFAULT_TIMEOUT = 3000;
    /**
     * HTTP client
     */
    private HttpClient m_client;
    /**
     * Logger
     */
    private static Logger s_logger = Logger.getLogger(HttpServiceMonitor.class);

    // HttpServiceMonitor constructors ------------------------------------------------------------------------

    /**
     * Constructor with default timeout.
     * @param url the url to poll.  Must be http, not https.
     * @param serviceName the service name
     */
    public HttpServiceMonitor(URL url, String serviceName) {
        // The default of 3000 ms is used for both the connect timeout and the socket read timeout.
        this(url, serviceName, DEFAULT_TIMEOUT);
    }

    /**
     * Constructor with configurable timeout.
     * @param url the url to poll.  Must be http, not https.
     * @param serviceName the service name
     * @param timeout HTTP timeout, in ms
     */
    public HttpServiceMonitor(URL url, String serviceName, int timeout) {
        // Each monitor built this way owns its own minimal client.
        this(url, serviceName, timeout, HttpClients.createMinimal());
    }

    /**
     * Constructor with configurable timeout and HTTP client.  Intended to allow test to inject a mock client.
     * @param url the url to poll.  Must be http, not https.
     * @param serviceName the service name
     * @param timeout HTTP timeout, in ms
     * @param client an HTTP client
     */
    public HttpServiceMonitor(URL url, String serviceName, int timeout, HttpClient client) {
        // getHostFromUrl is evaluated first, so a null url fails with NullArgumentException before
        // url.getPort() is called. getPort() returns -1 when the URL has no explicit port, so a
        // default-port URL is stored with port -1.
        super(getHostFromUrl(url), url.getPort(), serviceName);

        // Checked after the super call; any scheme other than "http", including "https", is
        // rejected.
        if(!url.getProtocol().equals("http")) {
            throw new IllegalArgumentException("url must use http in HttpServiceMonitor.HttpServiceMonitor() (protocol was " +
                    url.getProtocol() + ")");
        }
        if(serviceName == null) {
            throw new NullArgumentException("serviceName");
        }
        m_url = url;
        m_timeout = timeout;
        m_client = client;
    }

    // HttpServiceMonitor methods------------------------------------------------------------------------

    @Override
    public Status getState() {
        try {
            RequestConfig config = RequestConfig.custom()
                    .setConnectTimeout(m_timeout)
                    .setSocketTimeout(m_timeout)
                    .build();
            HttpUriRequest request = RequestBuilder.head()
                    .setConfig(config)
                    .setUri(m_url.toString())
                    .build();
            HttpResponse response = m_client.execute(request);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            s_logger.debug(String.format("HTTP %d from %s", statusCode, m_url));
            // 400-499 and every code from 500 up count as DOWN; 1xx, 2xx and 3xx, including
            // redirects, count as UP.
            if(statusCode / 100 == 4 || statusCode >= 500) { // error
                // Incremented before logError, so the first failure is logged with a count of 1.
                m_errorCount++;
                logError(String.format("Unexpected HTTP error response (%d): %s", statusCode, statusLine.getReasonPhrase()), s_logger, null);
                return Status.DOWN;
            }
            else {
                return Status.UP;
            }
        } catch (IOException e) {
            // Timeouts and refused connections land here too and count as failures.
            m_errorCount++;
            logError(String.format("IOException connecting to HTTP server at %s", m_url), s_logger, e);
            return Status.DOWN;
        }
    }

    /**
     * Return the host portion of the given url or throw IllegalArgumentException
     * if null.
     * @param url the URL to check
     * @return the host portion of the URL
     */
    private static String getHostFromUrl(URL url) {
        if(url == null) {
            throw new NullArgumentException("url");
        }
        return url.getHost();
    }
}
