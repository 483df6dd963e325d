/*
 * Counts frames and bytes for each ordered pair of 4-byte IP addresses. record takes both
 * addresses from the frame's cursor. findOrCreatePairFlow looks up or inserts a PairStats keyed by
 * sender and receiver in the inherited index and advances the shared clock on it.
 */
package cache;

/**
 * A PairFlow index keeps aggregate usage statistics for pairs of
 * interacting IP hosts.
 *
 */

public class PairFlow extends AbstractIntervalCache {

  /**
   * Creates the index with two counters per record.
   */

  public PairFlow(int intervalHours, int intervalMinutes) {

    // Counter 0 counts frames and counter 1 sums frame lengths.
    super(2, 10000, intervalHours, intervalMinutes);

  }

  /**
   * Called once for each frame. Finds the record corresponding to the address
   * pair in a frame, and increments its counters.
   */

  public final void record(walk.Frame frame) {

    PairStats record;

    if (frame == null) {
      return;
    }

    walk.OidCursor c = frame.getCursor();

    // A frame without a cursor supplies no addresses and is skipped.
    if (c == null) {
      return;
    }

    record = findOrCreatePairFlow(c.getSrcAddr(), c.getDstAddr());

    if (record != null) {
      record.add(0, 1);
      record.add(1, frame.getLength());
      record.setTime(walk.OidCursor.now());
    }

  }

  /**
   * Finds or creates the record for a pair of 4-byte addresses and marks it
   * as used. Returns null for any other input.
   */

  private PairStats findOrCreatePairFlow(byte[] xmits, byte[] rcvs) {

    if (xmits == null || xmits.length != 4 || rcvs == null || rcvs.length != 4) {
      return null;
    }

    long srcAddr = bytesToLong(xmits);
    long dstAddr = bytesToLong(rcvs);

    // Sender and receiver are the first two key parts, so each direction gets its own record.
    PairStats ips = (PairStats) find(srcAddr, dstAddr, 0);

    if (ips == null) {
      ips = new PairStats((int) srcAddr, (int) dstAddr);
      insert(ips);
    }

    if (ips != null) {
      // Every hit or insert advances the shared clock and stamps it as its sequence.
      ++clock;
      ips.setSequence(clock);
    }

    return ips;

  }

}
