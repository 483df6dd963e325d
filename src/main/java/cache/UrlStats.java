/*
 * Holds counters and timestamps for a flow between two hosts that is tied to an object id in the
 * shared OidTree. Host names and the total come from the NameCache, and the object text comes from
 * the tree or a formatted id. parseFields maps field names to ordinals 0 to 11. writeFields writes
 * ids, host names and text, three sections produced by inherited methods, two counters and the
 * first and last seen times. The mode field chooses which host's text may be preceded by an
 * anchor.
 */
package cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import com.bridalix.probe.util.Log;

/**
 * <p>
 * UrlStats contains counters and timestamps for a flow between two hosts
 * that refers to an object in the OidTree.
 * </p>
 * <p>
 * UrlStats is a type of <a href="CacheEntry2.html">CacheEntry2</a> and relies on
 * <a href="NameCache.html">NameCache</a> for the entries of both hosts.
 * </p>
 *
 */

public class UrlStats extends CacheEntry2
{

  /**
   * Names of counters 0 and 1, which also map to ordinals 8 and 9.
   */
  private static final String[] labels = {
      StringTable.get(17709),
      StringTable.get(17717)
  };

  /**
   * Only the values 1 and 2 have an effect, and only together with the oid bit test in
   * writeFields.
   */
  private int mode;

  /**
   * Converted once using the platform default charset and written as raw bytes before a host name.
   */
  private static final byte[] anchorPrefix = StringTable.get(17839).getBytes();

  /**
   * Constructor
   *
   * @param firstId
   *          The name cache id of the first host
   * @param secondId
   *          The name cache id of the second host
   * @param oid
   *          The id of the object in the OidTree
   * @param mode
   *          Selects which host name gets the anchor prefix in writeFields
   *          (1 for the first host, 2 for the second).
   */

  public UrlStats(int firstId, int secondId, long oid, int mode)
  {
    this.firstAddress  = firstId;
    this.secondAddress = secondId;
    this.oid  = oid;
    this.mode     = mode;
  }

  /**
   * Returns the larger of the base stamp and the sequence numbers of both
   * hosts' entries in the name cache.
   */

  @Override
  public final long getSequence()
  {

    // Example: a base stamp of 3 with sequences 8 for the first host and 12 for the second gives
    // 12.
    long value = super.getSequence();
    CacheEntry entry;

    entry = nameCache.getEntry(firstAddress);

    if (entry != null) {
      value = Math.max(value, entry.getSequence());
    }

    entry = nameCache.getEntry(secondAddress);

    if (entry != null) {
      value = Math.max(value, entry.getSequence());
    }

    return value;

  }

  /**
   * Returns the names of defined logging fields for this record.
   */

  @Override
  public final String[] getNames()
  {
    return labels;
  }

  /**
   * Returns a string containing both host addresses and the object of this
   * record, taken from the OidTree or formatted from its id.
   */

  @Override
  public final String toString()
  {

    String str;
    OidNode on;

    str = CacheEntry.addressToString(firstAddress) + StringTable.get(919) + CacheEntry.addressToString(secondAddress);

    // A null node falls back to the formatted id, so toString still works for objects not loaded
    // into the tree.
    on = oidTree.getNode(oid);

    if (on != null) {
      return str + StringTable.get(226) + on.toString();
    } else {
      return str + StringTable.get(226) + OidNode.formatId(oid);
    }

  }

  /**
   * Returns the field ordinals contained in a delimited list of field labels.
   * Unknown labels are logged.
   */

  @Override
  public final int[] parseFields(String fields)
  {

    // Tokens are not trimmed, and unknown ones are logged and left out of the returned array.
    StringTokenizer st = new StringTokenizer(fields, StringTable.get(1777));
    int[] keys = new int[st.countTokens()];
    String key;
    int j = 0;

    while (st.hasMoreTokens()) {

      key = st.nextToken();

      if (key.equalsIgnoreCase(StringTable.get(17724))) {
        keys[j++] = 0;
      } else if (key.equalsIgnoreCase(StringTable.get(17852))) {
        keys[j++] = 1;
      } else if (key.equalsIgnoreCase(StringTable.get(17863))) {
        keys[j++] = 2;
      } else if (key.equalsIgnoreCase(StringTable.get(17874))) {
        keys[j++] = 3;
      } else if (key.equalsIgnoreCase(StringTable.get(17886))) {
        keys[j++] = 4;
      } else if (key.equalsIgnoreCase(StringTable.get(17730))) {
        // Ordinals 5 to 7 select the header, body and footer sections written by inherited
        // methods.
        keys[j++] = 5;
      } else if (key.equalsIgnoreCase(StringTable.get(17741))) {
        keys[j++] = 6;
      } else if (key.equalsIgnoreCase(StringTable.get(17754))) {
        keys[j++] = 7;
      } else if (key.equalsIgnoreCase(StringTable.get(17709))) {
        keys[j++] = 8;
      } else if (key.equalsIgnoreCase(StringTable.get(17717))) {
        keys[j++] = 9;
      } else if (key.equalsIgnoreCase(StringTable.get(17774))) {
        keys[j++] = 10;
      } else if (key.equalsIgnoreCase(StringTable.get(17784))) {
        keys[j++] = 11;
      } else {
        Log.getInstance().log(StringTable.get(17898) + key);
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
   *
   * For mode 1 or 2, when the object id has all bits of 0x1080000060050L set,
   * the text of the first or second host is preceded by the anchor prefix,
   * the host's name and '>'.
   */

  @Override
  public final void writeFields(int[] ordinals, char separator, boolean includeNames, OutputStream out)
      throws IOException
  {

    if (ordinals == null || ordinals.length == 0 || out == null) {
      return;
    }

    for (int j = 0; j < ordinals.length; j++) {

      switch (ordinals[j]) {

        case 0:
          writeNumber(getIndex(), out);
          break;

        case 1:
          writeIpAddress(firstAddress, out);
          break;

        case 2:
          writeIpAddress(secondAddress, out);
          break;

        case 3:
          // The test needs every bit of the mask to be set in oid, and other bits are ignored.
          // Example: with mode 1 and a matching oid, the output is the prefix, the first host's
          // name, '>', and then the first host's text.
          if (mode == 1 && (oid & 0x1080000060050L) == 290271070126160L) {
            out.write(anchorPrefix);
            writeIpAddress(firstAddress, out);
            out.write('>');
          }
          writeHostName(firstAddress, out);
          break;

        case 4:
          // Same test for the second host under mode 2, so the anchor precedes at most one host's
          // text per record.
          if (mode == 2 && (oid & 0x1080000060050L) == 290271070126160L) {
            out.write(anchorPrefix);
            writeIpAddress(secondAddress, out);
            out.write('>');
          }
          writeHostName(secondAddress, out);
          break;

        case 5:
          writeType(out);
          break;

        case 6:
          writeBranch(out);
          break;

        case 7:
          writeSuffix(out);
          break;

        case 8:
          writeNumber(getValue(0), out);
          if (includeNames) {
            writeSessionStat(0, out);
          }
          break;

        case 9:
          writeNumber(getValue(1), out);
          if (includeNames) {
            writeSessionStat(1, out);
          }
          break;

        case 10:
          writeNumber(getFirstTime(), out);
          break;

        case 11:
          writeNumber(getLastTime(), out);
          break;

        default:
          break;

      }

      // A separator follows every field except the last, including fields that wrote nothing.
      if (j < ordinals.length - 1) {
        out.write(separator);
      }

    }

  }

}
