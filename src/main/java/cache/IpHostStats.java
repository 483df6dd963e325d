/*
 * Holds the counters and timestamps of one IP host, identified by an int address id kept in
 * firstAddress, and renders them for logging. Label, sequence and display text come from the shared
 * NameCache entry for that id when one exists. parseFields maps configured field names to ordinals
 * 0 to 9, and writeFields writes those ordinals as the id, the name or text, five counters, or the
 * first and last seen times.
 */
package cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import com.bridalix.probe.util.Log;

/**
 * Contains counters and timestamps for a single IP address. The label of this
 * record is the name of the host taken from the name cache.
 *
 */


public class IpHostStats extends CacheEntry2
{

  /**
   * Names of the five counters in order; the same strings map to ordinals 3 to 7 in parseFields,
   * which write counters 0 to 4.
   */
  private static final String[] labels = {
      StringTable.get(17944),
      StringTable.get(17954),
      StringTable.get(17965),
      StringTable.get(17974),
      StringTable.get(18091)
  }; 

  /**
   * The host id is the address value IpFlow derives, and it is also the NameCache key.
   */
  public IpHostStats(int host)
  {
    firstAddress = host;
  }

  /**
   * Returns the display name of this host from the name cache, or the
   * textual form of its address if the cache has no entry.
   */

  public final String getLabel()
  {

    // The lookup runs on every call, so a name resolved after the record was created replaces the
    // address text.
    CacheEntry entry = nameCache.getEntry(firstAddress);

    if (entry != null) {
      return entry.getDisplayName();
    } else {
      return CacheEntry.addressToString(firstAddress);
    }

  }

  /**
   * Returns the larger of the base stamp and the sequence number of this
   * host's entry in the name cache.
   */

  @Override
  public final long getSequence()
  {

    long value;
    CacheEntry entry;

    // Example: a base stamp of 10 and a cache sequence of 25 give 25.
    value = super.getSequence();

    entry = nameCache.getEntry(firstAddress);

    if (entry != null) {
      value = Math.max(value, entry.getSequence());
    }

    return value;

  }

  /**
   * Returns the names of defined logging fields for this host.
   */

  @Override
  public final String[] getNames()
  {
    return labels;
  }

  /**
   * Returns the textual form of this host's address, followed by a separator
   * and the label of the host.
   */

  @Override
  public final String toString()
  {
    return CacheEntry.addressToString(firstAddress) + StringTable.get(715) + getLabel();
  }

  /**
   * Returns the field ordinals contained in a delimited list of field labels.
   * Unknown labels are logged.
   */

  @Override
  public final int[] parseFields(String fields)
  {

    // keys is sized by token count and cut to the labels that matched, so an unknown label adds
    // no field.
    StringTokenizer st = new StringTokenizer(fields, StringTable.get(1777));
    int[] keys = new int[st.countTokens()];
    String key;
    int j = 0;

    while (st.hasMoreTokens()) {

      key = st.nextToken();

      // Matching ignores case but not surrounding blanks, because tokens are not trimmed.
      if (key.equalsIgnoreCase(StringTable.get(17724))) {
        keys[j++] = 0;
      } else if (key.equalsIgnoreCase(StringTable.get(17984))) {
        keys[j++] = 1;
      } else if (key.equalsIgnoreCase(StringTable.get(17992))) {
        keys[j++] = 2;
      } else if (key.equalsIgnoreCase(StringTable.get(17944))) {
        keys[j++] = 3;
      } else if (key.equalsIgnoreCase(StringTable.get(17954))) {
        keys[j++] = 4;
      } else if (key.equalsIgnoreCase(StringTable.get(17965))) {
        keys[j++] = 5;
      } else if (key.equalsIgnoreCase(StringTable.get(17974))) {
        keys[j++] = 6;
      } else if (key.equalsIgnoreCase(StringTable.get(18091))) {
        keys[j++] = 7;
      } else if (key.equalsIgnoreCase(StringTable.get(17774))) {
        keys[j++] = 8;
      } else if (key.equalsIgnoreCase(StringTable.get(17784))) {
        keys[j++] = 9;
      } else {
        Log.getInstance().log(StringTable.get(18115) + key);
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
  public final void writeFields(int[] ordinals,
                                char separator,
                                boolean includeNames,
                                OutputStream out)
      throws IOException
  {

    if (ordinals == null || ordinals.length == 0 || out == null) {
      return;
    }

    for (int j = 0; j < ordinals.length; j++) {

      switch (ordinals[j]) {

        case 0:
          // Ordinals 1 and 2 write the cache name and the text form of the same id; ordinals 3 to
          // 7 write counters 0 to 4.
          writeNumber(getIndex(), out);
          break;

        case 1:
          writeIpAddress(firstAddress, out);
          break;

        case 2:
          writeHostName(firstAddress, out);
          break;

        case 3:
          writeNumber(getValue(0), out);
          if (includeNames) {
            writeSessionStat(0, out);
          }
          break;

        case 4:
          writeNumber(getValue(1), out);
          if (includeNames) {
            writeSessionStat(1, out);
          }
          break;

        case 5:
          writeNumber(getValue(2), out);
          if (includeNames) {
            writeSessionStat(2, out);
          }
          break;

        case 6:
          writeNumber(getValue(3), out);
          if (includeNames) {
            writeSessionStat(3, out);
          }
          break;

        case 7:
          writeNumber(getValue(4), out);
          if (includeNames) {
            writeSessionStat(4, out);
          }
          break;

        case 8:
          writeNumber(getFirstTime(), out);
          break;

        case 9:
          writeNumber(getLastTime(), out);
          break;

        // An unknown ordinal writes nothing but still gets its separator, so the positions of
        // later columns stay fixed.
        default:
          break;

      }

      // Example: ordinals {0, 3} write the id, the separator and counter 0, with no trailing
      // separator.
      if (j < ordinals.length - 1) {
        out.write(separator);
      }

    }

  }

}
