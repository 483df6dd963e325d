/*
 * Base of the records that the interval caches keep. The three key fields are hashed by
 * AbstractIntervalCache, which chains entries through next and gives each one a slot in its stats
 * array; the counters of a record live there, so add and getValue go through the owning cache.
 * The shared name cache and protocol tree are set by ProtocolSet and let records write names.
 */
package cache;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Abstract cache entry with three key fields, a sequence stamp, first and last time of use and
 * counters kept by the owning AbstractIntervalCache.
 */
public abstract class CacheEntry2 {

  /** Name cache shared by all records. */
  public static NameCache nameCache;
  /** Protocol tree shared by all records. */
  public static OidTree oidTree;

  // Key fields hashed by the cache.
  protected long firstAddress;
  protected long secondAddress;
  protected long oid;

  // Chain within a cache bucket, and offset of this record in the cache's stats array.
  CacheEntry2 next;
  int slot;

  private AbstractIntervalCache cache;
  private int index;
  private long sequence;
  private long firstTime;
  private long lastTime;

  final void setCache(AbstractIntervalCache cache) {
    this.cache = cache;
  }

  final void setSlot(int slot) {
    this.slot = slot;
  }

  final void setIndex(int index) {
    this.index = index;
  }

  public final int getIndex() {
    return index;
  }

  public final void setSequence(long sequence) {
    this.sequence = sequence;
  }

  /**
   * Records override this to take the later of their own stamp and their name cache entries'.
   */
  public long getSequence() {
    return sequence;
  }

  /**
   * Adds to counter i of this record.
   */
  public final void add(int i, long value) {
    cache.addStat(slot, i, value);
  }

  /**
   * Returns the current value of counter i of this record.
   */
  public final long getValue(int i) {
    return cache.getStat(slot, i);
  }

  /**
   * Sets the time of last use; the first use also sets the first time.
   */
  public final void setTime(long time) {
    if (firstTime == 0) firstTime = time;
    lastTime = time;
  }

  public final long getFirstTime() {
    return firstTime;
  }

  public final long getLastTime() {
    return lastTime;
  }

  /**
   * An entry is selectable while a cache holds it, zeroed or not.
   */
  public final boolean isSelectable() {
    return cache != null;
  }

  /**
   * Entries used since the last reset stay on a reset, with their counters cleared; idle ones go.
   */
  public final boolean isPermanent() {
    return cache.hasActivity(slot);
  }

  public abstract String[] getNames();

  public abstract int[] parseFields(String fields);

  public abstract void writeFields(int[] fields, char separator, boolean history, OutputStream out) throws IOException;

  public static final void writeNumber(long value, OutputStream out) throws IOException {
    writeString(Long.toString(value), out);
  }

  public static final void writeString(String text, OutputStream out) throws IOException {
    if (text != null) out.write(text.getBytes(StandardCharsets.UTF_8));
  }

  public static final void writeIpAddress(long address, OutputStream out) throws IOException {
    writeString(CacheEntry.addressToString(address), out);
  }

  public static final void writeHostName(long address, OutputStream out) throws IOException {
    writeString(nameCache.getEntry(address).getDisplayName(), out);
  }

  public static final void writeMacAddress(long address, OutputStream out) throws IOException {
    writeString(CacheEntry.macToString(address), out);
  }

  /**
   * Writes the history samples of counter i, oldest first, each after a space.
   */
  public final void writeSessionStat(int i, OutputStream out) throws IOException {
    for (int n = 0; n < cache.getSubIntervals(); n++) {
      out.write(' ');
      writeNumber(cache.getSampleAt(slot, i, n), out);
    }
  }

  public final void writeType(OutputStream out) throws IOException {
    oidTree.getNode(oid).writeId(out);
  }

  public final void writeBranch(OutputStream out) throws IOException {
    oidTree.getNode(oid).writePath(out);
  }

  public final void writeSuffix(OutputStream out) throws IOException {
    oidTree.getNode(oid).writeValue(out);
  }
}
