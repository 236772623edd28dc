package com.elverel.tabproc.dll;

/**
 * Replacement for the process spawner's handle on a created process.
 */
public class ProcessInstance {
    private final Process m_process;

    public ProcessInstance(long handle, boolean ownsProcess) {
        m_process = Process.fromHandle(handle);
    }

    public boolean Start() {
        return m_process.Start();
    }

    public long GetPID() {
        return m_process.GetPID();
    }

    public boolean IsRunning() {
        return m_process.IsRunning();
    }

    public void Stop() {
        m_process.Stop();
    }

    public void KillProcessTree(long pid, long exitCode) {
        m_process.KillProcessTree(pid, exitCode);
    }
}
