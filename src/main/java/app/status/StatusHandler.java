/*
 * Serves the application's status page and applies control actions chosen by a request's action
 * parameter: status, recording toggle, settings, start, stop, name-resolution toggle and version
 * check. Each action reads parameters with Params, changes shared state in ServerContext,
 * ProbeConfig, the native probe or the monitor, and writes a template through ResponseWriter. The
 * instance is also the Runnable for a worker thread that sleeps until nextBoundary() and then
 * calls commitState(). The boundary comes from the shared fields mode, hour and interval, so every
 * setter that changes one of them calls restartWorker(). The constructor reads those fields from
 * the configuration before it starts the first worker.
 */
package app.status;

import cache.AbstractIntervalCache;
import cache.ProtocolSet;
import cache.StringTable;

import com.bridalix.probe.server.NativeProbe;
import com.bridalix.probe.server.ProbeRunner;
import com.bridalix.probe.server.ProbeConfig;
import com.bridalix.probe.server.ServerContext;
import com.bridalix.probe.util.Log;
import com.bridalix.probe.util.Params;
import com.bridalix.probe.util.SystemInfo;

import support.Normalizer;
import support.RowList;
import view.Fields;
import view.Rows;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * <p>Handler that serves data about the current status of the application,
 * including the status of the monitoring probe threads, current
 * usage of memory, and other runtime measures. This handler also
 * accepts commands that may, for example, alter the time interval between
 * commits of the observed data, and start or stop monitoring.</p>
 *
 */

public class StatusHandler extends CommandHandler
  implements Runnable {

  /** Days of the week. */
  private final static String[] dayLabels = new String[] {
    StringTable.get(9329),
    StringTable.get(14980),
    StringTable.get(14987),
    StringTable.get(14994),
    StringTable.get(15002),
    StringTable.get(15012),
    StringTable.get(15021),
    StringTable.get(15028),
    StringTable.get(8734)
  };

  /** Hours of the day available for selection. */
  private final static String[] hourLabels = new String[] {
    StringTable.get(15037),
    StringTable.get(15046),
    StringTable.get(15052),
    StringTable.get(15058),
    StringTable.get(15064),
    StringTable.get(15070),
    StringTable.get(15076),
    StringTable.get(15082),
    StringTable.get(15088),
    StringTable.get(15094),
    StringTable.get(15100),
    StringTable.get(15106),
    StringTable.get(15112),
    StringTable.get(15118),
    StringTable.get(15124),
    StringTable.get(15130),
    StringTable.get(15136),
    StringTable.get(15142),
    StringTable.get(15148),
    StringTable.get(15154),
    StringTable.get(15160),
    StringTable.get(15166),
    StringTable.get(15172),
    StringTable.get(15178)
  };

  /** Intervals between flushes, in hours. */
  private final static int[] intervalValues = new int[] {
    0,
    1,
    2,
    4,
    6,
    8,
    10,
    12,
    24,
    48,
    72,
    96,
    120,
    144,
    168
  };

  /** Day of the week on which the state is committed; 0 means
    * every day and 8 disables the worker thread.
    */
  private int mode;

  /** Hour of the day at which the state is committed on the
    * selected day of the week.
    */
  private int hour;

  /** Length of intervals between flushes, in hours. This should
    * be a value from the <code>intervalValues</code> table.
    */
  private int interval;

  /** Time of the last state commit. */
  private long clearedAt;

  /** Worker thread that commits the state at each boundary. */
  private Thread worker;

  /** Probe reference. */
  private NativeProbe probe;

  /** Monitor reference. */
  private ProbeRunner monitor;

  /**
   * Parallel with rateLabels: entry j of each belongs together, so both arrays must keep the same
   * length (seven) and order. writeStatus walks them together to build each protocol's rate
   * choices and marks the row whose value equals the cache's current rate.
   */
  private static final int[] rateValues = new int[] {
    0, 1, 3, 6, 12, 24, 48
  };

  private static final String[] rateLabels = new String[] {
    StringTable.get(7799),
    StringTable.get(15184),
    StringTable.get(15191),
    StringTable.get(15199),
    StringTable.get(15207),
    StringTable.get(15216),
    StringTable.get(15222)
  };

  /**
   * Parallel with intervalMinuteLabels, eight entries each. writeStatus marks the entry equal to a
   * cache's getIntervalMinutes(), and a value missing from this table leaves no row marked.
   */
  private static final int[] intervalMinuteValues = new int[] {
    1, 2, 5, 10, 15, 30, 60, 120
  };

  private static final String[] intervalMinuteLabels = new String[] {
    StringTable.get(15229),
    StringTable.get(15238),
    StringTable.get(15248),
    StringTable.get(15258),
    StringTable.get(15269),
    StringTable.get(15280),
    StringTable.get(15184),
    StringTable.get(15291)
  };

  /**
   * <p>Constructs a new <code>StatusHandler</code>. The current
   * selected day of the week, hour of the day and interval are read
   * from the probe settings, or set to zero if they are not present.</p>
   *
   * <p>Before returning, this constructor starts the worker thread
   * unless the worker is disabled.</p>
   *
   * @param probe A reference to the native probe module.
   * @param monitor the monitor thread.
   */

  public StatusHandler(NativeProbe probe,
	      ProbeRunner monitor) {
    super();
    // A null probe or monitor is logged and rejected before any field is assigned, so no worker
    // thread is started for a handler that is only partly built.
    if(probe == null) {
      Log.getInstance().log(StringTable.get(14505));
      throw new IllegalArgumentException(StringTable.get(14505));
    }
    if(monitor == null) {
      Log.getInstance().log(StringTable.get(14528));
      throw new IllegalArgumentException(StringTable.get(14528));
    }
    this.probe = probe;
    this.monitor = monitor;
    // Each of the three schedule settings is read with 0 as the fallback, and then a default text
    // is registered for its key. The save() call below persists those defaults.
    mode = ProbeConfig.getInstance().getInt(StringTable.get(8220), 0);
    String modeText = StringTable.get(14549);
    ProbeConfig.getInstance().setDefault(StringTable.get(8220), modeText);
    hour = ProbeConfig.getInstance().getInt(StringTable.get(8268), 0);
    String hourText = StringTable.get(14720);
    ProbeConfig.getInstance().setDefault(StringTable.get(8268), hourText);
    interval = ProbeConfig.getInstance().getInt(StringTable.get(8322), 0);
    String intervalText = StringTable.get(14776);
    ProbeConfig.getInstance().setDefault(StringTable.get(8322), intervalText);
    ProbeConfig.getInstance().save();
    // clearedAt starts at construction time, so writeStatus reports this moment as the last commit
    // until the worker's first commitState().
    clearedAt = System.currentTimeMillis();
    // Must come last, because the worker's run() immediately calls nextBoundary(), which reads
    // mode, hour and interval. With mode 8 no thread is started.
    restartWorker();
  }

  /**
   * <p>Begins monitoring, by starting the native probe server.</p>
   *
   * @return A value corresponding to the return code of the native
   * method that was called.
   */

  public final int startMonitoring(int adapter) {
    // The message is only logged, prefixed to the adapter's name, when the start succeeds for an
    // adapter number above zero.
    return startProbe(adapter, StringTable.get(8196));
  }

  /**
   * A non-negative adapter selects probe.startThread(adapter) and a negative one selects
   * probe.start(). The monitor's worker is started only when the native call returns 0, so a
   * failed start leaves the monitor stopped and hands the code back to callers such as writeStart.
   */
  private int startProbe(int adapter, String message) {
    int result;
    if(adapter >= 0) {
      result = probe.startThread(adapter);
    }
    else {
      result = probe.start();
    }
    if(result == 0
       && adapter > 0
       && message != null) {
      // Adapter numbers are 1-based here, matching the native rows built in writeStatus, so
      // adapter 2 logs the name read at native index 1. Adapter 0 logs no name.
      Log.getInstance().log(new StringBuffer().append(message).append(NativeProbe.readNativeString(adapter-1)).toString());
    }
    if(result == 0) {
      monitor.startWorker();
    }
    return result;
  }

  /**
   * <p>Ends monitoring, by stopping the monitor and shutting down the
   * native probe server.</p>
   */

  public final void stopProbes() {
    // No return code is checked on either call, and the stop message is logged every time, even
    // when nothing was running.
    monitor.stopWorker();
    probe.stop();
    Log.getInstance().log(StringTable.get(8037));
  }

  /**
   * <p>Indicates whether the system is currently monitoring.</p>
   *
   * @return <code>true</code> if both the native probe and the
   * monitor are running.
   */

  public final boolean isActive() {
    // Both parts must report running. If the probe runs but the monitor does not, this returns
    // false and writeStart will attempt a new start.
    return (probe.getRunning() && monitor.isRunning());
  }

  /**
   * <p>Commits the protocol settings, logs it and records the time
   * of the commit.</p>
   */

  public final void commitState() {
    // Called by the worker thread at each boundary and by toggleRecording on a request thread.
    // clearedAt is set after the commit, so writeStatus shows when the commit finished.
    // System.gc() only requests a collection.
    ServerContext.getInstance().settings.commit();
    Log.getInstance().log(StringTable.get(8540));
    clearedAt = System.currentTimeMillis();
    System.gc();
  }

  /**
   * <p>Sets the day of the week.</p>
   */

  public final void setMode(int newMode) {
    // If all is well, there may be nothing to do here:
    if(newMode == mode) {
      return;
    }
    // Values 0 to 8 are accepted. 0 means every day, 1 to 7 are compared directly with
    // Calendar.DAY_OF_WEEK (1 is Sunday, 7 Saturday), and 8 disables the worker. Each accepted
    // change restarts the worker so the sleeping thread picks up the new boundary. Any other value
    // throws, which applySettings catches and logs.
    switch(newMode) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
        mode = newMode;
        restartWorker();
        break;
      default:
        throw new IllegalArgumentException(new StringBuffer().append(StringTable.get(8243)).append(newMode).toString());
    }
  }

  /**
   * <p>Sets the hour of the day.</p>
   */

  public final void setHour(int newHour) {
    // An unchanged value returns before the range check, so repeating the current hour never
    // restarts the worker.
    if(newHour == hour) {
      return;
    }
    // The range 0 to 23 matches the 24 entries of hourLabels, which writeStatus indexes directly
    // by hour.
    if(newHour < 0
       || newHour > 23) {
      throw new IllegalArgumentException(new StringBuffer().append(StringTable.get(8497)).append(newHour).toString());
    }
    hour = newHour;
    restartWorker();
  }

  /**
   * <p>Sets the interval for flushing the data cache.</p>
   */

  public final void setInterval(int newInterval) {
    if(newInterval == interval) {
      return;
    }
    // Negative input is clamped to 0, which selects the fixed day-and-hour schedule in
    // nextBoundary instead of stepping. No upper bound or check against intervalValues is applied,
    // so a value such as 5 is kept and labelled through intervalLabel's default case.
    interval = Math.max(0, newInterval);
    restartWorker();
  }

  /**
   * <p>Computes the time of the next commit, or -1 when the worker
   * is disabled.</p>
   */

  public final synchronized long nextBoundary() {
    // On disabled mode, the worker thread does nothing:
    if(mode == 8) {
      return -1;
    }
    // Start with the beginning of the next hour:
    long HOUR = 1000 * 60 * 60;
    // Integer division by HOUR drops the minutes, seconds and milliseconds of the epoch time. At
    // 14:20:35, in a zone whose offset is a whole number of hours, this yields 15:00:00.
    long aboutNextHour =
      (System.currentTimeMillis()/HOUR * HOUR) + HOUR;
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date(aboutNextHour));
    // Example: at 14:20 with hour 3 and mode 2, the calendar starts at 15:00, steps hour by hour
    // to 03:00 the next day, then day by day to the next Monday. The result is never earlier than
    // the start of the coming hour.
    if(interval == 0) {
      // Move forward to the selected hour, then to the selected day:
      while(cal.get(Calendar.HOUR_OF_DAY) != hour) {
        cal.add(Calendar.HOUR_OF_DAY, 1);
      }
      while(mode != 0
            && cal.get(Calendar.DAY_OF_WEEK) != mode) {
        cal.add(Calendar.DAY_OF_WEEK, 1);
      }
    }
    else {
      // Move back to the selected hour and day, then step forward
      // by the interval until the time is no longer in the past:
      while(cal.get(Calendar.HOUR_OF_DAY) != hour) {
        cal.add(Calendar.HOUR_OF_DAY, -1);
      }
      while(mode != 0
            && cal.get(Calendar.DAY_OF_WEEK) != mode) {
        cal.add(Calendar.DAY_OF_WEEK, -1);
      }
      // Example with mode 0, hour 3 and interval 6 at 14:20: from 15:00 the calendar goes back to
      // 03:00 today, then steps to 09:00 and 15:00. 15:00 is the first time not before now, so
      // commits fall at 03, 09, 15 and 21 each day.
      Calendar now = Calendar.getInstance();
      while(cal.before(now)) {
        // Adding to Calendar.HOUR moves the time by whole hours, the same as adding to
        // HOUR_OF_DAY.
        cal.add(Calendar.HOUR, + interval);
      }
    }
    return cal.getTime().getTime();
  }

  /**
   * Always reports true, whatever the probe, monitor or schedule state.
   */
  public final boolean isEnabled() {
    return true;
  }

  /**
   * <p>Dispatches the request to the handler for its action and
   * closes the output stream.</p>
   */

  public final void handleRequest(String request,
			    OutputStream os) {
    // A null request returns before the try block, so os is left open in that case. Otherwise
    // try-with-resources closes os after the matching handler runs, even when no action matches
    // and nothing is written.
    if(request == null) {
      return;
    }
    try(os) {
      // The action is trimmed and compared, ignoring case, against seven table entries in turn.
      // The first match wins, and a missing action only closes the stream.
      String action = Params.get(request, StringTable.get(7166));
      if(action != null) {
        action = action.trim();
        if(action.equalsIgnoreCase(StringTable.get(7249))) {
          writeStatus(request, os);
        }
        else if(action.equalsIgnoreCase(StringTable.get(7256))) {
          toggleRecording(request, os);
        }
        else if(action.equalsIgnoreCase(StringTable.get(7262))) {
          applySettings(request, os);
        }
        else if(action.equalsIgnoreCase(StringTable.get(7271))) {
          writeStart(request, os);
        }
        else if(action.equalsIgnoreCase(StringTable.get(7277))) {
          writeStop(request, os);
        }
        else if(action.equalsIgnoreCase(StringTable.get(7282))) {
          toggleResolution(request, os);
        }
        else if(action.equalsIgnoreCase(StringTable.get(7295))) {
          writeVersion(request, os);
        }
      }
    }
    catch(IOException ioe) {
      // IOExceptions from writing the response or from closing os are logged here and not
      // rethrown, so the caller sees no failure.
      Log.getInstance().log(StringTable.get(7303));
      Log.getInstance().log(ioe.getMessage());
    }
  }

  private void writeStatus(String request,
			   OutputStream os)
    throws IOException {
    if(request == null
       || os == null) {
      return;
    }
    DateFormat dateFormat = DateFormat.getDateTimeInstance(DateFormat.FULL,
                                                           DateFormat.SHORT);
    // Both dates use the default locale's full date with a short time.
    String lastRecordedAt = dateFormat.format(new Date(clearedAt));
    String nextRecordingWill = StringTable.get(8734);
    // For mode 8, nextBoundary() would return -1, a date just before the epoch. The check keeps
    // the table text instead, the same entry as dayLabels[8].
    if(mode != 8) {
      nextRecordingWill = dateFormat.format(new Date(nextBoundary()));
    }
    String sessionId = Params.get(request, StringTable.get(7148));
    Fields fields = new Fields();
    fields.put(StringTable.get(5896), sessionId);
    fields.put(StringTable.get(8740), lastRecordedAt);
    fields.put(StringTable.get(8754), nextRecordingWill);
    fields.put(StringTable.get(8768), new StringBuffer().append(mode).append("").toString());
    // dayLabels and hourLabels are indexed directly by mode and hour, relying on the 0–8 and 0–23
    // ranges that setMode and setHour keep.
    fields.put(StringTable.get(8781), dayLabels[mode]);
    fields.put(StringTable.get(8795), new StringBuffer().append(hour).append("").toString());
    fields.put(StringTable.get(8809), hourLabels[hour]);
    fields.put(StringTable.get(8824), new StringBuffer().append(interval).append("").toString());
    fields.put(StringTable.get(8842), intervalLabel(interval));
    // Each pair of keys works as a two-way flag: one key gets the 8879 entry and the other an
    // empty string. The activity and recording pairs below follow the same pattern.
    if(ServerContext.getInstance().settings.getNameCache().isExpiryEnabled()) {
      fields.put(StringTable.get(8861), StringTable.get(8879));
      fields.put(StringTable.get(8887), "");
    }
    else {
      fields.put(StringTable.get(8887), StringTable.get(8879));
      fields.put(StringTable.get(8861), "");
    }
    if(isActive()) {
      fields.put(StringTable.get(8906), StringTable.get(7670));
      fields.put(StringTable.get(8921), StringTable.get(8933));
    } else {
      fields.put(StringTable.get(8906), StringTable.get(8388));
      fields.put(StringTable.get(8921), StringTable.get(8937));
    }
    if(ServerContext.getInstance().settings.isRecording()) {
      fields.put(StringTable.get(8940), StringTable.get(8879));
      fields.put(StringTable.get(8962), "");
    }
    else {
      fields.put(StringTable.get(8962), StringTable.get(8879));
      fields.put(StringTable.get(8940), "");
    }
    // Converts bytes to mebibytes and shows exactly one decimal with locale grouping. For example,
    // 52,428,800 bytes shows as 50.0.
    double memUsed = SystemInfo.usedMemory()/1024.0/1024.0;
    NumberFormat nf = NumberFormat.getInstance();
    nf.setGroupingUsed(true);
    nf.setMaximumFractionDigits(1);
    nf.setMinimumFractionDigits(1);
    fields.put(StringTable.get(8985), nf.format(memUsed));

    // Protocol-specific settings:
    ProtocolSet protocols = ServerContext.getInstance().settings;
    // The guard re-checks protocols and the name table on every pass, so if either is null no
    // per-protocol fields are written.
    for(int i=0 ;
        protocols != null
          && ProtocolSet.protocolNames != null
          && i < ProtocolSet.protocolNames.length ;
        ++i) {
      // A protocol without a handler is skipped entirely, so none of its per-protocol keys appear
      // in the fields.
      AbstractIntervalCache c = protocols.handlerFor(ProtocolSet.protocolNames[i]);
      if(c != null) {
        int rate = c.getRate();
        int intervalMinutes = c.getIntervalMinutes();
        Rows rateRows = new RowList();
        for(int j = 0 ; j < rateValues.length ; ++j) {
          if(rate == rateValues[j]) {
            // The selected row carries the 9002 entry as a third element, while other rows have
            // only value and label. The same row shape is used for every list on this page.
            rateRows.addRow(new String[] {
              new StringBuffer().append(rateValues[j]).append("").toString(),
              rateLabels[j],
              StringTable.get(9002)
            });
          }
          else {
            rateRows.addRow(new String[] {
              new StringBuffer().append(rateValues[j]).append("").toString(),
              rateLabels[j]
            });
          }
        }
        Rows intervalRows = new RowList();
        for(int j = 0 ; j < intervalMinuteValues.length ; ++j) {
          if(intervalMinutes == intervalMinuteValues[j]) {
            intervalRows.addRow(new String[] {
              new StringBuffer().append(intervalMinuteValues[j]).append("").toString(),
              intervalMinuteLabels[j],
              StringTable.get(9002)
            });
          }
          else {
            intervalRows.addRow(new String[] {
              new StringBuffer().append(intervalMinuteValues[j]).append("").toString(),
              intervalMinuteLabels[j]
            });
          }
        }
        // Keys are built as the 9011 entry, then the upper-cased protocol name, then a suffix. A
        // protocol named abc therefore yields keys with ABC between prefix and suffix.
        String uc = ProtocolSet.protocolNames[i].toUpperCase();
        fields.put(new StringBuffer().append(StringTable.get(9011)).append(uc).append(StringTable.get(9014)).toString(), protocols.isEnabled(ProtocolSet.protocolNames[i])?StringTable.get(8879):"");
        fields.put(new StringBuffer().append(StringTable.get(9011)).append(uc).append(StringTable.get(9025)).toString(), rateRows);
        fields.put(new StringBuffer().append(StringTable.get(9011)).append(uc).append(StringTable.get(9037)).toString(), intervalRows);
        // Multiplies entry count, width and 8. For example, 100 entries of width 4 give 3200.
        int responseSize = c.size() * c.getWidth() * 8;
        fields.put(new StringBuffer().append(StringTable.get(9011)).append(uc).append(StringTable.get(9045)).toString(), new StringBuffer().append(responseSize).append("").toString());
        fields.put(new StringBuffer().append(StringTable.get(9011)).append(uc).append(StringTable.get(9066)).toString(), new StringBuffer().append(c.getSubIntervals()).append("").toString());
      }
    }

    boolean hasFeatures = SystemInfo.hasFeature();
    fields.put(StringTable.get(9084), new StringBuffer().append(hasFeatures).append("").toString());

    // Only when the active parameter is absent, or equals entry 7621 after trimming and ignoring
    // case, are the selection lists built and the page written. The other handlers use the same
    // gate before writing.
    String active = Params.get(request, StringTable.get(7434));
    if(active == null
       || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
      // Write day-of-week rows:
      Rows dayRows = new RowList();
      // Row i corresponds to mode value i, so the nine labels cover 0 for every day, 1 to 7 for
      // the weekdays, and 8 for disabled.
      for(int i=0 ; i<dayLabels.length ; ++i) {
        String[] row = null;
        if(mode == i) {
          row = new String[] {
            new StringBuffer().append(i).append("").toString(),
            dayLabels[i],
            StringTable.get(9002)
          };
        }
        else {
          row = new String[] {
            new StringBuffer().append(i).append("").toString(),
            dayLabels[i]
          };
        }
        dayRows.addRow(row);
      }
      // Write hour-of-day rows:
      Rows hourRows = new RowList();
      for(int i=0 ; i<hourLabels.length ; ++i) {
        String[] row = null;
        if(hour == i) {
          row = new String[] {
            new StringBuffer().append(i).append("").toString(),
            hourLabels[i],
            StringTable.get(9002)
          };
        }
        else {
          row = new String[] {
            new StringBuffer().append(i).append("").toString(),
            hourLabels[i]
          };
        }
        hourRows.addRow(row);
      }
      // Write interval-hours rows:
      Rows intervalValueRows = new RowList();
      for(int i=0 ; i<intervalValues.length ; ++i) {
        String[] row = null;
        // If interval is not one of intervalValues, for example 5, no row is marked.
        if(interval == intervalValues[i]) {
          row = new String[] {
            new StringBuffer().append(intervalValues[i]).append("").toString(),
            intervalLabel(intervalValues[i]),
            StringTable.get(9002)
          };
        }
        else {
          row = new String[] {
            new StringBuffer().append(intervalValues[i]).append("").toString(),
            intervalLabel(intervalValues[i])
          };
        }
        intervalValueRows.addRow(row);
      }
      // Write native probe rows:
      Rows nativeRows = new RowList();
      // Native names are read by 0-based index but numbered i+1, matching startProbe's adapter-1
      // lookup. Null names are skipped, which leaves gaps in the numbering.
      int adapterCount = NativeProbe.getNativeStat();
      for(int i=0 ; i<adapterCount ; ++i) {
        String adapter = NativeProbe.readNativeString(i);
        if(adapter != null) {
          String[] row = null;
          if(probe.getNativeCount() == i + 1) {
            row = new String[] {
              new StringBuffer().append(i+1).append("").toString(),
              adapter,
              StringTable.get(9002)
            };
          }
          else {
            row = new String[] {
              new StringBuffer().append(i+1).append("").toString(),
              adapter
            };
          }
          nativeRows.addRow(row);
        }
      }
      fields.put(StringTable.get(9101), dayRows);
      fields.put(StringTable.get(9125), hourRows);
      fields.put(StringTable.get(9150), intervalValueRows);
      fields.put(StringTable.get(9179), nativeRows);
      ResponseWriter.write(StringTable.get(9206), fields, os);
    }
  }

  private void toggleRecording(String request,
			       OutputStream os)
    throws IOException   {
    if(request == null
       || os == null) {
      return;
    }
    // Only a value equal to entry 8388 turns recording off. A missing or any other value turns it
    // on, and the choice is stored under key 8394.
    String enabled = Params.get(request, StringTable.get(8375));
    if(enabled != null
       && enabled.trim().equalsIgnoreCase(StringTable.get(8388))) {
      ServerContext.getInstance().settings.setRecording(false);
      ProbeConfig.getInstance().store(StringTable.get(8394), StringTable.get(8388), null);
    }
    else {
      ServerContext.getInstance().settings.setRecording(true);
      ProbeConfig.getInstance().store(StringTable.get(8394), StringTable.get(7670), null);
    }
    // commitState() runs after the flag changes, so the commit and the updated clearedAt reflect
    // the new recording state.
    commitState();
    Fields fields = new Fields();
    fields.put(StringTable.get(7803), StringTable.get(8521));
    fields.put(StringTable.get(7824), "");
    fields.put(StringTable.get(7835), StringTable.get(8521));
    String active = Params.get(request, StringTable.get(7434));
    if(active == null
       || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
      ResponseWriter.write(StringTable.get(7912), fields, os);
    }
  }

  private void applySettings(String request, OutputStream os)
    throws IOException {
    if(request == null
       || os == null) {
      return;
    }
    // If we need to revert to the previous settings, we save them:
    int oldMode = mode;
    int oldHour = hour;
    int oldInterval = interval;
    // First, try to get values for every parameter:
    String sDay = Params.get(request, StringTable.get(8216));
    if(sDay != null
       && sDay.trim().length() > 0) {
      try {
        // Each value is applied before it is stored, so only text that setMode accepted reaches
        // the configuration. NumberFormatException is listed first because it is a subclass of
        // IllegalArgumentException, and both cases log the same message.
        setMode(Integer.parseInt(sDay));
        ProbeConfig.getInstance().store(StringTable.get(8220), sDay, null);
      }
      catch(NumberFormatException nfe) {
        Log.getInstance().log(new StringBuffer().append(StringTable.get(8243)).append(sDay).toString());
      }
      catch(IllegalArgumentException iae) {
        Log.getInstance().log(new StringBuffer().append(StringTable.get(8243)).append(sDay).toString());
      }
    }
    String sHour = Params.get(request, StringTable.get(8263));
    if(sHour != null
       && sHour.trim().length() > 0) {
      try {
        // Follows the same apply-then-store order as the day; out-of-range hours make setHour
        // throw IllegalArgumentException, and that is caught and logged.
        setHour(Integer.parseInt(sHour));
        ProbeConfig.getInstance().store(StringTable.get(8268), sHour, null);
      }
      catch(NumberFormatException nfe) {
        Log.getInstance().log(new StringBuffer().append(StringTable.get(8292)).append(sHour).toString());
      }
      catch(IllegalArgumentException iae) {
        Log.getInstance().log(new StringBuffer().append(StringTable.get(8292)).append(sHour).toString());
      }
    }
    String sInterval = Params.get(request, StringTable.get(8313));
    if(sInterval != null
       && sInterval.trim().length() > 0) {
      try {
        // Only NumberFormatException is caught here, because setInterval clamps negative values
        // rather than throwing.
        setInterval(Integer.parseInt(sInterval));
        ProbeConfig.getInstance().store(StringTable.get(8322), sInterval, null);
      }
      catch(NumberFormatException nfe) {
        Log.getInstance().log(new StringBuffer().append(StringTable.get(8350)).append(sInterval).toString());
      }
    }
    // Follows the same rule as toggleRecording: an absent parameter turns recording on.
    String enabled = Params.get(request, StringTable.get(8375));
    if(enabled != null
       && enabled.trim().equalsIgnoreCase(StringTable.get(8388))) {
      ServerContext.getInstance().settings.setRecording(false);
      ProbeConfig.getInstance().store(StringTable.get(8394), StringTable.get(8388), null);
    }
    else {
      ServerContext.getInstance().settings.setRecording(true);
      ProbeConfig.getInstance().store(StringTable.get(8394), StringTable.get(7670), null);
    }
    // The outcome of save() decides the response. On failure, the three schedule fields are put
    // back as they were before this request.
    boolean ok = ProbeConfig.getInstance().save();
    String active = Params.get(request, StringTable.get(7434));
    if(ok) {
      Fields fields = new Fields();
      fields.put(StringTable.get(7803), StringTable.get(8418));
      fields.put(StringTable.get(7824), "");
      fields.put(StringTable.get(7835), StringTable.get(8418));
      Log.getInstance().log(StringTable.get(8447));
      if(active == null
         || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
        ResponseWriter.write(StringTable.get(7912), fields, os);
      }
    }
    else {
      // The settings could not be applied, so restore the previous ones:
      mode = oldMode;
      hour = oldHour;
      interval = oldInterval;
      // The worker must be restarted because the setters above already restarted it with the
      // rejected values.
      restartWorker();
      Fields fields = new Fields();
      fields.put(StringTable.get(7803), StringTable.get(7875));
      fields.put(StringTable.get(7835), StringTable.get(8463));
      if(active == null
         || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
        ResponseWriter.write(StringTable.get(8130), fields, os);
      }
    }
  }

  private void writeStart(String request, OutputStream os)
    throws IOException {
    if(request == null
       || os == null) {
      return;
    }
    String active = Params.get(request, StringTable.get(7434));
    Params.get(request, StringTable.get(7148));
    int n = 0;
    try {
      // A missing or non-numeric adapter parameter leaves n at 0, since Integer.parseInt throws
      // NumberFormatException for null as well. Adapter 0 then starts native thread 0 without
      // logging a name.
      n = Integer.parseInt(Params.get(request, StringTable.get(8051)));
    } catch (NumberFormatException e) {
    }
    // When monitoring is already active, nothing is started and a separate message pair is
    // written.
    if(! isActive()) {
      int result = startMonitoring(n);
      if(result == 0) {
        Fields fields = new Fields();
        fields.put(StringTable.get(7803), StringTable.get(8056));
        fields.put(StringTable.get(7824), "");
        fields.put(StringTable.get(7835), StringTable.get(8077));
        Log.getInstance().log(StringTable.get(3231));
        if(active == null
           || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
          ResponseWriter.write(StringTable.get(7912), fields, os);
        }
      }
      else {
        Fields fields = new Fields();
        fields.put(StringTable.get(7803), StringTable.get(7875));
        // A result of -1 adds a detail message. Other non-zero codes produce only the generic
        // failure status.
        if(result == -1) {
          fields.put(StringTable.get(7835), StringTable.get(8104));
        }
        if(active == null
           || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
          ResponseWriter.write(StringTable.get(8130), fields, os);
        }
      }
    }
    else {
      Fields fields = new Fields();
      fields.put(StringTable.get(7803), StringTable.get(8144));
      fields.put(StringTable.get(7824), "");
      fields.put(StringTable.get(7835), StringTable.get(8166));
      if(active == null
         || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
        ResponseWriter.write(StringTable.get(7912), fields, os);
      }
    }
  }

  private void writeStop(String request, OutputStream os)
    throws IOException {
    if(request == null
       || os == null) {
      return;
    }
    // Stops unconditionally, whether or not monitoring was active.
    stopProbes();
    Fields fields = new Fields();
    fields.put(StringTable.get(7803), StringTable.get(7989));
    fields.put(StringTable.get(7824), "");
    fields.put(StringTable.get(7835), StringTable.get(8010));
    Log.getInstance().log(StringTable.get(519));
    String active = Params.get(request, StringTable.get(7434));
    if(active == null
       || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
      ResponseWriter.write(StringTable.get(7912), fields, os);
    }
  }

  private void toggleResolution(String request, OutputStream os)
    throws IOException {
    if(request == null
       || os == null) {
      return;
    }
    // A value equal to entry 7670 turns expiry on, and any other non-null value turns it off. A
    // missing parameter leaves it unchanged but still saves the configuration and reports the
    // current state.
    boolean before = ServerContext.getInstance().settings.getNameCache().isExpiryEnabled();
    String enabled = Params.get(request, StringTable.get(7762));
    boolean after = before;
    if(enabled != null
       && enabled.trim().equalsIgnoreCase(StringTable.get(7670))) {
      ProbeConfig.getInstance().store(StringTable.get(7772), StringTable.get(7796), null);
      ServerContext.getInstance().settings.getNameCache().setExpiry(true);
      after = true;
    }
    else if(enabled != null) {
      ProbeConfig.getInstance().store(StringTable.get(7772), StringTable.get(7799), null);
      ServerContext.getInstance().settings.getNameCache().setExpiry(false);
      after = false;
    }
    Fields fields = new Fields();
    // The response reports the state after the request, and the log line is only written when the
    // state actually changed.
    if(ProbeConfig.getInstance().save()) {
      fields.put(StringTable.get(7803), StringTable.get(7813));
      fields.put(StringTable.get(7824), "");
      fields.put(StringTable.get(7835), new StringBuffer().append(StringTable.get(7846)).append(after?StringTable.get(7858):StringTable.get(7866)).toString());
      if(after != before) {
        Log.getInstance().log(new StringBuffer().append(StringTable.get(7846)).append(after?StringTable.get(7858):StringTable.get(7866)).toString());
      }
    }
    else {
      fields.put(StringTable.get(7803), StringTable.get(7875));
      fields.put(StringTable.get(7824), "");
      fields.put(StringTable.get(7835), StringTable.get(7881));
      Log.getInstance().log(StringTable.get(7881));

    }
    String active = Params.get(request, StringTable.get(7434));
    if(active == null
       || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
      ResponseWriter.write(StringTable.get(7912), fields, os);
    }
  }

  private void writeVersion(String request, OutputStream os)
    throws IOException {
    if(request == null
       || os == null) {
      return;
    }
    String current = StringTable.get(7343);
    String check = Params.get(request, StringTable.get(7349));
    String eval = StringTable.get(7360);
    Fields fields = new Fields();
    String active = Params.get(request, StringTable.get(7434));
    String sessionId = Params.get(request, StringTable.get(7148));
    fields.put(StringTable.get(5896), sessionId);

    // The remote check runs only when the check parameter is present. Otherwise the second
    // template is written with just the session id.
    if(check != null) {
      String firstValue = Params.get(request, StringTable.get(7438));
      if(firstValue != null) {
        // Both values are normalized before fetchLatest puts them into system properties.
        firstValue = Normalizer.normalize(firstValue);
      }
      String secondValue = Params.get(request, StringTable.get(7448));
      if(secondValue != null) {
        secondValue = Normalizer.normalize(secondValue);
      }
      String newest = fetchLatest(firstValue, secondValue);
      fields.put(StringTable.get(7458), current);
      fields.put(StringTable.get(7478), newest);
      // isNewerVersion throws NumberFormatException for non-numeric parts and
      // NoSuchElementException when a version has no tokens. Either leaves eval at its default
      // entry.
      try {
        if(isNewerVersion(current, newest)) {
          eval = StringTable.get(7497);
        }
      }
      catch(NumberFormatException | NoSuchElementException e) {
        // A version that does not read as numbers is not taken as newer.
      }
      fields.put(StringTable.get(7603), eval);
      if(active == null
         || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
        ResponseWriter.write(StringTable.get(7626), fields, os);
      }
    }
    else {
      if(active == null
         || active.trim().equalsIgnoreCase(StringTable.get(7621))) {
        ResponseWriter.write(StringTable.get(7639), fields, os);
      }
    }
  }

  /**
   * <p>Interrupts the current worker thread, if any, and starts a
   * new one unless the worker is disabled.</p>
   */

  private void restartWorker() {
    // The field is cleared before the interrupt, so when the old thread wakes, its loop test me ==
    // worker fails and it exits.
    if(worker != null) {
      Thread t = worker;
      worker = null;
      t.interrupt();
    }
    // A new thread is created for every restart. With mode 8 the worker stays null and run() is
    // not called.
    if(mode != 8) {
      worker = new Thread(this);
      worker.start();
    }
  }

  /**
   * <p>Sleeps until the next boundary and commits the state there,
   * as long as this thread is the current worker and the worker is
   * not disabled.</p>
   */

  public final void run() {
    // Each wake recomputes the boundary from the current clock. Waits over a minute are halved:
    // 600000 ms becomes sleeps of 300000, 150000 and 75000, then the final 37500 is slept in full
    // before committing.
    Thread me = Thread.currentThread();
    // An interrupt from restartWorker is caught below, and this test then ends the loop for a
    // replaced thread.
    while(me == worker && mode != 8) {
      try {
        long delta = nextBoundary() - System.currentTimeMillis();
        if(delta > 60000) {
          Thread.sleep(delta/2);
          continue;
        }
        else if(delta > 0) {
          Thread.sleep(delta);
          // Skips the commit if another worker took over while this one slept.
          if(me == worker) {
            commitState();
            // Pauses five seconds after each commit before the next boundary is computed.
            Thread.sleep(5000);
          }
        }
      }
      catch(InterruptedException ie) {
      }
    }
  }

  /**
   * Fixed labels exist for 0, 1 and each multiple of 24 up to 168. Any other value is built from
   * entry 9420, the number, and entry 9427; for example, 6 becomes 9420 + "6" + 9427.
   */
  private String intervalLabel(int n) {
    switch(n) {
      case 0: return StringTable.get(9306);
      case 1: return StringTable.get(9318);
      case 24: return StringTable.get(9329);
      case 48: return StringTable.get(9339);
      case 72: return StringTable.get(9353);
      case 96: return StringTable.get(9367);
      case 120: return StringTable.get(9381);
      case 144: return StringTable.get(9395);
      case 168: return StringTable.get(9409);
      default:
   	return new StringBuffer().append(StringTable.get(9420)).append(n).append(StringTable.get(9427)).toString();
    }
  }

  private String fetchLatest(String firstValue,
			     String secondValue) {
    // These system properties are set only when both values are given. They apply to the whole
    // process and stay set after this call.
    if(firstValue != null
       && secondValue != null) {
      System.getProperties().put(StringTable.get(7661), StringTable.get(7670));
      System.getProperties().put(StringTable.get(7438), firstValue);
      System.getProperties().put(StringTable.get(7448), secondValue);
    }
    URL url = null;
    String latest = null;
    try {
      // The first address comes from table entry 7675. Any IOException while opening or reading it
      // switches to the address from entry 7721.
      url = new URL(StringTable.get(7675));
    }
    catch(MalformedURLException mue) {
    }
    try {
      URLConnection huc = (HttpURLConnection) url.openConnection();
      InputStream is = null;
      if(huc != null) {
        is = huc.getInputStream();
      }
      BufferedInputStream bis = new BufferedInputStream(is);
      InputStreamReader isr = null;
      if(bis != null) {
        isr = new InputStreamReader(bis);
      }
      BufferedReader br = new BufferedReader(isr);
      if(br != null) {
        // Only the first line of the response is taken as the version, so an empty body yields
        // null.
        latest = br.readLine();
        br.close();
      }
    }
    catch(IOException ioe) {
      // Fall back to the second address:
      try {
        url = new URL(StringTable.get(7721));
      }
      catch(MalformedURLException mue) {
      }
      try {
        URLConnection huc = (HttpURLConnection) url.openConnection();
        InputStream is = null;
        if(huc != null) {
          is = huc.getInputStream();
        }
        BufferedInputStream bis = new BufferedInputStream(is);
        InputStreamReader isr = null;
        if(bis != null) {
          isr = new InputStreamReader(bis);
        }
        BufferedReader br = new BufferedReader(isr);
        if(br != null) {
          latest = br.readLine();
          br.close();
        }
      }
      catch(IOException ioe2) {
      }
    }
    // Returns null when neither address gave a line.
    return latest;
  }

  // Returns true if the latest version is newer than the current one,
  // false otherwise.
  private boolean isNewerVersion(String current,
				 String latest) {
    // A null latest version counts as not newer, which is the case when fetchLatest failed.
    if(latest == null) {
      return false;
    }
    // A build suffix is cut off and its digits kept as build number:
    String c2 = "";
    int bn1 = 0;
    int index;
    // If either marker entry occurs in the lowercased version, the text from that point is the
    // build suffix. It is cut off and its kept characters are parsed as the build number.
    if((index = current.toLowerCase().indexOf(StringTable.get(7657))) > -1
       || (index = current.toLowerCase().indexOf(StringTable.get(7659))) > -1) {
      char buf[] = current.substring(index, current.length()).toCharArray();
      for(int i=0 ; i<buf.length ; ++i) {
        // Keeps each character with code below 58, which covers the digits 48–57 and also
        // punctuation and space below '0'. A tail whose only such characters are '1' and '2' gives
        // 12.
        if(buf[i] < 58) {
          c2 = new StringBuffer().append(c2).append(buf[i]).toString();
        }
      }
      // If no character was kept, parseInt("") throws NumberFormatException, which writeVersion
      // catches.
      bn1 = Integer.parseInt(c2);
      current = current.substring(0, index);
    }
    String l2 = "";
    int bn3 = 0;
    if((index = latest.toLowerCase().indexOf(StringTable.get(7657))) > -1
       || (index = latest.toLowerCase().indexOf(StringTable.get(7659))) > -1) {
      char buf[] = latest.substring(index, latest.length()).toCharArray();
      for(int i=0 ; i<buf.length ; ++i) {
        if(buf[i] < 58) {
          l2 = new StringBuffer().append(l2).append(buf[i]).toString();
        }
      }
      bn3 = Integer.parseInt(l2);
      latest = latest.substring(0, index);
    }
    // The string is split on the delimiter characters of entry 901. Up to three numeric parts are
    // read, missing parts count as 0, and any further parts are ignored.
    StringTokenizer st = new StringTokenizer(current, StringTable.get(901));
    int v1 = Integer.parseInt(st.nextToken());
    int v2 = 0;
    if(st.hasMoreTokens()) {
      v2 = Integer.parseInt(st.nextToken());
    }
    int v3 = 0;
    if(st.hasMoreTokens()) {
      v3 = Integer.parseInt(st.nextToken());
    }
    st = new StringTokenizer(latest, StringTable.get(901));

    int n1 = Integer.parseInt(st.nextToken());
    int n2 = 0;
    if(st.hasMoreTokens()) {
      n2 = Integer.parseInt(st.nextToken());
    }
    int n3 = 0;
    if(st.hasMoreTokens()) {
      n3 = Integer.parseInt(st.nextToken());
    }
    // The build number decides only when all three parts are equal. For example, 2.1.3 against 2.2
    // gives n2 2 > v2 1, so true. 3.0 against 2.9 fails every test, so false.
    if((n1 == v1 && n2 == v2 && n3 == v3) && bn3 > bn1) {
      return true;
    }
    else if(n1 > v1) {
      return true;
    }
    else if(n1 == v1 && n2 > v2) {
      return true;
    }
    else if(n1 == v1 && n2 == v2 && n3 > v3) {
      return true;
    }
    else {
      return false;
    }
  }
}
