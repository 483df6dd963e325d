/*
 * Facts about the system the probe runs on.
 */
package com.bridalix.probe.util;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;

public final class SystemInfo {

  private SystemInfo() {
  }

  /**
   * Bytes of memory in use by the JVM.
   */
  public static long usedMemory() {
    Runtime rt = Runtime.getRuntime();
    return rt.totalMemory() - rt.freeMemory();
  }

  /**
   * Whether this system offers the desktop tray that the systray GUI needs.
   */
  public static boolean hasFeature() {
    return !GraphicsEnvironment.isHeadless() && SystemTray.isSupported();
  }
}
