/*
 * Lists the states a cluster member can report and maps each one to display text through a fixed
 * "status.*" key in the supplied localized-strings lookup.
 */
package com.elverel.cluster.notification;

import com.elverel.cluster.util.ILocStrings;

public enum Status {
  UP,
  DOWN,
  BUSY,
  ERROR;

  /**
   * Each constant needs its own case, or the call ends in the IllegalStateException branch.
   */
  public String getLocalizedText(ILocStrings locStrings) {
    switch (this) {
      case UP:     return locStrings.getString("status.up");
      case DOWN:   return locStrings.getString("status.down");
      case BUSY:   return locStrings.getString("status.busy");
      case ERROR:  return locStrings.getString("status.error");
      default:     throw new IllegalStateException("Unknown Status enum value " + this);
    }
  }
}
