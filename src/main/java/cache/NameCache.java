/*
 * Maps network addresses to CacheEntry objects in a chained hashtable that grows as entries are
 * added. Separately, it maps 24-bit hardware address prefixes to names loaded from a hosts file.
 * addPacket feeds the table: it makes sure both hosts of a frame are present and, for question
 * records, links the sender's hardware address to its network address through indexMap, which
 * findEntry reads. getName and writeName need initialize to have run first. With expiry on,
 * unnamed entries are queued in the LRU cache for a background ExpiryThread.
 */
package cache;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import com.bridalix.probe.util.Log;
import walk.Frame;
import walk.OidCursor;
import walk.QuestionRecord;

/**
 * The NameCache performs two functions:
 *  <p>
 *  1) Provides a cache of IP address/host names.<br>
 *  2) Provides names for hardware address prefixes read from the hosts file.
 *
 */
public class NameCache {

  // Cache containing recently added entries.
  private com.bridalix.probe.util.LruCache lruCache;

  // Hashtable containing all entries.
  private CacheEntry[] buckets;
  private int entryCount;

  // Index containing ethernet address/ip address mappings.
  private LongIntMap indexMap;

  // Names read from the hosts file, each stored as a 2-byte length followed by its bytes.
  private byte[] stringData;
  private LongIntMap stringIndex;

  // Declare the location of the hosts file.
  private String hostsFile;

  // Flag to indicate if the entries within the cache will expire.
  private boolean expiryEnabled;
  // Thread that maintains table of resolved names.
  private ExpiryThread expiryThread;

  // Buffers to hold string data
  private final static byte[] unknownBytes = StringTable.get(791).getBytes();
  private final static byte[] rootBytes =    StringTable.get(802).getBytes();
  private final static byte[] v4Bytes =      StringTable.get(812).getBytes();
  private final static byte[] zeroBytes =    StringTable.get(825).getBytes();
  private final static byte[] otherBytes =   StringTable.get(835).getBytes();

  /**
   * Creates a new NameCache object.
   *
   * @param installDir Directory to hold the hosts file.
   * @param active Flag to enable/disable entry expiry.
   */
  public NameCache(String installDir, boolean active) {

    if (installDir == null || installDir.trim().length() == 0)
      throw new IllegalArgumentException(StringTable.get(3050));

    hostsFile = installDir + StringTable.get(18407);
    lruCache = new com.bridalix.probe.util.LruCache(1000);

    buckets = new CacheEntry[101];
    indexMap = new LongIntMap();

    // Seeds the table with address -1, keyed to the all-ones 48-bit address, which findEntry
    // returns for broadcast frames. This entry bypasses the LRU cache.
    CacheEntry entry = new CacheEntry(-1);
    entry.setHostName(StringTable.get(802));
    entry.setKey(0xFFFFFFFFFFFFl);
    putEntry(entry, false);

    // expiryEnabled starts false, so passing false returns at once, and only true starts the
    // expiry thread.
    setExpiry(active);
  }

  /**
   * Never returns null. A miss creates a new entry from the low 32 bits and adds it, queuing it in
   * the LRU cache when expiry is enabled.
   */
  public final CacheEntry getEntry(long address) {
    // The sign bit is cleared before the modulo, so the bucket index is never negative; for
    // address -1 this gives 0x7FFFFFFF % 101 = 33.
    int index = (int) (address & Integer.MAX_VALUE) % buckets.length;
    CacheEntry entry = buckets[index];
    while (entry != null) {
      if (entry.address == address)
        return entry;
      entry = entry.next;
    }
    // Not found: create and add a new entry.
    return putEntry(new CacheEntry((int) address), expiryEnabled);
  }

  /**
   * Resolves a 48-bit hardware address to an entry. Broadcast maps to the seeded -1 entry.
   * Addresses with all bits of the 01:00:5E prefix set, and other group addresses, get a fresh
   * entry that is not stored. Anything else goes through indexMap and yields null when no network
   * address was linked.
   */
  public final CacheEntry findEntry(long address) {
    CacheEntry entry = null;

    // Catch the custom broadcast address.
    if (address == 0xFFFFFFFFFFFFl) entry = getEntry(-1);

    // Catch the multicast address.
    else if((address & 0x1005E000000l) == 0x1005E000000l)  {
      entry = new CacheEntry(0xE0000000 | (int) (address & 0x7FFFFF));
      entry.setHostName(StringTable.get(18159));
      entry.setKey(address);
    }

    // Next: check for any other group address.
    else if((address & 0x10000000000l) == 0x10000000000l) {
      entry = new CacheEntry(0);
      entry.setHostName(StringTable.get(825));
      entry.setKey(address);
    }

    else {
      int index = indexMap.get(address);
      if (index != -1) entry = getEntry(index);
    }
    return entry;
  }

  /**
   * If an entry with the same address already exists, only its key is copied over and the existing
   * object is returned, so callers must use the return value rather than the argument.
   */
  public final CacheEntry putEntry(CacheEntry entry, boolean update) {
    if (entry == null) return null;

    // See if the entry is already present.
    int index = (int) (entry.address & Integer.MAX_VALUE) % buckets.length;
    CacheEntry current = buckets[index];
    while (current != null) {
      if (current.address == entry.address) {
        current.key = entry.key;
        return current;
      }
      current = current.next;
    }

    // Grows once the entry count reaches the bucket count, then retries so the bucket index is
    // computed against the new size.
    if (entryCount >= buckets.length) {
      rehash();
      return putEntry(entry, update);
    }

    if (update) lruCache.add(entry);

    // Entry not present, so add to beginning of a bucket
    entry.next = buckets[index];
    buckets[index] = entry;
    entryCount++;

    return entry;
  }

  private void rehash() {
    int oldSize = buckets.length;
    CacheEntry[] oldBuckets = buckets;
    // Sizes grow as 2n+1, so 101 becomes 203 and then 407.
    int newSize = (oldSize * 2) + 1;
    CacheEntry newBuckets[] = new CacheEntry[newSize];

    int index = 0;
    for (int i = oldSize; i-- > 0;) {
      CacheEntry old = oldBuckets[i];
      while (old != null) {
        CacheEntry e = old;
        old = old.next;
        // Uses the same sign-cleared modulo as getEntry and pushes each entry onto the front of
        // its new chain, so order within a chain may reverse.
        index = (e.address & Integer.MAX_VALUE) % newSize;
        e.next = newBuckets[index];
        newBuckets[index] = e;
      }
    }
    buckets = newBuckets;
  }

  /**
   * Drops all entries and hardware links and reseeds the broadcast entry; the hosts file names and
   * the LRU cache are left as they are.
   */
  public final void reset() {
    buckets = new CacheEntry[101];
    indexMap = new LongIntMap();

    CacheEntry entry = new CacheEntry(-1);
    entry.setHostName(StringTable.get(802));
    entry.setKey(0xFFFFFFFFFFFFl);
    putEntry(entry, false);
  }


/**
 * Returns the name registered for the upper 24 bits of the given 48-bit address.
 *
 * @param key The mac address to be resolved.
 */
  public final String getName(long key) {
    // Before initialize has run there are no prefix names, so every key gets the same fixed text.
    if (stringIndex == null || stringData == null) return StringTable.get(791);

    // First: check on the mac address.
    int index = stringIndex.get((int) (key >> 24 & 0xFFFFFFl));
    if (index >= 0) {
      int length = ((stringData[index] & 0xFF) << 8) | (stringData[index + 1] & 0xFF);
      return new String(stringData, index + 2, length);
    }
    // Otherwise: look to see if it is a broadcast or a multicast address.
    else {
      // A key with no registered prefix falls back, in order, to the broadcast, 01:00:5E,
      // any-group and other texts, the same order findEntry checks.
      if (key == 0xFFFFFFFFFFFFl)
        return StringTable.get(802);

      else if((key & 0x1005E000000l) == 0x1005E000000l)
        return StringTable.get(812);

      else if((key & 0x10000000000l) == 0x10000000000l)
        return StringTable.get(825);

      return StringTable.get(835);
    }
  }

  /**
   * Gives the same result as getName, but as bytes on the stream, using the precomputed byte
   * arrays for the fixed cases; a null stream gets nothing.
   */
  public final void writeName(long key, OutputStream out) throws IOException {
    if (out == null) return;

    if (stringIndex == null || stringData == null) {
      out.write(unknownBytes);
      return;
    }

    // First: check on the mac address.
    int index = stringIndex.get((int) (key >> 24 & 0xFFFFFFl));
    if (index >= 0) {
      int length = ((stringData[index] & 0xFF) << 8) | (stringData[index + 1] & 0xFF);
      out.write(stringData, index + 2, length);
    }
    // Otherwise: look to see if it is a broadcast or a multicast address.
    else {
      if (key == 0xFFFFFFFFFFFFl)
        out.write(rootBytes);

      else if((key & 0x1005E000000l) == 0x1005E000000l)
        out.write(v4Bytes);

      else if((key & 0x10000000000l) == 0x10000000000l)
        out.write(zeroBytes);

      else
        out.write(otherBytes);
    }
  }

  /**
   * Enables/Disables the entry expiration feature.
   *
   * @param active True if the expiry feature is enabled; otherwise, False.
   */
  public final synchronized void setExpiry(boolean active) {
    // Break out of this method quickly if no change required.
    if (expiryEnabled == active) return;

    // Shutdown the thread if it is running.
    if (expiryThread != null) {
      expiryThread.interrupt();
      expiryThread = null;
    }

    // Save the new state.
    expiryEnabled = active;

    // Start the cleaning thread if is being switched on.
    if (expiryEnabled) {

      // Collect preexisting hosts without a name.
      for (int i = 0; buckets != null && i < buckets.length; i++)
        for (CacheEntry entry = buckets[i]; entry != null; entry = entry.next)
          if (!entry.hasHostName()) lruCache.add(entry);

      // Start expiration thread.
      expiryThread = new ExpiryThread(this);
      try {
        expiryThread.setPriority(Thread.NORM_PRIORITY-1);
      } catch (Exception ex) { }
      expiryThread.start();
    }
  }

  /**
   * Returns the state of the expiry flag.
   */
  public final synchronized boolean isExpiryEnabled() {
    return expiryEnabled;
  }

  /**
   * Adds the address information in the packet to the cache.
   *
   * @param packet The packet to parse for address information.
   */
  public final void addPacket(Frame packet) {
    // Bounds checking.
    if (packet != null) {
      // Pull the cursor off the packet.
      OidCursor cursor = packet.getCursor();
      // Any NullPointerException raised while reading addresses is swallowed, so a frame with
      // missing fields keeps only the entries created before the failure.
      if (cursor != null) try {
        // Make sure both hosts are in the table, so their names can be resolved later.
        getEntry(AbstractIntervalCache.bytesToLong(cursor.getDstAddr()));

        long address = AbstractIntervalCache.bytesToLong(cursor.getSrcAddr());
        CacheEntry srcEntry = getEntry(address);

        if (cursor instanceof QuestionRecord) {
          // Link the source address to the hardware address of the frame.
          if (srcEntry != null) {
            // The frame's hardware source becomes the entry's key, and indexMap stores the
            // hardware-to-network link that findEntry looks up.
            long macKey = AbstractIntervalCache.bytesToLong(packet.getSrcAddr());

            srcEntry.setKey(macKey);
            indexMap.put(macKey, (int) address);
          }
        }
      } catch(NullPointerException ex) { }
    }
  }

  /**
   * Loads the address name table from the hosts file.
   */
  public final void initialize() {
    // Replaces any earlier name data, so a repeated call reloads the hosts file from scratch into
    // a 130000-byte buffer.
    stringIndex = new LongIntMap();
    stringData = new byte[130000];

    parseHostsFile(hostsFile);
  }

  private void parseHostsFile(String hostsFile) {
    try (FileInputStream fis = new FileInputStream(hostsFile)) {

      BufferedReader br = new BufferedReader(new InputStreamReader(fis));
      if (br != null) {
        String line = null;
        int offset = 0;
        while ((line = br.readLine()) != null) {
          /** Skip the header information */
          if (!line.startsWith(StringTable.get(1496)) && !(line.trim().length() == 0) &&
            !(line.startsWith(StringTable.get(226)))){
            if (!line.startsWith(StringTable.get(1750)) && (line.length() < 3 || line.charAt(2) != '-')){ // More header skips
              try {
                // Expects a hex prefix as the first token, two ignored tokens, then the name; a
                // line starting with 00A0C9 is stored under 0x00A0C9. A bad number or a line with
                // too few tokens is logged and skipped.
                StringTokenizer st = new StringTokenizer(line);
                String first = st.nextToken().trim();
                int prefix = Integer.parseInt(first,16);
                st.nextToken();               // Skip the second token.
                st.nextToken();               // Skip the third token.
                String name = "";
                // Switching the tokenizer to another delimiter reads the remainder with it; a
                // missing name leaves an empty string, which append ignores.
                if (st.hasMoreTokens()) name  = st.nextToken(StringTable.get(1498)).trim();
                offset = append(offset, prefix, name);
             } catch (NumberFormatException nfe){
               Log.getInstance().log(StringTable.get(16311) + line);
             } catch (NoSuchElementException nse){
               Log.getInstance().log(StringTable.get(16344) + line);
             }
           }
         }
       }
      }
    } catch (FileNotFoundException fnfe) {
      Log.getInstance().log(StringTable.get(16366) + hostsFile);
    } catch (IOException ex) {
      Log.getInstance().log(StringTable.get(16400) + hostsFile);
    }
  }

  /**
   * Stores a name as a 2-byte big-endian length followed by its bytes, and returns the next free
   * offset; "abc" at offset 0 becomes 00 03 a b c and the call returns 5. The buffer grows by
   * 10000 bytes when the record would reach its end.
   */
  private int append(int offset, int address, String label) {
    if (label == null || label.length() == 0) return offset;
    byte[] bytes = label.getBytes();
    if (offset + bytes.length + 2 >= stringData.length) {
       byte[] newStringData = new byte[10000 + stringData.length];
       System.arraycopy(stringData, 0, newStringData, 0, stringData.length);
       stringData = newStringData;
    }

    stringData[offset]     = (byte) ((bytes.length >> 8) & 0xFF);
    stringData[offset + 1] = (byte) (bytes.length & 0xFF);
    System.arraycopy(bytes, 0, stringData, offset + 2, bytes.length);
    stringIndex.put(address, offset);

    return offset + bytes.length + 2;
  }

  // Static accessors.
  static final ExpiryThread getExpiryThread(NameCache nc) { return nc.expiryThread; }
  static final com.bridalix.probe.util.LruCache getLruCache(NameCache nc) { return nc.lruCache; }
}
