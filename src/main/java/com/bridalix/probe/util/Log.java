/*
 * The probe's log: each message is written to standard output as one timestamped line.
 */
package com.bridalix.probe.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log {

  private static final Log instance = new Log();

  private Log() {
  }

  public static Log getInstance() {
    return instance;
  }

  public synchronized void log(String message) {
    String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    System.out.println(time + " " + message);
  }
}
