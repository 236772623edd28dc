/*
 * Resolves the port for StatusService once, at construction, from the cluster.status.port setting
 * in IApp. It falls back to DEFAULT_PORT and logs a warning when there is no IApp or when reading
 * the setting throws.
 */
package com.elverel.cluster.status;

import com.elverel.core.configuration.IApp;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class StatusServiceConfig
{
    private static Logger s_logger = Logger.getLogger(StatusServiceConfig.class);
    public final static int DEFAULT_PORT = 12012;
    public final static String STATUS_SERVICE_PORT = "cluster.status.port";

    private int m_port;

    @Autowired
    public StatusServiceConfig(IApp app)
    {
        extractPort(app);
    }

    public int getPort()
    {
        return m_port;
    }

    private void extractPort(IApp app)
    {
        if (app == null)
        {
            m_port = DEFAULT_PORT;
            s_logger.warn(String.format(
                "IApp is not set. Using default port value %d for the " +
                    "status service",
                m_port));
        }
        else
        {
            try
            {
                // Any exception from getInt, whether the key is missing or its value is unusable,
                // leads to the default port rather than failing startup.
                m_port = app.getInt(STATUS_SERVICE_PORT);
            }
            catch (Exception e)
            {
                m_port = DEFAULT_PORT;
                s_logger.warn(String.format(
                    "\"%s\" is not set. Using default port value %d for the " +
                        "status service",
                    STATUS_SERVICE_PORT,
                    m_port));
            }
        }
    }
}
