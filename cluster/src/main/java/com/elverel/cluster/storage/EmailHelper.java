/*
 * Builds the subject and HTML body of disk-space notification emails from a StorageResource and a
 * StorageController.NotificationType. The notification's direction (DOWN or UP) and reference
 * state (WARNING or CRITICAL) choose the wording, and NO_OP notifications are rejected. Sizes go
 * through ByteFormatter with one decimal, and the check time is written in full form in UTC.
 */
package com.elverel.cluster.storage;

import com.google.common.base.Preconditions;
import com.elverel.domain.admin.State;

import java.text.DateFormat;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

public final class EmailHelper
{
    /**
     * DOWN uses the low-space subject with the level capitalised, while UP uses the recovery
     * subject with the level in lower case.
     */
    private final static String SUBJECT_BELOW_THRESHOLD = "Tableau Server: %s - low disk space on %s";
    private final static String SUBJECT_ABOVE_THRESHOLD = "Tableau Server: free disk space is no longer below %s level on %s";

    /**
     * constructBody fills the twelve placeholders in order: transition phrase, level, machine,
     * volume, used, total, percent free, free size, warning and critical percentages, check time
     * and help link. Each %.1f%% prints a number with one decimal followed by a percent sign.
     */
    private static final String BODY_TEMPLATE =
        "<p>" +
            "Free disk space is %s the %s level on the following Tableau Server node:" +
            "</p>" +
            "<p>" +
            "Machine: %s, Volume: %s" +
            "<br/>" +
            "Space usage: %s out of %s" +
            "<br/>" +
            "Free space: %.1f%% (%s)" +
            "<br/>" +
            "Current settings: Warning level = %.1f%%, Critical level = %.1f%%" +
            "<br/>" +
            "Last check on %s" +
            "</p>" +
            "<p>" +
            "For information on how to address disk space issues, see the <a href=\"%s\">Tableau Server help.</a>" +
            "</p>";

    private EmailHelper() {}

    private static String getStateToDisplay(State state)
    {
        // Only CRITICAL and WARNING have wording. Any other reference state throws
        // UnsupportedOperationException, so notifications must reference one of these two states.
        if ( state == State.CRITICAL) return "critical";
        else if( state == State.WARNING) return "warning";
        throw new UnsupportedOperationException();
    }

    private static String getTransitionPhrase(StorageController.Direction direction)
    {
        // Any direction other than DOWN is worded as a recovery.
        return direction == StorageController.Direction.DOWN ? "below" : "no longer below";
    }

    static String constructBody(String workerName,
                                        StorageResource resource,
                                        StorageController.NotificationType notification,
                                        double warningPercent,
                                        double criticalPercent,
                                        String helpLink)
    {
        Preconditions.checkArgument( notification != StorageController.NotificationType.NO_OP );

        // The volume label is the path's first character in upper case plus a colon, so c:\data
        // gives C:. An empty path throws here.
        String partitionSymbol = resource.getPath().substring( 0, 1 ).toUpperCase() + ":";

        String transitionPhrase = getTransitionPhrase( notification.getDirection() );

        String referenceLevel = getStateToDisplay( notification.getReferenceState() );

        DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.FULL, DateFormat.FULL );
        dateFormat.setTimeZone( TimeZone.getTimeZone( "UTC" ) );

        String usedSpaceToDisplay = ByteFormatter.byteCountToDisplaySize( resource.getUsedSpace(), 1 );
        String totalSpaceToDisplay = ByteFormatter.byteCountToDisplaySize( resource.getTotalSpace(), 1 );

        long freeSpace = resource.getTotalSpace() - resource.getUsedSpace();
        String freeSpaceToDisplay = ByteFormatter.byteCountToDisplaySize( freeSpace, 1 );

        // Example: 100 GB total with 85 GB used gives 15 GB free, shown in the body as 15.0%.
        double percentFree = (double) freeSpace / resource.getTotalSpace() * 100.0;

        String lastUpdate = dateFormat.format( resource.getLastUpdate() );

        return String.format( BODY_TEMPLATE,
                              transitionPhrase,
                              referenceLevel,
                              workerName,
                              partitionSymbol,
                              usedSpaceToDisplay,
                              totalSpaceToDisplay,
                              percentFree,
                              freeSpaceToDisplay,
                              warningPercent,
                              criticalPercent,
                              lastUpdate,
                              helpLink );
    }

    static String constructSubject(String workerName, StorageController.NotificationType notification)
    {
        Preconditions.checkArgument( notification != StorageController.NotificationType.NO_OP );

        // Stays empty if the direction is neither DOWN nor UP.
        String subject = "";
        String referenceLevel = getStateToDisplay( notification.getReferenceState() );

        if ( notification.getDirection() == StorageController.Direction.DOWN )
        {
            subject = String.format(
                SUBJECT_BELOW_THRESHOLD,
                StringUtils.capitalize( referenceLevel ),
                workerName );
        }
        else if ( notification.getDirection() == StorageController.Direction.UP )
        {
            subject = String.format(
                SUBJECT_ABOVE_THRESHOLD,
                referenceLevel,
                workerName );
        }
        return subject;
    }
}
