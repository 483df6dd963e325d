/*
 * A captured frame: its link layer, with hardware addresses and the frame's length on the wire,
 * heading the chain of protocol layers that follow it.
 */
package walk;

public class Frame extends OidCursor {

  private final int flags;
  private final boolean ignored;

  /**
   * The type is 2 for a broadcast destination, 1 for another group destination and 0 else.
   *
   * @param flags the TCP flags, or 0.
   * @param ignored true when fewer bytes were captured than the frame had.
   * @param next the layer after the link layer.
   */
  public Frame(byte[] srcMac, byte[] dstMac, int length, int flags, boolean ignored, OidCursor next) {
    super(new int[] {1}, srcMac, dstMac, length, typeOf(dstMac), next);
    this.flags = flags;
    this.ignored = ignored;
  }

  private static int typeOf(byte[] mac) {
    if (mac == null || mac.length == 0) return 0;
    int all = 0xFF;
    for (byte b : mac) all &= b;
    if (all == 0xFF) return 2;
    return (mac[0] & 1) != 0 ? 1 : 0;
  }

  /**
   * The layer after the link layer.
   */
  public final OidCursor getCursor() {
    return next();
  }

  public final int getFlags() {
    return flags;
  }

  public final boolean isIgnored() {
    return ignored;
  }
}
