/*
 * Builds a task description as "key: value" text lines from named parameters and environment
 * variables, then hands it to the native process library to create, start, poll and stop one
 * process. A ProcessBuilder collects the values, and createProcess passes the builder to the
 * private constructor. That constructor parses the text and keeps the resulting process instance
 * for the life of this object. killProcessTree uses the PID that a successful start records; until
 * then the PID field holds zero.
 */
package com.elverel.cluster.util.process;

import com.elverel.tabproc.dll.DescriptionPtr;
import com.elverel.tabproc.dll.Manager;
import com.elverel.tabproc.dll.ProcessFactory;
import com.elverel.tabproc.dll.ProcessInstance;
import com.elverel.tabproc.dll.Task;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public final class SpawnProcess
{
    private static Logger s_logger = Logger.getLogger(SpawnProcess.class);

    private Manager m_manager;
    private ProcessInstance m_process;
    private long m_pid;

    private SpawnProcess(ProcessBuilder builder)
    {
        String taskYml = builder.getTaskYml();
        DescriptionPtr description = Task.ParseDescription(taskYml);
        // The Manager is kept in a field, so it stays referenced for as long as this object does.
        m_manager = new Manager();
        com.elverel.tabproc.dll.Process process = ProcessFactory.Create(m_manager, description);
        m_process = new ProcessInstance(com.elverel.tabproc.dll.Process.getCPtr(process), true);
    }

    public boolean start()
    {
        if (m_process.Start()) {
            // The PID is recorded only when Start succeeds; a failed start leaves the previous
            // value unchanged.
            m_pid = m_process.GetPID();
            return true;
        }

        return false;
    }

    public void stop()
    {
        m_process.Stop();
    }

    public void killProcessTree()
    {
        m_process.KillProcessTree(m_pid, 0L);
    }

    public boolean isRunning()
    {
        return m_process.IsRunning();
    }

    /**
     * Polls isRunning once a second. If the waiting thread is interrupted, it logs the exception
     * and returns whether or not the process has ended.
     */
    public void waitForCompletion()
    {
        try {
            while (this.isRunning()) {
                Thread.sleep(1000);
            }
        } catch (InterruptedException e) {
            s_logger.error(e);
        }
    }

    public static class ProcessBuilder
    {
        public final static String SPAWN_ENVIRONMENT = "spawn.environment";
        public final static String SPAWN_COMMAND = "spawn.command";
        public final static String SPAWN_LOG_DIR = "spawn.log.dir";
        public final static String SHUTDOWN_COMMAND = "shutdown.command";
        public final static String SHUTDOWN_MODE = "shutdown.mode";
        public static final String COMMAND = "command";
        public final static String DIRECTORY = "directory";
        public static final String NAME = "name";

        private Map<String, String> m_taskData;
        private Map<String, String> m_envVars;

        public ProcessBuilder(String name, String workingDir, String logDir) {
            // Delegates with a fixed default spawn command.
            this(name, workingDir, logDir, "tabspawn");
        }

        public ProcessBuilder(String name, String workingDir, String logDir, String spawnCommand)
        {
            m_taskData = new HashMap<>();
            m_envVars = new HashMap<>();
            addParam(NAME, name);
            addParam(DIRECTORY, workingDir);
            addParam(SPAWN_LOG_DIR, logDir);
            addParam(SPAWN_COMMAND, spawnCommand);
        }

        /**
         * A later call with the same name replaces the earlier value, so the four entries set by
         * the constructor can be overridden.
         */
        public ProcessBuilder addParam(String name, String value)
        {
            m_taskData.put(name, value);
            return this;
        }

        /**
         * Formats the value before storing it; for example, format "%s:%d" with args "host" and 80
         * stores "host:80".
         */
        public ProcessBuilder addParamFormat(String name, String format, Object... args)
        {
            m_taskData.put(name, String.format(format, args));
            return this;
        }

        public ProcessBuilder addEnvVar(String name, String value)
        {
            m_envVars.put(name,value);
            return this;
        }

        /**
         * Emits one "key: value" line per parameter, in HashMap iteration order, which is
         * unspecified. Environment variables are joined as name=value pairs separated by
         * semicolons and appended as a single spawn.environment line. For example, A=1 and B=2
         * give "spawn.environment: A=1;B=2", with pair order also unspecified. With no variables,
         * that line is omitted.
         */
        public String getTaskYml()
        {
            StringBuilder sb = new StringBuilder();
            int varNum = 0;
            for (Map.Entry<String, String> e: m_envVars.entrySet()) {
                if (varNum > 0) {
                    sb.append(';');
                }
                sb.append(e.getKey()).append('=').append(e.getValue());
                varNum++;
            }

            StringBuilder sbTask = new StringBuilder();
            for (Map.Entry<String, String> e: m_taskData.entrySet()) {
                sbTask.append(e.getKey()).append(": ").append(e.getValue()).append('\n');
            }
            if (sb.length() > 0) {
                sbTask.append(SPAWN_ENVIRONMENT).append(": ").append(sb).append('\n');
            }

            return sbTask.toString();
        }

        public SpawnProcess createProcess()
        {
            return new SpawnProcess(this);
        }
    }
}
