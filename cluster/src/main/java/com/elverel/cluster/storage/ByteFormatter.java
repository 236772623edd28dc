/*
 * Turns a byte count into a short display string for disk-space messages. It picks GB, MB or KB by
 * 1024-based thresholds and formats with 0 to 2 decimals.
 */
package com.elverel.cluster.storage;

import com.google.common.base.Preconditions;

import java.text.DecimalFormat;

public final class ByteFormatter
{
    private static final long   KB          = 1024L;
    private static final long   MB          = KB * 1024;
    private static final long   GB          = MB * 1024;

    private static final String GB_SUFFIX   = " GB";
    private static final String MB_SUFFIX   = " MB";
    private static final String KB_SUFFIX   = " KB";

    private static final String PATTERN_0   = "#";
    private static final String PATTERN_1   = "#.0";
    private static final String PATTERN_2   = "#.00";

    private ByteFormatter() {}

    /**
     * Accepts 0, 1 or 2 and returns the matching DecimalFormat pattern; any other value throws
     * IllegalArgumentException.
     */
    private static String getPattern(int decimalPoints)
    {
        if( decimalPoints > 2 )
        {
            throw new IllegalArgumentException("decimals limit exceeded");
        }

        if( decimalPoints < 0 )
        {
            throw new IllegalArgumentException("decimals must be a positive number");
        }

        if( decimalPoints == 0 )
        {
            return PATTERN_0;
        }
        else if( decimalPoints == 1 )
        {
            return PATTERN_1;
        }
        return PATTERN_2;
    }

    public static String byteCountToDisplaySize(long bytes, int decimalPoints)
    {
        Preconditions.checkArgument( bytes >= 0, "bytes cannot be a negative number" );
        DecimalFormat decimalFormat = new DecimalFormat( getPattern( decimalPoints ) );

        // Example: 1,610,612,736 bytes with one decimal is exactly 1.5 GiB and is formatted as
        // "1.5 GB".
        if (bytes >= GB)
        {
            return decimalFormat.format(bytes / (double) GB) + GB_SUFFIX;
        }
        else if (bytes >= MB)
        {
            return decimalFormat.format(bytes / (double) MB) + MB_SUFFIX;
        }
        else if (bytes >= KB)
        {
            // The KB branch uses long division and skips the decimal pattern, so 1,536 bytes shows
            // as "1 KB" at any precision.
            return (bytes / KB) + KB_SUFFIX;
        }
        else
        {
            // Counts under 1024 are printed as they are, for example "1 byte" or "512 bytes".
            return bytes + (bytes > 1 ? " bytes" : " byte");
        }
    }
}
