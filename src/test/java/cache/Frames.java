package cache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.bridalix.probe.server.CommandOptions;
import com.bridalix.probe.server.ProbeConfig;
import com.bridalix.probe.server.ProbeServer;

import walk.Frame;
import walk.OidCursor;
import walk.QuestionRecord;

/**
 * Frames built as the capture hands them over, and the ProtocolSet joined as the start joins it.
 */
public final class Frames {

  public static final byte[] MAC_A = {2, 0, 0, 0, 0, 1};
  public static final byte[] MAC_B = {2, 0, 0, 0, 0, 2};
  public static final byte[] BROADCAST = {-1, -1, -1, -1, -1, -1};
  public static final byte[] IP_A = {10, 0, 0, 1};
  public static final byte[] IP_B = {10, 0, 0, 2};
  public static final byte[] IP_ALL = {10, 0, 0, (byte) 255};

  private Frames() {
  }

  /** An IPv4 frame of the given length; its IP layer is 14 bytes less, its transport 20 less again. */
  public static Frame ip(byte[] srcMac, byte[] dstMac, byte[] src, byte[] dst, int protocol,
                         int srcPort, int dstPort, int length, int flags) {
    int ipLength = length - 14;
    OidCursor ports = new OidCursor(new int[] {1, 0x800, protocol, Math.min(srcPort, dstPort)}, src, dst,
                                    ipLength - 20, srcPort <= dstPort ? 1 : 2, null);
    OidCursor transport = new OidCursor(new int[] {1, 0x800, protocol}, src, dst, ipLength - 20, 0, ports);
    return new Frame(srcMac, dstMac, length, flags, false, new OidCursor(new int[] {1, 0x800}, src, dst, ipLength, 0, transport));
  }

  /** An ARP request: the sender asks for the target's hardware address. */
  public static Frame arp(byte[] srcMac, byte[] sender, byte[] target) {
    return new Frame(srcMac, BROADCAST, 42, 0, false, new QuestionRecord(sender, target, 28));
  }

  /** A to B on port 80 (100 bytes), B's answer (60), A's broadcast (300) and B's ARP request for A. */
  public static void sendTraffic(ProtocolSet set) {
    set.addFrame(ip(MAC_A, MAC_B, IP_A, IP_B, 6, 40000, 80, 100, 0x02));
    set.addFrame(ip(MAC_B, MAC_A, IP_B, IP_A, 6, 80, 40000, 60, 0x12));
    set.addFrame(ip(MAC_A, BROADCAST, IP_A, IP_ALL, 17, 68, 67, 300, 0));
    set.addFrame(arp(MAC_B, IP_B, IP_A));
  }

  /** Loads the settings in the folder and saves them with every protocol in the protocol list. */
  public static void listAllProtocols(Path folder) {
    ProbeConfig config = ProbeConfig.load(folder.resolve(ProbeServer.SETTINGS_FILE).toString());
    config.setDefault(StringTable.get(9734), String.join(StringTable.get(1777), ProtocolSet.protocolNames), null);
    config.save();
  }

  /** Lists every protocol in the folder's settings and builds the set. */
  public static ProtocolSet protocolSet(Path folder, String... options) {
    listAllProtocols(folder);
    ProtocolSet set = new ProtocolSet(folder.toString() + File.separator, new CommandOptions(options));
    set.flush();
    return set;
  }

  public static long key(byte[] address) {
    return AbstractIntervalCache.bytesToLong(address);
  }

  public static long oid(int... arcs) {
    return AbstractIntervalCache.intsToLong(arcs);
  }

  /** What the action wrote to the log. */
  public static String logged(Runnable action) {
    PrintStream out = System.out;
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    System.setOut(new PrintStream(bytes, true, StandardCharsets.UTF_8));
    try {
      action.run();
    } finally {
      System.setOut(out);
    }
    return bytes.toString(StandardCharsets.UTF_8);
  }
}
