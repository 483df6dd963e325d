/*
 * Turns the cursor chain of each frame into per-record statistics. record walks every cursor
 * in the chain. findOrCreateEntry looks up or inserts a UrlStats keyed by the 4-byte source, the
 * 4-byte destination and the packed path, then stamps it with the shared clock.
 */
package cache;

import walk.Frame;
import walk.OidCursor;

/**
 * Interval cache of statistics keyed by source address, destination address and path.
 */
public class ARecordCache extends AbstractIntervalCache {

  public ARecordCache(int intervalHours, int intervalMinutes) {
    super(2, 20000, intervalHours, intervalMinutes);
  }

  public final void record(Frame frame) {
    if (frame == null) return;

    OidCursor cursor = frame.getCursor();
    if (cursor == null) return;

    // The addresses are read once, from the first cursor. Each later cursor in the chain is
    // counted under these same two addresses, but with its own path and length.
    byte[] src    = cursor.getSrcAddr();      // Source address.
    byte[] dst    = cursor.getDstAddr();      // Destination address.

    UrlStats ref;

    // Iterate through the data defined in the cursor.
    while (cursor != null) {
      ref = findOrCreateEntry(src, dst, cursor.getOid(), cursor.getType());
      if (ref != null) {
        ref.add(0, 1);
        ref.add(1, cursor.getLength());
        // Set the timestamp so these records can be used for interval reporting.
        ref.setTime(OidCursor.now());
      }

      cursor = cursor.next();
    }

  }

   private UrlStats findOrCreateEntry(byte src[], byte[] dst, int[] path, int method) {
      // Only 4-byte addresses are accepted; any other length makes the caller skip that record.
      if (src == null || src.length != 4 || dst == null || dst.length != 4 || path == null) return null;

      // Fetch the entry from the cache or insert it if not present.
      UrlStats ref = null;
      long source = bytesToLong(src);
      long destination = bytesToLong(dst);
      long pathCode = intsToLong(path);
      ref = (UrlStats) find(source, destination, pathCode);
      if (ref == null) {
        ref = new UrlStats((int) source, (int) destination, pathCode, method);
        insert(ref);
      }

      // Stamp the entry with the next clock value.
      if (ref != null) {
        ref.setSequence(++clock);
      }
      return ref;
    }
}
