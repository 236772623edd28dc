package com.elverel.cluster.zk.utils;

import java.util.Map;

/**
 * Typed reads of the settings map that callers hand to the library. Values may be given as
 * strings or as numbers and booleans.
 */
public final class ConfigUtils {

  private ConfigUtils() {}

  /** The value as text, or null when the key is missing. */
  public static String getString(Map<String, Object> config, String key) {
    Object value = config.get(key);
    return value == null ? null : value.toString().trim();
  }

  /** The value as a number, or null when the key is missing. */
  public static Integer getInteger(Map<String, Object> config, String key) {
    Object value = config.get(key);
    if (value instanceof Number) {
      return ((Number) value).intValue();
    }
    return value == null ? null : Integer.valueOf(value.toString().trim());
  }

  /** The value as a flag, false when the key is missing. */
  public static boolean getBoolean(Map<String, Object> config, String key) {
    Object value = config.get(key);
    if (value instanceof Boolean) {
      return (Boolean) value;
    }
    return value != null && Boolean.parseBoolean(value.toString().trim());
  }
}
