/*
 * Counts traffic per single IP host. Each frame updates the destination's record in its receiving
 * role and the source's record in its sending role. Records are IpHostStats found or inserted by
 * address in the inherited index, and each one touched advances the shared clock.
 */
package cache;

/**
 * An IpFlow index keeps aggregate usage statistics for single IP hosts.
 *
 * Differs from PairFlow in that it registers each address on its own.
 *
 */

public class IpFlow extends AbstractIntervalCache {

  /**
   * Creates the index with five counters per record.
   */

  public IpFlow(int intervalHours, int intervalMinutes) {

    // Counter layout: 0 frames received, 1 frames sent, 2 bytes received, 3 bytes sent, 4 sent
    // frames whose flags are non-zero.
    super(5, /* counters per record */
        5000,
        intervalHours, intervalMinutes);

  }

  /**
   * Called once for each frame. Finds the records corresponding to source and
   * destination address in the frame and increments the counters of those
   * records.
   */

  public final void record(walk.Frame frame) {

    IpHostStats rcvrRecord;
    IpHostStats xmitRecord;

    if (frame == null) {
      return;
    }

    walk.OidCursor c = frame.getCursor();

    rcvrRecord = findOrCreateHost(c.getDstAddr());

    if (rcvrRecord != null) {
      rcvrRecord.add(0, 1);
      rcvrRecord.add(2, frame.getLength());
      rcvrRecord.setTime(walk.OidCursor.now());
    }

    // When source and destination are equal, the same record is updated twice, once in each role.
    xmitRecord = findOrCreateHost(c.getSrcAddr());

    if (xmitRecord != null) {
      xmitRecord.add(1, 1);
      xmitRecord.add(3, frame.getLength());
      if (frame.getFlags() != 0) {
        xmitRecord.add(4, 1);
      }
      xmitRecord.setTime(walk.OidCursor.now());
    }

  }

  /**
   * Finds or creates the record for a 4-byte address and marks it as used.
   * Returns null for any other input.
   */

  private IpHostStats findOrCreateHost(byte[] address) {

    if (address == null || address.length != 4) {
      return null;
    }

    long value = bytesToLong(address);

    // The second and third key parts are 0 because one address alone identifies a host.
    IpHostStats hs = (IpHostStats) find(value, 0, 0);

    if (hs == null) {
      hs = new IpHostStats((int) value);
      insert(hs);
    }

    if (hs != null) {
      ++clock;
      hs.setSequence(clock);
    }

    return hs;

  }

}
