/*
 * Stores the Postgres master host and port in two local files, a properties file and a YAML file;
 * their paths and an SSL flag come from application configuration. getCurrentMaster parses host
 * and port back from the properties file, and setCurrentMaster rewrites both files from scratch.
 * The nested decorator, built by newWithProcessesRestart, performs the same write and then tells
 * the named service's Controller to reconfigure its children.
 */
package com.elverel.cluster.postgres;

import com.elverel.core.configuration.IApp;
import com.elverel.tabctl.dll.Conduit;
import com.elverel.tabctl.dll.Controller;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;

public class ConnectionsFile implements IPostgresConfiguration {
    private static Logger s_logger = Logger.getLogger(ConnectionsFile.class);

    private final String m_propertiesFile;
    private final String m_ymlFile;
    private final boolean m_sslEnabled;

    public ConnectionsFile(IApp cfg) {
        m_propertiesFile = cfg.getString("pgsql.connections.properties");
        m_ymlFile = cfg.getString("pgsql.connections.yml");
        m_sslEnabled = cfg.getBool("pgsql.ssl.enabled");
    }

    @Override
    public MasterNodeValue getCurrentMaster() {
        Properties props = new Properties();

        // Only host and port are read, so the result has CONNECTED state, the default of
        // create(host, port). If the file cannot be read, the error is logged and null is
        // returned.
        try (FileInputStream fileInputStream = new FileInputStream(m_propertiesFile)) {
            props.load(fileInputStream);
            return MasterNodeValue.create(props.getProperty("pgsql.host"),
                    Integer.parseInt(props.getProperty("pgsql.port")));
        }
        catch (IOException e) {
            s_logger.error(String.format("Unable to read connections file %s", m_propertiesFile), e);
        }

        return null;
    }

    @Override
    public void setCurrentMaster(MasterNodeValue newMaster) {
        String host = newMaster.getHost();
        int port = newMaster.getPort();
        // With SSL off, the JDBC URL ends in "?" with nothing after it.
        String sslParam = "";

        if (m_sslEnabled) {
            sslParam = "ssl=true";
        }

        try {
            String conf =
                    String.format("jdbc.url=jdbc:postgresql://%s:%d/workgroup?%s\npgsql.host=%s\npgsql.port=%d\n\nprimary.host=%s\nprimary.port=%d\n",
                                  host, port, sslParam, host, port, host, port);
            writeConfigFile(conf, m_propertiesFile);

            conf =
                String.format("--- \npgsql.host: %s\npgsql.port: %d", host, port);
            // If the properties write threw, this line is skipped and the YAML file keeps its old
            // content.
            writeConfigFile(conf, m_ymlFile);
        }
        catch (FileNotFoundException e) {
            s_logger.error("Error updating configuration files", e);
        }
    }

    /**
     * PrintStream creates or truncates the file, so each call replaces the whole content. println
     * adds a final newline.
     */
    private static void writeConfigFile(String conf, String fileName) throws FileNotFoundException {
        File confFile = new File(fileName);
        try (PrintStream confOut = new PrintStream(confFile)) {
            confOut.println(conf);
            confOut.flush();
            s_logger.info(String.format("Updated configuration file %s", confFile.getAbsolutePath()));
        }
    }

    /**
     * Wraps a ConnectionsFile so that every master write also asks the service's controller to
     * reconfigure its children. Reads pass straight through.
     */
    private static final class ProcessesRestartDecorator implements IPostgresConfiguration {
        private final ConnectionsFile m_connFile;
        private final String m_serviceName;

        private ProcessesRestartDecorator(ConnectionsFile connFile, IApp cfg) {
            m_connFile = connFile;
            m_serviceName = cfg.getString("service.name");
        }

        @Override
        public void setCurrentMaster(MasterNodeValue newMaster) {
            m_connFile.setCurrentMaster(newMaster);
            s_logger.info("Sending restart signal");

            try {
                Controller ctrl = new Controller(new Conduit(m_serviceName));
                ctrl.ReconfigureChildren();
            }
            catch (Throwable e) {
                s_logger.error(String.format("Error communicating with \"%s\" service: %s", m_serviceName, e.getMessage()));
            }
        }

        @Override
        public MasterNodeValue getCurrentMaster() {
            return m_connFile.getCurrentMaster();
        }
    }

    /**
     * Returns the decorated configuration: writes update both files and then signal the service
     * named by "service.name".
     */
    @Autowired
    public static IPostgresConfiguration newWithProcessesRestart(IApp cfg) {
        return new ProcessesRestartDecorator(new ConnectionsFile(cfg), cfg);
    }
}
