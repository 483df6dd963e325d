/*
 * Statistics record for one 32-bit network address (firstAddress) under a protocol node key (oid).
 * Column names are parsed into indices once, and each write maps those indices to addresses, host
 * names, protocol text, four inherited counters or times. Stamps also follow the name cache entry
 * for the address.
 */
package cache;

import java.io.IOException;
import java.io.OutputStream;
import java.util.StringTokenizer;

import com.bridalix.probe.util.Log;

/**
 * Statistics record for a host known by its network address, kept per protocol node.
 */
public class StandardRecord extends CacheEntry2 {

  // Names of the statistic columns.
  private final static String[] TYPE_NAMES
    = new String[] {StringTable.get(17944), StringTable.get(17954), StringTable.get(17965), StringTable.get(17974)};

  /**
   * Creates a new entry containing statistics for all packets sent from/to this node.
   *
   * @param address Address of the host this entry represents.
   * @param id Key of the protocol node.
   */
  public StandardRecord(int address, long id) {
    // The address is widened into the long firstAddress; oid holds the node key that toString uses
    // to find the node name.
    this.firstAddress = address;
    this.oid = id;
  }

  public final long getSequence() {
    long expiry = super.getSequence();

    // getEntry adds the address to the name cache when it is missing, so computing the expiry can
    // insert entries.
    CacheEntry entry = nameCache.getEntry(firstAddress);
    if (entry != null) expiry = Math.max(expiry, entry.getSequence());

    return expiry;
  }

  public final String[] getNames() {
    return TYPE_NAMES;
  }

  public final String toString() {

    String address = CacheEntry.addressToString(firstAddress);
    // When the node key is not in oidTree, the raw key is formatted instead.
    OidNode node = oidTree.getNode(oid);
    return (node != null) ? address + StringTable.get(226) + node.toString()
                          : address + StringTable.get(226) + OidNode.formatId(oid);
  }

  public final int[] parseFields(String columns) {
    // Twelve column names map to indices 0 to 11. Unknown names are logged and left out of the
    // returned array.
    int i = 0;
    StringTokenizer tokenizer = new StringTokenizer(columns, StringTable.get(1777));
    int[] newTypeNames = new int[tokenizer.countTokens()];

    while(tokenizer.hasMoreTokens()) {
      String next = tokenizer.nextToken();
      if (next.equalsIgnoreCase(StringTable.get(17724)))
        newTypeNames[i++] = 0;

      else if (next.equalsIgnoreCase(StringTable.get(17984)))
        newTypeNames[i++] = 1;

      else if (next.equalsIgnoreCase(StringTable.get(17992)))
        newTypeNames[i++] = 2;

      else if (next.equalsIgnoreCase(StringTable.get(17730)))
        newTypeNames[i++] = 3;

      else if (next.equalsIgnoreCase(StringTable.get(17741)))
        newTypeNames[i++] = 4;

      else if (next.equalsIgnoreCase(StringTable.get(17754)))
        newTypeNames[i++] = 5;

      else if (next.equalsIgnoreCase(StringTable.get(17944)))
        newTypeNames[i++] = 6;

      else if (next.equalsIgnoreCase(StringTable.get(17954)))
        newTypeNames[i++] = 7;

      else if (next.equalsIgnoreCase(StringTable.get(17965)))
        newTypeNames[i++] = 8;

      else if (next.equalsIgnoreCase(StringTable.get(17974)))
        newTypeNames[i++] = 9;

      else if (next.equalsIgnoreCase(StringTable.get(17774)))
        newTypeNames[i++] = 10;

      else if (next.equalsIgnoreCase(StringTable.get(17784)))
        newTypeNames[i++] = 11;

      else Log.getInstance().log(StringTable.get(18001) + next);
    }
    return java.util.Arrays.copyOf(newTypeNames, i);
  }

  /**
   * Writes the given columns, separated by delim.
   */
  public final void writeFields(int[] types, char delim, boolean perSession, OutputStream writer) throws IOException {
    // Handle bad input.
    if (types == null || types.length == 0 || writer == null) return;

    // Indices come from parseFields: 0 is the index, 1 and 2 the address and host name, 3 to 5
    // destination, source and protocol, 6 to 9 stats 0 to 3, and 10 and 11 the first and last
    // time. Unknown indices write nothing but still get a delimiter.
    for (int i = 0; i < types.length; i++) {
      // Column indices as returned by parseFields.
      switch(types[i]) {
        case 0:
          writeNumber(getIndex(), writer);
          break;

        case 1:
          // Here firstAddress is the network address, unlike ExtendedRecord, where it is a hardware
          // address.
          writeIpAddress(firstAddress, writer);
          break;

        case 2:
          writeHostName(firstAddress, writer);
          break;

        case 3:
          writeType(writer);
          break;

        case 4:
          writeBranch(writer);
          break;

        case 5:
          writeSuffix(writer);
          break;

        case 6:
          writeNumber(getValue(0), writer);
          // With perSession, the total is followed by what writeSessionStat writes for the same
          // stat index.
          if (perSession) writeSessionStat(0, writer);
          break;

        case 7:
          writeNumber(getValue(1), writer);
          if (perSession) writeSessionStat(1, writer);
          break;

        case 8:
          writeNumber(getValue(2), writer);
          if (perSession) writeSessionStat(2, writer);
          break;

        case 9:
          writeNumber(getValue(3), writer);
          if (perSession) writeSessionStat(3, writer);
          break;

        case 10:
          writeNumber(getFirstTime(), writer);
          break;

        case 11:
          writeNumber(getLastTime(), writer);
          break;
      }
      if (i < types.length - 1) writer.write(delim);
    }
  }
}
