/*
 * Loads the cluster message bundle once at construction and formats its entries with the caller's
 * arguments.
 */
package com.elverel.cluster.util;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class LocStrings implements ILocStrings {
  private ResourceBundle m_resourceBundle;

  public LocStrings() {
    final Logger log = Logger.getLogger(LocStrings.class);
    try {
      log.debug("Default locale is " + Locale.getDefault());
      m_resourceBundle = PropertyResourceBundle.getBundle("com/elverel/cluster/cluster_messages");
    } catch (MissingResourceException exc) {
      log.error("Exception loading messages from resource bundle", exc);
      // Retries with the English bundle; if that also fails, the exception leaves the constructor.
      m_resourceBundle = PropertyResourceBundle.getBundle("com/elverel/cluster/cluster_messages", Locale.forLanguageTag("en"));
    }
  }

  @Override
  public String getString(final String key, final Object ... args) {
    // The bundle entry is a String.format pattern, whose placeholders are filled from args.
    return String.format(m_resourceBundle.getString(key), args);
  }
}
