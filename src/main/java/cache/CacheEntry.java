/*
 * Holds one network address with its linked key and optional host name. A sequence stamp is taken
 * from the shared AbstractIntervalCache clock whenever the name or key changes, and the record
 * classes compare it to judge recency. Static helpers format addresses for display.
 */
package cache;

/**
 * Entry of the name cache. Links a network address to a key (such as the ethernet address of the host) and to
 * the host name, if one is known. Entries are chained within the buckets of the NameCache hashtable.
 *
 */
public class CacheEntry {

  // Address of the entry.
  protected int address;
  // Key linked to the entry, such as the ethernet address of the host.
  protected long key;
  // The name (if any) this host is known by.
  private String hostName;
  // The entry whom this entry is chained to.
  protected CacheEntry next;
  // Clock value of the last change to this entry.
  private long sequence;

  /**
   * Creates a new CacheEntry object.
   *
   * @param address Address contained in this entry.
   */
  public CacheEntry(int address) {
    this.address = address;
  }

  public final int getAddress() {
    return address;
  }

  /*
   * Converts a numeric ip address into a dotted string representation.
   */
  public static final String addressToString(long address) {
    // Prints the low 32 bits, most significant byte first: 0xC0A80001 gives 192.168.0.1. A
    // sign-extended int still prints correctly because each byte is masked.
    StringBuffer addr = new StringBuffer(15);

    // Append the first value.
    addr.append((address >> 24) & 0xFFl);

    // Parse the next three.
    for (int i = 16; i >= 0; i-=8) {
      addr.append('.');
      addr.append((address >> i) & 0xFFl);
    }
    return addr.toString();
  }

  /**
   * A null name is ignored, so the entry keeps its earlier name and sequence.
   */
  protected final void setHostName(String name) {
    if (name == null) return;

    this.hostName = name;
    sequence = ++AbstractIntervalCache.clock;
  }

  /**
   * Falls back to the dotted address until a name is known.
   */
  public final String getDisplayName() {
    if (hostName != null) return hostName;
    else                  return addressToString(address);
  }

  public final boolean hasHostName() {
    return (hostName != null);
  }

  protected final void setKey(long key) {
    this.key = key;
    this.sequence = ++AbstractIntervalCache.clock;
  }

  /**
   * Bytes are printed in hex without zero padding, so 0x00A0C9000102 gives 0:a0:c9:0:1:2.
   */
  public static final String macToString(long mac) {
    StringBuffer addr = new StringBuffer(17);
    addr.append(Long.toHexString((mac >> 40) & 0xFFl));
    addr.append(':');
    addr.append(Long.toHexString((mac >> 32) & 0xFFl));
    addr.append(':');
    addr.append(Long.toHexString((mac >> 24) & 0xFFl));
    addr.append(':');
    addr.append(Long.toHexString((mac >> 16) & 0xFFl));
    addr.append(':');
    addr.append(Long.toHexString((mac >>  8) & 0xFFl));
    addr.append(':');
    addr.append(Long.toHexString((mac >>  0) & 0xFFl));
    return addr.toString();
  }

  public final long getSequence() {
    return sequence;
  }

  public final String toString() { return addressToString(address) + StringTable.get(226) + getDisplayName(); }
}
