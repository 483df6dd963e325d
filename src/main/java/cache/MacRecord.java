/*
 * Keeps per-hardware-address traffic counters as ExtendedRecord entries. For each frame, the
 * destination gets a count and the frame value in stats 0 and 2, and the source in stats 1 and 3.
 * Frame types 1 and 2 add further count/value pairs to the source only, in stats 6-7 and 4-5.
 */
package cache;

import walk.Frame;
import walk.OidCursor;

/**
 * Interval cache of traffic statistics per ethernet (mac) address.
 */
public class MacRecord extends AbstractIntervalCache {

  public MacRecord(int intervalHours, int intervalMinutes) {
    super(8, 1000, intervalHours, intervalMinutes);
  }

  public final void record(Frame frame) {
    if (frame == null) return;

    // Update Destination.
    CacheEntry2 entry = getOrCreateEntry(frame.getDstAddr());
    int value = frame.getLength();
    if (entry != null) {
      entry.add(0, 1);
      entry.add(2, value);
      entry.setTime(OidCursor.now());
    }

    // Update Source.
    entry = getOrCreateEntry(frame.getSrcAddr());
    if (entry != null) {
      entry.add(1, 1);
      entry.add(3, value);

      switch(frame.getType()) {
        case 1:
          entry.add(6, 1);
          entry.add(7, value);
          break;

        case 2:
          entry.add(4, 1);
          entry.add(5, value);
          break;

        default:
          break;
      }
      entry.setTime(OidCursor.now());
    }
  }

  private ExtendedRecord getOrCreateEntry(byte[] address) {

    //  Fetch the entry from the cache or insert it if not present.
    if (address == null || address.length != 6) return null;

    ExtendedRecord entry = null;
    // Only 6-byte addresses are packed into the long key, with the other two key parts set to 0;
    // each access stamps the entry with the next shared clock value.
    long id = bytesToLong(address);
    entry = (ExtendedRecord) find(id, 0, 0);
    if (entry == null) {
      entry = new ExtendedRecord(id);
      insert(entry);
    }

    if (entry != null) entry.setSequence(++clock);

    return entry;
  }
}
