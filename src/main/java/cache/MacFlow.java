/*
 * Counts frames and bytes for each ordered pair of source and destination MAC addresses. record
 * takes both addresses from the frame, and findOrCreateFlow turns them into longs and looks up or
 * inserts a FlowKey in the inherited index. It then advances the shared clock on that key before
 * record updates its counters.
 */
package cache;

/**
 * A MacFlow index keeps aggregate statistics for pairs of MAC addresses.
 *
 */

public class MacFlow extends AbstractIntervalCache {

  /**
   * Creates the index with two counters per record.
   */

  public MacFlow(int intervalHours, int intervalMinutes) {

    // Two counters per record, as record uses them: counter 0 counts frames and counter 1 sums
    // frame lengths.
    super(2, 2000, intervalHours, intervalMinutes);

  }

  /**
   * Called once for each frame. Finds the record for the MAC addresses in the
   * frame and increments its counters.
   */

  public final void record(walk.Frame frame) {

    if (frame == null) {
      return;
    }

    CacheEntry2 record = findOrCreateFlow(frame.getSrcAddr(), frame.getDstAddr());

    if (record != null) {
      record.add(0, 1);
      record.add(1, frame.getLength());
      record.setTime(walk.OidCursor.now());
    }

  }

  /**
   * Finds or creates the record for a pair of 6-byte MAC addresses and marks
   * it as used. Returns null for any other input.
   */

  private FlowKey findOrCreateFlow(byte[] src, byte[] dst) {

    // Anything other than two 6-byte addresses yields null, so record skips such frames without
    // counting them.
    if (src == null || src.length != 6 || dst == null || dst.length != 6) {
      return null;
    }

    long xmits = bytesToLong(src);
    long rcvs = bytesToLong(dst);

    // Source and destination are the first two key parts and the third is 0. A miss creates and
    // inserts a new FlowKey for the pair.
    FlowKey key = (FlowKey) find(xmits, rcvs, 0);

    if (key == null) {
      key = new FlowKey(xmits, rcvs);
      insert(key);
    }

    if (key != null) {
      // The shared clock advances on every hit or insert, so the sequence records the order of use
      // rather than wall time.
      ++clock;
      key.setSequence(clock);
    }

    return key;

  }

}
