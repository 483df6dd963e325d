/*
 * The options given on the command line: -resolve (resolve host names), -history (keep history in
 * the caches), -record (record), and the names of the protocols to count, all when none is named.
 */
package com.bridalix.probe.server;

import java.util.ArrayList;
import java.util.List;

public final class CommandOptions {

  private boolean showErrors;
  private boolean recurse;
  private boolean checkTimestamps;
  private final List<String> protocols = new ArrayList<String>();

  public CommandOptions(String[] args) {
    for (String arg : args) {
      if (arg.equals("-resolve")) showErrors = true;
      else if (arg.equals("-history")) recurse = true;
      else if (arg.equals("-record")) checkTimestamps = true;
      else protocols.add(arg);
    }
  }

  public boolean isSelected(String protocol) {
    if (protocols.isEmpty()) return true;
    for (String p : protocols)
      if (p.equalsIgnoreCase(protocol)) return true;
    return false;
  }

  /** Whether host names are resolved. */
  public boolean getShowErrors() {
    return showErrors;
  }

  /** Whether the caches keep history. */
  public boolean getRecurse() {
    return recurse;
  }

  /** Whether the caches record. */
  public boolean getCheckTimestamps() {
    return checkTimestamps;
  }
}
