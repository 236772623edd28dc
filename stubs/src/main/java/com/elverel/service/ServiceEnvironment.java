package com.elverel.service;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/**
 * Stand-in for the service manager's service directory: logs in its "logs" folder, and the
 * actions in a plain properties file "service.manifest", whose "run" line is the run command
 * line, an executable relative to the directory followed by its arguments.
 */
public final class ServiceEnvironment {
    public static final String MANIFEST_FILE = "service.manifest";

    private final Path m_serviceDir;

    private ServiceEnvironment(Path serviceDir) {
        m_serviceDir = serviceDir;
    }

    public static ServiceEnvironment newEnvironmentFromDirectory(Path serviceDir) {
        return new ServiceEnvironment(serviceDir);
    }

    public Path getServiceDir() {
        return m_serviceDir;
    }

    public Path getLogDir() {
        return m_serviceDir.resolve("logs");
    }

    public Manifest getManifest() {
        Properties manifest = new Properties();
        try (InputStream in = Files.newInputStream(m_serviceDir.resolve(MANIFEST_FILE))) {
            manifest.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the manifest of " + m_serviceDir, e);
        }
        return new Manifest(manifest);
    }

    public static final class Manifest {
        private final Properties m_manifest;

        private Manifest(Properties manifest) {
            m_manifest = manifest;
        }

        public Actions getActions() {
            return new Actions(m_manifest);
        }
    }

    public static final class Actions {
        private final Properties m_manifest;

        private Actions(Properties manifest) {
            m_manifest = manifest;
        }

        public String getRun() {
            return m_manifest.getProperty("run");
        }
    }
}
