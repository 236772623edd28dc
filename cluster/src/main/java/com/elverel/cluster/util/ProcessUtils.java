package com.elverel.cluster.util;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;

import org.apache.log4j.Logger;

/**
 * A class with some utility methods for interacting with processes, such as
 * reading pid files and getting the current java process pid.
 */
public final class ProcessUtils {
  // The logger to send messages to.
  private static Logger s_logger = Logger.getLogger(ProcessUtils.class);

  /**
   * Hidden constructor.
   */
  private ProcessUtils() {
  }
  
  /**
   * Gets the pid from a file and returns it.
   * 
   * @param  pidFile The file path of where the pid file is located.
   * @return The pid or -1 if there was an error.
   */
  public static int getPid(final String pidFile) {
    // A null path is rejected with an exception, unlike the other failures, which return -1.
    if (pidFile == null) {
      throw new IllegalArgumentException("Filename argument must be defined.");
    }
    int pid = 0;
    String contents = "";
    try (FileReader fileReader = new FileReader(pidFile)) {
      try (BufferedReader bufferedReader = new BufferedReader(fileReader)) {
        // Only the first line is read. An empty file yields null, and any surrounding whitespace
        // makes parseInt throw, so both cases return -1.
        contents = bufferedReader.readLine();
        pid = Integer.parseInt(contents);
      }
      return pid;
    }  catch (NumberFormatException exc) {
      // The contents of file appear to not be valid number.
      s_logger.error("Unable to parse pid", exc);
    } catch (FileNotFoundException exc) {
      // This catch must precede IOException because FileNotFoundException is a subclass of it.
      s_logger.error("Pid file not found", exc);
    } catch (IOException exc) {
      s_logger.error("Unable to read the pid file", exc);
    }
    return -1;
  }

  /**
   * Gets this jvm process' pid.
   * 
   * @return The pid or -1 if it couldn't be determined.
   */
  public static int getJvmPid() {
    final RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();

    final String jvmName = runtime.getName();
    // The runtime name is commonly "pid@hostname". index > 0 requires a non-empty part before '@'.
    final int index = jvmName.indexOf('@');

    if (index > 0) {
      try {
        return Integer.parseInt(jvmName.substring(0, index));
      } catch (NumberFormatException exc) {
        s_logger.error("Unable to parse pid from jvm name: " + jvmName);
      }
    }
    return -1;
  }
}
