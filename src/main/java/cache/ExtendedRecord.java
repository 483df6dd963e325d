/*
 * Statistics record for one 48-bit hardware address, held in firstAddress. parseFields turns report
 * column names into indices, and writeFields writes them. The network address, host and prefix
 * name columns come from the shared name cache, while counts and times come from the inherited
 * statistics. getSequence also follows the linked name entry, so a renamed or relinked host counts
 * as recently changed.
 */
package cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import com.bridalix.probe.util.Log;

/**
 * Statistics record for a host known by its ethernet (mac) address.
 */
public class ExtendedRecord extends CacheEntry2 {

  // Names of the statistic columns.
  private final static String[] TYPE_NAMES
    = new String[] { StringTable.get(17944), StringTable.get(17954), StringTable.get(17965), StringTable.get(17974),
                     StringTable.get(18278), StringTable.get(18295), StringTable.get(18311), StringTable.get(18328)};

  /**
   * Creates a new ExtendedRecord object.
   *
   * @param id Ethernet address of the host this entry represents.
   */
  public ExtendedRecord(long id) {
    this.firstAddress = id;
  }

  /**
   * Returns the network address mapped to the ethernet address of the device, or 0.
   */
  public final int getType() {
    // findEntry returns fresh entries for group addresses, so broadcast gives -1, 01:00:5E
    // addresses give a 224.x.x.x value, and unlinked hosts give 0.
    CacheEntry entry = nameCache.findEntry(firstAddress);
    return (entry != null) ? entry.getAddress() : 0;
  }

  public final String getTypeName() {
    return nameCache.getName(firstAddress);
  }

  /**
   * Takes the later of the record's own stamp and the linked name entry's sequence, which both
   * come from the same clock.
   */
  public final long getSequence() {
    long expiry = super.getSequence();

    CacheEntry entry = nameCache.findEntry(firstAddress);
    if (entry != null) expiry = Math.max(expiry, entry.getSequence());

    return expiry;
  }

  /**
   * The eight names are the same table keys that parseFields maps to columns 7 to 14, so position n
   * here is stat n.
   */
  public final String[] getNames() {
    return TYPE_NAMES;
  }

  public final String toString() {
    return CacheEntry.macToString(firstAddress) + StringTable.get(715) + getTypeName();
  }

/**
 * Parses a column list into an array of column indices.
 *
 * @param columns String containing the columns used to display information about the host.
 */
  public final int[] parseFields(String columns) {
    // Each known name, compared ignoring case, becomes one column index, and unknown names are
    // logged and skipped; the array is cut to the names that matched.
    int i = 0;
    StringTokenizer tokenizer = new StringTokenizer(columns, StringTable.get(1777));
    int[] newTypeNames = new int[tokenizer.countTokens()];

    while(tokenizer.hasMoreTokens()) {
      String next = tokenizer.nextToken();
      if (next.equalsIgnoreCase(StringTable.get(17724)))
        newTypeNames[i++] = 0;

      else if (next.equalsIgnoreCase(StringTable.get(17984)))
        newTypeNames[i++] = 1;

      else if (next.equalsIgnoreCase(StringTable.get(18344)))
        newTypeNames[i++] = 2;

      else if (next.equalsIgnoreCase(StringTable.get(843)))
        newTypeNames[i++] = 3;

      else if (next.equalsIgnoreCase(StringTable.get(18354)))
        newTypeNames[i++] = 4;

      else if (next.equalsIgnoreCase(StringTable.get(17774)))
        newTypeNames[i++] = 5;

      else if (next.equalsIgnoreCase(StringTable.get(17784)))
        newTypeNames[i++] = 6;

      else if (next.equalsIgnoreCase(StringTable.get(17944)))
        newTypeNames[i++] = 7;

      else if (next.equalsIgnoreCase(StringTable.get(17954)))
        newTypeNames[i++] = 8;

      else if (next.equalsIgnoreCase(StringTable.get(17965)))
        newTypeNames[i++] = 9;

      else if (next.equalsIgnoreCase(StringTable.get(17974)))
        newTypeNames[i++] = 10;

      else if (next.equalsIgnoreCase(StringTable.get(18278)))
        newTypeNames[i++] = 11;

      else if (next.equalsIgnoreCase(StringTable.get(18295)))
        newTypeNames[i++] = 12;

      else if (next.equalsIgnoreCase(StringTable.get(18311)))
        newTypeNames[i++] = 13;

      else if (next.equalsIgnoreCase(StringTable.get(18328)))
        newTypeNames[i++] = 14;

      else Log.getInstance().log(StringTable.get(18365) + next);
    }
    return java.util.Arrays.copyOf(newTypeNames, i);
  }

  /**
   * Writes the given columns, separated by delim.
   */
  public final void writeFields(int[] types, char delim, boolean perSession, OutputStream writer) throws IOException {
    // Handle bad input.
    if (types == null || types.length == 0 || writer == null) return;

    // A delimiter follows every column except the last; an index outside 0 to 14 writes nothing
    // but still gets its delimiter.
    for (int i = 0; i < types.length; i++) {
      // Column indices as returned by parseFields.
      switch(types[i]) {
        case 0:
          writeNumber(getIndex(), writer);
          break;

        case 1:
          writeMacAddress(firstAddress, writer);
          break;

        case 2:
          writeIpAddress(getType(), writer);
          break;

        case 3:
          // Prefers the resolved host name, then the dotted network address of the linked entry,
          // then a fixed text when the hardware address is not linked.
          CacheEntry entry = nameCache.findEntry(firstAddress);
          if (entry != null && entry.hasHostName())
            writeString(entry.getDisplayName(), writer);
          else if (entry != null)
            writeIpAddress(entry.getAddress(), writer);
          else
            writeString(StringTable.get(16249), writer);
          break;

        case 4:
          // Writes the name registered for the hardware prefix, or a fixed fallback, straight to
          // the stream.
          nameCache.writeName(firstAddress, writer);
          break;

        case 5:
          writeNumber(getFirstTime(), writer);
          break;

        case 6:
          writeNumber(getLastTime(), writer);
          break;

        // Columns 7 to 14 write stats 0 to 7; with perSession, each total is followed by what
        // writeSessionStat writes for the same stat.
        case 7:
          writeNumber(getValue(0), writer);
          if (perSession) writeSessionStat(0, writer);
          break;

        case 8:
          writeNumber(getValue(1), writer);
          if (perSession) writeSessionStat(1, writer);
          break;

        case 9:
          writeNumber(getValue(2), writer);
          if (perSession) writeSessionStat(2, writer);
          break;

        case 10:
          writeNumber(getValue(3), writer);
          if (perSession) writeSessionStat(3, writer);
          break;

        case 11:
          writeNumber(getValue(4), writer);
          if (perSession) writeSessionStat(4, writer);
          break;

        case 12:
          writeNumber(getValue(5), writer);
          if (perSession) writeSessionStat(5, writer);
          break;

        case 13:
          writeNumber(getValue(6), writer);
          if (perSession) writeSessionStat(6, writer);
          break;

        case 14:
          writeNumber(getValue(7), writer);
          if (perSession) writeSessionStat(7, writer);
          break;
      }
      if (i < types.length - 1) writer.write(delim);
    }
  }
}
