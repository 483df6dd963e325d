/*
 * Builds one statistics handler per known protocol, plus a shared OidTree and NameCache, and
 * passes each captured frame to them. The constructor chooses the enabled protocols from the
 * command options and a configured list, and reads handler sizes and lifetimes from ProbeConfig.
 * It publishes the tree and cache through CacheEntry2's static fields so that records can resolve
 * names. addFrame feeds each frame to the NameCache and then to the enabled handlers. commit
 * resets every handler while ProbeRunner is told a flush is running, and flush performs a one-time
 * NameCache and tree setup.
 */
package cache;

import java.util.StringTokenizer;

import com.bridalix.probe.server.CommandOptions;
import com.bridalix.probe.server.ProbeConfig;
import com.bridalix.probe.server.ProbeRunner;
import com.bridalix.probe.util.Log;

/**
 * <p>
 * A ProtocolSet gathers the per-protocol AbstractIntervalCache handlers together with the
 * OidTree and NameCache they share.
 * </p>
 * 
 * <p>
 * Frames passed to addFrame are relayed to the NameCache and to each enabled
 * handler. Settings are taken from the CommandOptions passed to the
 * constructor and from ProbeConfig.
 * </p>
 * 
 * @see CommandOptions
 * @see ProbeConfig
 * @see ProbeRunner
 * 
 */

public class ProtocolSet {

  /**
   * Names of all known protocols.
   */

  public final static String[] protocolNames = { StringTable.get(843),
      StringTable.get(848), StringTable.get(855), StringTable.get(862),
      StringTable.get(871), StringTable.get(878), StringTable.get(887) };

  /**
   * The OidTree used by this instance.
   */

  public OidTree oidTree;

  /**
   * Shared with every record through CacheEntry2.nameCache; it receives every frame, even ignored
   * ones.
   */
  private NameCache nameCache;
  /**
   * handlers and enabled run parallel to protocolNames, so index i in each array refers to the
   * same protocol.
   */
  private AbstractIntervalCache[] handlers;
  private boolean[] enabled;
  /**
   * Set by the first completed flush, so that later calls do nothing.
   */
  private boolean flushed;
  /**
   * Holds the flag last passed to every handler's setEnabled, and also decides whether commit
   * resets the NameCache.
   */
  private boolean recording = true;

  /**
   * Constructor. Initializes the OidTree, NameCache and protocol handlers as
   * defined in the CommandOptions instance and the ProbeConfig object in use.
   * 
   * @param dataFile
   *          Name of the data file used by the OidTree and NameCache.
   * @param options
   *          A CommandOptions object that selects the enabled protocols and
   *          further settings.
   */

  public ProtocolSet(String dataFile, CommandOptions options) {

    String name;
    String keepMap;
    String level;

    if (dataFile == null) {
      // A null data file is rejected before any state is built.
      throw new IllegalArgumentException(StringTable.get(3050));
    }

    // Enabled and disabled protocols

    enabled = new boolean[protocolNames.length];

    if (options != null) {

      // A protocol is enabled here only if the options select it by name; with null options all
      // protocols stay disabled at this point.
      if (options.isSelected(protocolNames[0])) {
        enabled[0] = true;
      }
      if (options.isSelected(protocolNames[1])) {
        enabled[1] = true;
      }
      if (options.isSelected(protocolNames[2])) {
        enabled[2] = true;
      }
      if (options.isSelected(protocolNames[3])) {
        enabled[3] = true;
      }
      if (options.isSelected(protocolNames[4])) {
        enabled[4] = true;
      }
      if (options.isSelected(protocolNames[5])) {
        enabled[5] = true;
      }
      if (options.isSelected(protocolNames[6])) {
        enabled[6] = true;
      }

    }

    keepMap = ProbeConfig.getInstance().get(StringTable.get(9734));

    // A missing or empty list first gets a default in ProbeConfig and is then read back, so the
    // tokenizer sees the configured value.
    if (keepMap == null || keepMap.equalsIgnoreCase("")) {
      ProbeConfig.getInstance().setDefault(StringTable.get(9734),
          StringTable.get(16436),
          StringTable.get(16495));
      keepMap = ProbeConfig.getInstance().get(StringTable.get(9734));
    }

    try {

      StringTokenizer st = new StringTokenizer(keepMap, StringTable.get(1777));
      int i;
      boolean allCaptured = true;

      // allCaptured stays true only when the options select every known protocol.
      for (i = 0; i < protocolNames.length; i++) {
        if (options == null || !options.isSelected(protocolNames[i])) {
          allCaptured = false;
        }
      }

      // With every protocol selected, the configured list decides which stay enabled
      if (allCaptured) {
        // At this point handlers is still null, so setEnabled only clears the flags, and the
        // configured list then turns its named protocols back on. Example: a list naming two
        // protocols leaves exactly those two enabled.
        for (i = 0; i < protocolNames.length; i++) {
          setEnabled(protocolNames[i], false);
        }
      }

      while (st.hasMoreTokens() && allCaptured) {
        name = st.nextToken().trim();
        // setEnabled throws for a name that is not in protocolNames; the exception is printed and
        // the remaining tokens are still processed.
        try {
          setEnabled(name, true);
        } catch (IllegalArgumentException e) {
          e.printStackTrace();
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
    }

    oidTree = new OidTree(dataFile);

    // Without the show-errors option the NameCache gets false. Otherwise its flag comes from a
    // configured level, which is defaulted and saved to the config when it is missing.
    if (options == null || options.getShowErrors() == false) {
      nameCache = new NameCache(dataFile, false);
    } else {

      level = ProbeConfig.getInstance().get(StringTable.get(7772));

      if (level == null) {

        ProbeConfig.getInstance().setDefault(StringTable.get(7772),
            StringTable.get(7796),
            StringTable.get(16529));

        ProbeConfig.getInstance().save();
        level = StringTable.get(7796);

      }

      // True only when the configured level equals the default value, ignoring case.
      nameCache = new NameCache(dataFile, (level.equalsIgnoreCase(StringTable
          .get(7796))));

    }

    // These are static, so every CacheEntry2 record resolves names against this cache and tree, and
    // the most recent constructor's values replace any earlier ones.
    CacheEntry2.nameCache = nameCache;
    CacheEntry2.oidTree = oidTree;

    ProbeConfig st = ProbeConfig.getInstance();

    // Each handler's history hours key gets a default entry before getInt reads it below.
    st.setDefault(StringTable.get(16578), StringTable.get(16612));
    st.setDefault(StringTable.get(16686), StringTable.get(16722));
    st.setDefault(StringTable.get(16809), StringTable.get(16845));
    st.setDefault(StringTable.get(16911), StringTable.get(16949));

    st.setDefault(StringTable.get(17023), StringTable.get(17059));
    st.setDefault(StringTable.get(17138), StringTable.get(17176));
    st.setDefault(StringTable.get(17263), StringTable.get(17301));

    handlers = new AbstractIntervalCache[protocolNames.length];

    // With the recurse option, or with null options, each handler's history hours come from config
    // with a fallback of 12; otherwise they are 0. Interval minutes fall back to 60, except 60 * 2 =
    // 120 for indices 4 and 5 and 60 / 4 = 15 for index 6.
    if (options == null || options.getRecurse()) {

      handlers[0] = new MacRecord(st.getInt(StringTable.get(16578), 12),
          st.getInt(StringTable.get(17371), 60));

      handlers[1] = new MacFlow(st.getInt(StringTable.get(16686), 12),
          st.getInt(StringTable.get(17401), 60));

      handlers[2] = new IpFlow(st.getInt(StringTable.get(16809), 12),
          st.getInt(StringTable.get(17433), 60));

      handlers[3] = new PairFlow(st.getInt(StringTable.get(16911), 12),
          st.getInt(StringTable.get(17465), 60));

      handlers[4] = new FlowStatsCache(st.getInt(StringTable.get(17023), 12),
          st.getInt(StringTable.get(17499), 60 * 2));

      handlers[5] = new ARecordCache(st.getInt(StringTable.get(17138), 12), st
          .getInt(StringTable.get(17531), 60 * 2));

      handlers[6] = new OidBuilder(st.getInt(StringTable.get(17263), 12), st
          .getInt(StringTable.get(17565), 60 / 4));

      // Only this branch saves the config, so the defaults registered above are persisted only
      // when sizes are read from it.
      st.save();

    } else {

      handlers[0] = new MacRecord(0, st.getInt(StringTable.get(17371), 60));

      handlers[1] = new MacFlow(0, st.getInt(StringTable.get(17401), 60));

      handlers[2] = new IpFlow(0, st.getInt(StringTable.get(17433), 60));

      handlers[3] = new PairFlow(0, st.getInt(StringTable.get(17465), 60));

      handlers[4] = new FlowStatsCache(0, st.getInt(StringTable.get(17499),
          60 * 2));

      handlers[5] = new ARecordCache(0, st.getInt(StringTable.get(17531),
          60 * 2));

      handlers[6] = new OidBuilder(0, st.getInt(StringTable.get(17565), 60 / 4));

    }

    // Labels are assigned by position, so the order of the handler array must match protocolNames.
    for (int j = 0; j < handlers.length; j++) {
      handlers[j].setLabel(protocolNames[j]);
    }

    st.setDefault(StringTable.get(8394), StringTable.get(17599));

    // Explicit options decide recording directly. Only with null options is the configured value
    // trimmed and compared with a fixed string, and a match turns recording off; otherwise it
    // stays true.
    if (options != null) {

      setRecording(options.getCheckTimestamps());

    } else {

      keepMap = st.get(StringTable.get(8394));

      if (keepMap != null) {

        keepMap = keepMap.trim();

        if (keepMap.equalsIgnoreCase(StringTable.get(8388))) {
          setRecording(false);
        }

      }

    }

  }

  /**
   * Logs a message, initializes the NameCache and loads the OidTree defaults.
   * Does nothing after the first call.
   */

  public final void flush() {

    // initialize runs before loadDefaults, and flushed is set only after both return, so an
    // exception leaves it false and a later call tries again.
    if (flushed == false) {
      Log.getInstance().log(StringTable.get(15933));
      nameCache.initialize();
      oidTree.loadDefaults();
      flushed = true;
    }

  }

  /**
   * Returns a reference to an AbstractIntervalCache that is responsible for
   * collecting statistics for the named protocol. Returns null if the name is
   * null or unknown.
   */

  public final AbstractIntervalCache handlerFor(String protocol) {

    int pos;

    if (protocol != null) {
      // Trimming lets names with surrounding blanks match; indexOfProtocol itself compares
      // ignoring case.
      pos = indexOfProtocol(protocol.toLowerCase().trim());
      if (pos >= 0) {
        return handlers[pos];
      }
    }

    return null;

  }

  /**
   * Enables or disables a protocol by that name. Disabling a protocol resets
   * its handler.
   * 
   * @param name
   *          One of the protocolNames
   * @param enable
   *          True if enabling, false if disabling.
   * @throws IllegalArgumentException
   *           if the name is unknown
   */

  public final void setEnabled(String name, boolean enable) {

    int i;

    i = indexOfProtocol(name);

    if (i >= 0) {

      // Enabling only sets the flag. Disabling also calls reset(true) on the handler if it exists,
      // which it does not yet while the constructor processes the configured list.
      enabled[i] = enable;

      if (enable == false) {
        if (handlers != null && i < handlers.length && handlers[i] != null) {
          handlers[i].reset(true);
        }
      }

    } else {
      throw new IllegalArgumentException(StringTable.get(9242) + name);
    }

  }

  /**
   * Returns true if a protocol is enabled, false otherwise.
   * 
   * @throws IllegalArgumentException
   *           if the name is unknown
   */

  public final boolean isEnabled(String name) {

    int i;

    i = indexOfProtocol(name);

    // indexOfProtocol only returns indices within protocolNames, which has the same length as
    // enabled.
    if (i >= 0 && i < enabled.length) {
      return enabled[i];
    } else {
      throw new IllegalArgumentException(StringTable.get(9242) + name);
    }

  }

  /**
   * Sets the recording flag and passes it on to every handler.
   */

  public final void setRecording(boolean flag) {

    recording = flag;

    // Every handler must already exist; the constructor calls this only after the array is filled.
    for (int i = 0; i < handlers.length; i++) {
      handlers[i].setEnabled(flag);
    }

  }

  /**
   * Returns the recording flag.
   */

  public final boolean isRecording() {
    return recording;
  }

  /**
   * Resets every handler while ProbeRunner is told that a flush is in
   * progress. The NameCache is reset as well if recording is on.
   */

  public final void commit() {

    // The two requestFlush calls bracket all the resets, and each handler is reset with its own
    // enabled state as the argument.
    ProbeRunner.getInstance().requestFlush(true);

    for (int j = 0; j < handlers.length; j++) {
      handlers[j].reset(handlers[j].isEnabled());
    }

    if (recording) {
      nameCache.reset();
    }

    ProbeRunner.getInstance().requestFlush(false);

  }

  /**
   * Returns the NameCache used by this instance.
   */

  public final NameCache getNameCache() {
    return nameCache;
  }

  /**
   * Relays the frame to the NameCache and, unless the frame is ignored, to
   * each enabled handler.
   */

  public final void addFrame(walk.Frame frame) {

    if (frame == null) {
      return;
    }

    // The NameCache sees every non-null frame before the ignore check, so it also learns from
    // ignored frames.
    nameCache.addPacket(frame);

    if (frame.isIgnored()) {
      return;
    }

    for (int j = 0; j < handlers.length; j++) {
      // Per-protocol flags filter frames here; the recording flag takes effect inside each handler
      // through setEnabled.
      if (enabled[j]) {
        handlers[j].record(frame);
      }
    }

  }

  /**
   * Returns the index of a named protocol stored in protocolNames. Returns -1
   * if protocol name is null or not found.
   */

  private int indexOfProtocol(String protocol) {

    int j = 0;

    // A null name skips the loop and returns -1. Stored names are trimmed and compared ignoring
    // case, but the argument is used as given, so padded input does not match.
    while (j < protocolNames.length && protocol != null) {
      if (protocolNames[j].trim().equalsIgnoreCase(protocol)) {
        return j;
      }
      j++;
    }

    return -1;

  }

}
