package com.elverel.cluster.storage;

import com.elverel.cluster.util.ConfigUtils;
import com.elverel.core.configuration.IApp;

public final class StorageUtils
{
    /**
     * Config key read by both methods below. StorageServer does not start when it is false.
     */
    public static final String LOW_DISK_SPACE_FEATURE_FLAG = "features.LowDiskSpace";

    private StorageUtils()
    {
    }

    /**
     * Indicates whether an email alert for low disk space will be sent. (Both storage monitoring / low disk space are
     * enabled)
     *
     * @param app App
     * @return boolean
     */
    public static boolean isEmailAlertEnabled(IApp app)
    {
        // Email needs both this flag and the separate monitoring email setting.
        return app.getBool(LOW_DISK_SPACE_FEATURE_FLAG) &&
               ConfigUtils.isStorageMonitoringEmailEnabled(app);
    }

    /**
     * Indicates whether the low disk space feature flag is enabled.
     *
     * @param app App
     * @return boolean
     */
    public static boolean isFeatureFlagEnabled(IApp app)
    {
        return app.getBool(LOW_DISK_SPACE_FEATURE_FLAG);
    }
}
