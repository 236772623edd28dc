package com.elverel.tabproc.dll;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.log4j.Logger;

/**
 * Replacement for the process spawner: runs a task's command through /bin/sh in its directory,
 * with its environment, appending the output to a log file in spawn.log.dir.
 */
public class Process {
    private static Logger s_logger = Logger.getLogger(Process.class);
    private static final Map<Long, Process> s_handles = new ConcurrentHashMap<>();
    private static final AtomicLong s_nextHandle = new AtomicLong(1);
    private static final long STOP_TIMEOUT_SECONDS = 60;

    private final DescriptionPtr m_description;
    private java.lang.Process m_process;

    Process(DescriptionPtr description) {
        m_description = description;
    }

    /** The handle by which a ProcessInstance reaches this process. */
    public static long getCPtr(Process process) {
        long handle = s_nextHandle.getAndIncrement();
        s_handles.put(handle, process);
        return handle;
    }

    static Process fromHandle(long handle) {
        return s_handles.get(handle);
    }

    public synchronized boolean Start() {
        try {
            m_process = shell(m_description.get("command")).start();
            return true;
        } catch (IOException e) {
            s_logger.error("Cannot start " + m_description.get("name"), e);
            return false;
        }
    }

    public synchronized long GetPID() {
        return m_process.pid();
    }

    public synchronized boolean IsRunning() {
        return m_process != null && m_process.isAlive();
    }

    /** Runs the shutdown command and waits for the process, or ends the process. */
    public void Stop() {
        java.lang.Process process;
        synchronized (this) {
            process = m_process;
        }
        if (process == null || !process.isAlive()) {
            return;
        }
        try {
            if ("commandline".equals(m_description.get("shutdown.mode")) && m_description.get("shutdown.command") != null) {
                shell(m_description.get("shutdown.command")).start().waitFor();
            } else {
                process.destroy();
            }
            if (!process.waitFor(STOP_TIMEOUT_SECONDS, TimeUnit.SECONDS)) {
                KillProcessTree(process.pid(), 0);
            }
        } catch (IOException e) {
            s_logger.error("Cannot run the shutdown command of " + m_description.get("name"), e);
            KillProcessTree(process.pid(), 0);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Ends the process with the given pid and all its descendants. */
    public void KillProcessTree(long pid, long exitCode) {
        ProcessHandle.of(pid).ifPresent(handle -> {
            handle.descendants().forEach(ProcessHandle::destroyForcibly);
            handle.destroyForcibly();
        });
    }

    private java.lang.ProcessBuilder shell(String command) {
        java.lang.ProcessBuilder builder = new java.lang.ProcessBuilder("/bin/sh", "-c", command).redirectErrorStream(true);
        if (m_description.get("directory") != null) {
            builder.directory(new File(m_description.get("directory")));
        }
        String environment = m_description.get("spawn.environment");
        if (environment != null) {
            for (String variable : environment.split(";")) {
                int separator = variable.indexOf('=');
                builder.environment().put(variable.substring(0, separator), variable.substring(separator + 1));
            }
        }
        String logDir = m_description.get("spawn.log.dir");
        if (logDir == null) {
            return builder.redirectOutput(java.lang.ProcessBuilder.Redirect.INHERIT);
        }
        new File(logDir).mkdirs();
        String logName = m_description.get("name").replaceAll("\\W+", "_") + ".log";
        return builder.redirectOutput(java.lang.ProcessBuilder.Redirect.appendTo(new File(logDir, logName)));
    }
}
