package com.elverel.cluster.notification;

import org.apache.log4j.Logger;

/**
 * An abstract class that implements most of what a TCP-based pollable service needs.
 */
public abstract class APollableTCPService implements IPollableService {

    // APollableTCPService fields ------------------------------------------------------------------------

    /** service host */
    protected final String m_host;
    /** service port */
    protected final Integer m_port;
    /** localized service name */
    protected final String m_serviceName;
    /** count of errors for the lifetime of the service */
    protected int m_errorCount = 0;
    /** number of errors after which errors are logged at lower severity */
    private static final int LOG_ERROR_THRESHOLD = 10;

    // APollableTCPService constructors ------------------------------------------------------------------------

    /**
     * Create a new instance with given properties.
     * @param host the host, or null if not needed.
     * @param port the port, or null if not needed.
     * @param serviceName the service's name
     */
    public APollableTCPService(String host, Integer port, String serviceName) {
        // Host and port may be null and are not checked here; subclasses validate their own
        // arguments.
        m_host = host;
        m_port = port;
        m_serviceName = serviceName;
    }

    // APollableTCPService abstract methods ------------------------------------------------------------------------

    @Override
    abstract public Status getState();

    // APollableTCPService methods ------------------------------------------------------------------------

    @Override
    public String getServiceName() {
        return m_serviceName;
    }

    @Override
    public String getHost() {
        return m_host;
    }

    @Override
    public Integer getPort() {
        return m_port;
    }

    /**
     * Generic utility for logging errors in a concrete implementation of a service monitor.
     * To prevent silly amounts of log noise, only the first errors are logged at high levels, after which they are logged
     * as DEBUG.
     * @param message what to log
     * @param log the log.  This makes it clearer whence the message came.
     * @param exc the exception to log, or null.  Null is fine here, the exception can be logged via string beforehand.
     */
    protected void logError(String message, Logger log, Exception exc) {
        // m_errorCount is never reset in this class. With the threshold of 10 and callers that
        // increment first, failures 1-9 are logged at ERROR, the 10th at ERROR with the notice,
        // and 11 onward at DEBUG.
        if(m_errorCount < LOG_ERROR_THRESHOLD) { // Errors are real, log them
            log.error(message, exc);
        }
        else if(m_errorCount == LOG_ERROR_THRESHOLD) { // This is the last of them, warn that from now on they will be logged at debug
            log.error(message + ".  Subsequent errors will be logged at lower severity.", exc);
        }
        else { // These errors are annoying now
            log.debug(message, exc);
        }
    }
}
