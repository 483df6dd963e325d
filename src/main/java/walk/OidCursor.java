/*
 * One protocol layer of a captured frame, as the capture hands it over: its protocol arcs, its
 * source and destination addresses, its length in bytes and a small class code, chained to the
 * layer after it.
 */
package walk;

public class OidCursor {

  private final int[] oid;
  private final byte[] srcAddr;
  private final byte[] dstAddr;
  private final int length;
  private final int type;
  private final OidCursor next;

  /**
   * @param oid protocol arcs, e.g. {1, 0x800, 6} for TCP over IPv4.
   * @param srcAddr source address: 6 bytes on the link layer, 4 on IPv4 layers, or null.
   * @param dstAddr destination address, as srcAddr.
   * @param length bytes at this layer.
   * @param type class code of this layer.
   * @param next the layer after this one, or null.
   */
  public OidCursor(int[] oid, byte[] srcAddr, byte[] dstAddr, int length, int type, OidCursor next) {
    this.oid = oid;
    this.srcAddr = srcAddr;
    this.dstAddr = dstAddr;
    this.length = length;
    this.type = type;
    this.next = next;
  }

  public final int[] getOid() {
    return oid;
  }

  public final byte[] getSrcAddr() {
    return srcAddr;
  }

  public final byte[] getDstAddr() {
    return dstAddr;
  }

  public final int getLength() {
    return length;
  }

  public final int getType() {
    return type;
  }

  public final OidCursor next() {
    return next;
  }

  /**
   * The time now, in milliseconds.
   */
  public static long now() {
    return System.currentTimeMillis();
  }
}
