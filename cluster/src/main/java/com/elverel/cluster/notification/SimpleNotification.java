/*
 * Holds one notification record (subject, host, optional port, timestamp, status and message) and
 * renders it as text. The copying constructor clones another INotification and swaps only its
 * message. formatHostPort supplies the "host:port" form that toString also uses.
 */
package com.elverel.cluster.notification;

import com.google.common.base.Strings;

import org.apache.commons.lang.NullArgumentException;

/**
 * Notification class and utility methods.
 */
public class SimpleNotification implements INotification {

  private String m_what;
  private String m_host;
  private Integer m_port;
  private long m_when;
  private String m_status;
  private String m_message;

  /**
   * Positional format: argument 1 is the host, argument 2 the port as a decimal integer, so "db1"
   * and 5432 give "db1:5432".
   */
  private static final String HOST_FORMAT_STRING = "%1$s:%2$d";

  /**
   * C'tor that creates a notification from raw values.
   *
   */
  public SimpleNotification(String what,
                            String host,
                            Integer port,
                            long when,
                            String status,
                            String message) {
    m_what = what;
    m_host = host;
    m_port = port;
    m_when = when;
    m_status = status;
    m_message = message;
  }

  /**
   * A c'tor that creates a notification from values copied from an existing notification,
   * but replaces the <code>message</code> by a new message.
   */
  public SimpleNotification(INotification other, String messageOverride) {
    // A null source is reported by argument name rather than as a NullPointerException from the
    // first getter.
    if (other == null) {
      throw new NullArgumentException("other");
    }

    m_what = other.getWhat();
    m_host = other.getHost();
    m_port = other.getPort();
    m_when = other.getWhen();
    m_status = other.getStatus();
    m_message = messageOverride;
  }


  public String getWhat() {
    return m_what;
  }


  public String getHost() {
    return m_host;
  }


  public Integer getPort() {
    return m_port;
  }


  public long getWhen() {
    return m_when;
  }


  public String getStatus() {
    return m_status;
  }


  public String getMessage() {
    return m_message;
  }


  public static String formatHostPort(INotification n) {
    return formatHostPort(n.getHost(), n.getPort());
  }

  public static String formatHostPort(String host, Integer port) {
    // A null port yields the bare host, so "db1" with no port formats as "db1" rather than
    // "db1:null".
    if (port != null) {
      return String.format(HOST_FORMAT_STRING, host, port);
    }

    return host;
  }

  @Override
  public String toString() {
    // Produces "status:what, host[:port] message " with a trailing space. A null or empty message
    // becomes "", so "null" is never printed: UP, "node", "db1", 5432 and no message give
    // "UP:node, db1:5432  ".
    return String.format("%s:%s, %s %s ",
        m_status, m_what, formatHostPort(m_host, m_port), Strings.isNullOrEmpty(m_message) ? "" : m_message);
  }

}
