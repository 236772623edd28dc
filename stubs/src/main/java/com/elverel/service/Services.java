package com.elverel.service;

/**
 * Stand-in for the service manager's action helpers.
 */
public final class Services {
    private Services() {
    }

    /**
     * The action's command line with its executable resolved against the service directory and
     * quoted, e.g. "bin/ctl run" gives "/services/pgsql_0/bin/ctl" run.
     */
    public static String getActionCommandLine(ServiceEnvironment env, String action) {
        String[] parts = action.trim().split("\\s+", 2);
        String executable = "\"" + env.getServiceDir().resolve(parts[0]) + "\"";
        return parts.length == 1 ? executable : executable + " " + parts[1];
    }
}
