/*
 * Holds counters and timestamps for traffic from one IP address to another, with the sender id in
 * firstAddress and the receiver id in secondAddress. Sequence and display text use the NameCache
 * entries of both addresses. parseFields maps field names to ordinals 0 to 8, and writeFields
 * outputs them in the order given.
 */
package cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import com.bridalix.probe.util.Log;

/**
 * PairStats contains counters and timestamps related to an aggregate flow
 * from one IP address to another. These are stored in a PairFlow object.
 *
 * PairStats is a type of <a href="CacheEntry2.html">CacheEntry2</a> and relies on
 * <a href="NameCache.html">NameCache</a> for the entries of both addresses.
 *
 */

public class PairStats extends CacheEntry2 {

  /**
   * Names of counter 0 (frames) and counter 1 (bytes) as PairFlow fills them; they also map to
   * ordinals 5 and 6.
   */
  private static final String[] labels = { StringTable.get(17709),
      StringTable.get(17717) };

  /**
   * Constructor
   *
   * @param xmits
   *          The id of the sending address
   * @param rcvrs
   *          The id of the receiving address
   */

  public PairStats(int xmits, int rcvrs) {
    // The ids are the int forms of the addresses and also serve as NameCache keys.
    firstAddress = xmits;
    secondAddress = rcvrs;
  }

  /**
   * Returns the larger of the base stamp and the sequence numbers of both
   * addresses' entries in the name cache.
   */

  @Override
  public final long getSequence() {

    // Example: a base stamp of 4 with sequences 9 for the sender and 7 for the receiver gives 9; a
    // missing entry is skipped.
    long t = super.getSequence();
    CacheEntry entry;

    entry = nameCache.getEntry(firstAddress);

    if (entry != null) {
      t = Math.max(t, entry.getSequence());
    }

    entry = nameCache.getEntry(secondAddress);

    if (entry != null) {
      t = Math.max(t, entry.getSequence());
    }

    return t;

  }

  /**
   * Returns the names of defined logging fields for this pair.
   */

  @Override
  public final String[] getNames() {
    return labels;
  }

  /**
   * Returns a string containing the sending and receiving addresses with a
   * separator between them.
   */

  @Override
  public final String toString() {
    // The sender always comes first, so the two directions of one host pair give different
    // strings.
    return CacheEntry.addressToString(firstAddress) + StringTable.get(919)
        + CacheEntry.addressToString(secondAddress);
  }

  /**
   * Returns the field ordinals contained in a delimited list of field labels.
   * Unknown labels are logged.
   */

  @Override
  public final int[] parseFields(String fields) {

    // Unmatched labels are logged and left out of the returned array.
    StringTokenizer st = new StringTokenizer(fields, StringTable.get(1777));
    int[] keys = new int[st.countTokens()];
    String key;
    int j = 0;

    while (st.hasMoreTokens()) {

      key = st.nextToken();

      // Ordinal numbers are local to this class: the same label selects the same kind of field in
      // UrlStats but under a different ordinal.
      if (key.equalsIgnoreCase(StringTable.get(17724))) {
        keys[j++] = 0;
      } else if (key.equalsIgnoreCase(StringTable.get(17874))) {
        keys[j++] = 1;
      } else if (key.equalsIgnoreCase(StringTable.get(17852))) {
        keys[j++] = 2;
      } else if (key.equalsIgnoreCase(StringTable.get(17886))) {
        keys[j++] = 3;
      } else if (key.equalsIgnoreCase(StringTable.get(17863))) {
        keys[j++] = 4;
      } else if (key.equalsIgnoreCase(StringTable.get(17709))) {
        keys[j++] = 5;
      } else if (key.equalsIgnoreCase(StringTable.get(17717))) {
        keys[j++] = 6;
      } else if (key.equalsIgnoreCase(StringTable.get(17774))) {
        keys[j++] = 7;
      } else if (key.equalsIgnoreCase(StringTable.get(17784))) {
        keys[j++] = 8;
      } else {
        Log.getInstance().log(StringTable.get(18045) + key);
      }

    }

    return java.util.Arrays.copyOf(keys, j);

  }

  /**
   * Writes a set of fields to an OutputStream, with the separator between
   * fields but not after the last one.
   *
   * If includeNames is true, each counter field is followed by the output of
   * writeSessionStat for that counter.
   */

  @Override
  public final void writeFields(int[] ordinals, char separator,
      boolean includeNames, OutputStream out) throws IOException {

    if (ordinals == null || ordinals.length == 0 || out == null) {
      return;
    }

    for (int j = 0; j < ordinals.length; j++) {

      switch (ordinals[j]) {

      case 0:
        writeNumber(getIndex(), out);
        break;

      case 1:
        writeHostName(firstAddress, out);
        break;

      case 2:
        writeIpAddress(firstAddress, out);
        break;

      case 3:
        writeHostName(secondAddress, out);
        break;

      case 4:
        writeIpAddress(secondAddress, out);
        break;

      case 5:
        writeNumber(getValue(0), out);
        if (includeNames) {
          writeSessionStat(0, out);
        }
        break;

      case 6:
        writeNumber(getValue(1), out);
        if (includeNames) {
          writeSessionStat(1, out);
        }
        break;

      case 7:
        writeNumber(getFirstTime(), out);
        break;

      case 8:
        writeNumber(getLastTime(), out);
        break;

      // An unknown ordinal writes nothing but keeps its separator.
      default:
        break;

      }

      // Example: ordinals {1, 3} give the sender text, the separator and the receiver text.
      if (j < ordinals.length - 1) {
        out.write(separator);
      }

    }

  }

}
