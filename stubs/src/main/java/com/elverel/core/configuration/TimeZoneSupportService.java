package com.elverel.core.configuration;

import java.util.TimeZone;

/**
 * Replacement for the product's time zone service: the zone shown to users is this JVM's zone.
 */
public class TimeZoneSupportService {
    public TimeZone getGUITimeZone() {
        return TimeZone.getDefault();
    }
}
