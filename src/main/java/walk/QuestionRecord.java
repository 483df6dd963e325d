/*
 * An ARP request layer: the sender's and the target's IPv4 addresses.
 */
package walk;

public class QuestionRecord extends OidCursor {

  public QuestionRecord(byte[] senderAddr, byte[] targetAddr, int length) {
    super(new int[] {1, 0x806}, senderAddr, targetAddr, length, 0, null);
  }
}
