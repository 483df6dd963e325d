/*
 * Tests ProtocolSet end to end. Each test builds a set from a fresh folder through
 * Frames.protocolSet, feeds it frames made by Frames, and reads the results back through find,
 * select, writeFields and the name cache. Caches are picked by their position in
 * ProtocolSet.protocolNames, so the expected values depend on that order. Counters are compared by
 * position through getValue. System.out and the ProbeRunner flush request are process-wide, so
 * every change to them is undone in a finally block.
 */
package cache;

import static cache.Frames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bridalix.probe.server.ProbeRunner;

class ProtocolSetTest {

  /**
   * JUnit gives each test its own empty folder, so the settings and name files written by one test
   * never reach another.
   */
  @TempDir
  Path folder;

  private static String s(int id) {
    return StringTable.get(id);
  }

  /**
   * The index picks the protocol name at that position in protocolNames, and handlerFor returns
   * the cache registered under it.
   */
  private static AbstractIntervalCache cache(ProtocolSet set, int i) {
    return set.handlerFor(ProtocolSet.protocolNames[i]);
  }

  /**
   * Reads only the first width counters; width must match the number the assertion compares, e.g.
   * 8 for cache 0 and 2 for the pair caches.
   */
  private static long[] values(CacheEntry2 e, int width) {
    long[] v = new long[width];
    for (int i = 0; i < width; i++) v[i] = e.getValue(i);
    return v;
  }

  /** Parses the named columns and writes them with ';' between them. */
  private static String write(CacheEntry2 e, boolean history, int... columns) {
    StringBuilder names = new StringBuilder();
    // Puts the separator s(1777) between names but not before the first, the same separator Frames
    // uses to join the protocol list.
    for (int c : columns) names.append(names.length() > 0 ? s(1777) : "").append(s(c));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try {
      // With history true each column is followed by its stored samples, as the "500 -1 -1 -1 100"
      // check in the history test shows.
      e.writeFields(e.parseFields(names.toString()), ';', history, out);
    } catch (IOException x) {
      throw new UncheckedIOException(x);
    }
    return out.toString(StandardCharsets.UTF_8);
  }

  @Test
  void framesReachEveryCacheAndTheNameCache() {
    ProtocolSet set = protocolSet(folder);
    sendTraffic(set);

    long a = key(MAC_A), b = key(MAC_B), all = key(BROADCAST);
    // MAC_A received one frame of 60 and sent two totalling 100+300 = 400, one of them the
    // 300-byte broadcast (indexes 4 and 5); the broadcast address received 300+42 = 342 from two
    // frames.
    assertArrayEquals(new long[] {1, 2, 60, 400, 1, 300, 0, 0}, values(cache(set, 0).find(a, 0, 0), 8));
    assertArrayEquals(new long[] {2, 0, 342, 0, 0, 0, 0, 0}, values(cache(set, 0).find(all, 0, 0), 8));
    assertArrayEquals(new long[] {1, 100}, values(cache(set, 1).find(a, b, 0), 2));
    assertArrayEquals(new long[] {1, 42}, values(cache(set, 1).find(b, all, 0), 2));
    // Host records count whole frames: IP_A received B's 60-byte reply and B's 42-byte ARP
    // request, 60+42 = 102, and sent 100+300 = 400.
    assertArrayEquals(new long[] {2, 2, 102, 400, 1}, values(cache(set, 2).find(key(IP_A), 0, 0), 5));
    assertArrayEquals(new long[] {1, 0, 300, 0, 0}, values(cache(set, 2).find(key(IP_ALL), 0, 0), 5));
    assertArrayEquals(new long[] {2, 102}, values(cache(set, 3).find(key(IP_B), key(IP_A), 0), 2));
    assertArrayEquals(new long[] {1, 2, 60, 400}, values(cache(set, 4).find(key(IP_A), 0, oid(1, 0x800)), 4));
    assertArrayEquals(new long[] {1, 1, 60, 100}, values(cache(set, 4).find(key(IP_A), 0, oid(1, 0x800, 6, 80)), 4));
    // Cache 5 counts the port layer's length, 100−14−20 = 66, while the ARP pair gets the ARP
    // record's 28.
    assertArrayEquals(new long[] {1, 66}, values(cache(set, 5).find(key(IP_A), key(IP_B), oid(1, 0x800, 6, 80)), 2));
    assertArrayEquals(new long[] {1, 28}, values(cache(set, 5).find(key(IP_B), key(IP_A), oid(1, 0x806)), 2));
    // At oid(1) all four whole frames add up to 100+60+300+42 = 502; at the TCP node the transport
    // lengths add up to 66+26 = 92.
    assertArrayEquals(new long[] {4, 502}, values(cache(set, 6).find(0, 0, oid(1)), 2));
    assertArrayEquals(new long[] {2, 92}, values(cache(set, 6).find(0, 0, oid(1, 0x800, 6)), 2));

    // B's ARP request links its hardware address to its network address.
    assertEquals((int) key(IP_B), set.getNameCache().findEntry(b).getAddress());
    // A sent no ARP request, so its hardware address has no link.
    assertNull(set.getNameCache().findEntry(a));

    // Addresses from 128.0.0.0 up are linked too.
    byte[] lanMac = {2, 0, 0, 0, 0, 9}, lanIp = {(byte) 192, (byte) 168, 1, 5};
    // The first octet 192 is above 127, so its byte is negative in Java.
    set.addFrame(arp(lanMac, lanIp, IP_A));
    assertEquals((int) key(lanIp), set.getNameCache().findEntry(key(lanMac)).getAddress());
  }

  @Test
  void aCommitWithoutRecordingStartsNewRecordsFromZero() {
    ProtocolSet set = protocolSet(folder);
    set.addFrame(ip(MAC_A, MAC_B, IP_A, IP_B, 6, 40000, 80, 100, 0));
    set.commit();
    set.addFrame(ip(MAC_B, MAC_A, IP_B, IP_A, 6, 80, 40000, 60, 0));
    // The pair B→A first appears after the commit, so its record holds only that one 60-byte
    // frame.
    assertArrayEquals(new long[] {1, 60}, values(cache(set, 1).find(key(MAC_B), key(MAC_A), 0), 2));
  }

  @Test
  void ignoredFramesAndDisabledProtocolsAreNotCounted() {
    ProtocolSet set = protocolSet(folder);
    set.setEnabled(ProtocolSet.protocolNames[2], false);
    set.addFrame(ip(MAC_A, MAC_B, IP_A, IP_B, 6, 40000, 80, 100, 0));
    // The fifth argument true marks the frame as ignored.
    set.addFrame(new walk.Frame(MAC_B, MAC_A, 100, 0, true, new walk.QuestionRecord(IP_B, IP_A, 28)));

    assertNull(cache(set, 2).find(key(IP_A), 0, 0));
    // Only the first frame reached the pair cache, so it has a single entry.
    assertEquals(1, cache(set, 3).size());
    assertEquals(1, cache(set, 0).find(key(MAC_A), 0, 0).getValue(1));
    // The name cache still learns from the ignored frame.
    assertNotNull(set.getNameCache().findEntry(key(MAC_B)));
    assertThrows(IllegalArgumentException.class, () -> set.setEnabled(s(1), true));

    // Without options every protocol stays disabled.
    ProtocolSet none = new ProtocolSet(folder.toString() + java.io.File.separator, null);
    assertFalse(none.isEnabled(ProtocolSet.protocolNames[0]));
  }

  @Test
  void selectReturnsWhatChangedSinceTheClock() {
    ProtocolSet set = protocolSet(folder);
    sendTraffic(set);
    long[] clock = {0};
    // Since sendTraffic, cache 1 holds four pairs: A→B, B→A, A→broadcast and B→broadcast. select
    // moves clock[0] forward, so each later call returns only what changed after it.
    assertEquals(4, cache(set, 1).select(clock, null).length);

    set.addFrame(ip(MAC_A, MAC_B, IP_A, IP_B, 6, 40000, 80, 100, 0));
    CacheEntry2[] changed = cache(set, 1).select(clock, null);
    assertEquals(1, changed.length);
    assertSame(cache(set, 1).find(key(MAC_A), key(MAC_B), 0), changed[0]);
    // Nothing changed after the previous call, so nothing is returned.
    assertEquals(0, cache(set, 1).select(clock, null).length);

    // A new name for a host makes its records change.
    set.getNameCache().getEntry(key(IP_ALL)).setHostName("all");
    changed = cache(set, 2).select(clock, null);
    assertEquals(1, changed.length);
    assertSame(cache(set, 2).find(key(IP_ALL), 0, 0), changed[0]);
  }

  @Test
  void topFilterRanksByANamedColumn() {
    ProtocolSet set = protocolSet(folder);
    sendTraffic(set);
    AbstractIntervalCache hosts = cache(set, 2);

    // The ranked column is the one that writes IP_A's 400 sent bytes. IP_A (400) comes before IP_B
    // (60), and the limit 2 drops IP_ALL (0).
    CacheEntry2[] top = hosts.select(null, s(9526) + "--2" + s(5052) + s(17974));
    assertEquals(2, top.length);
    assertSame(hosts.find(key(IP_A), 0, 0), top[0]);
    assertSame(hosts.find(key(IP_B), 0, 0), top[1]);

    // A limit that is no number, or an unknown column, leaves every entry unranked.
    String log = logged(() -> assertEquals(3, hosts.select(null, s(9526) + "--x" + s(5052) + s(17974)).length));
    assertTrue(log.contains(s(9545)));
    log = logged(() -> assertEquals(3, hosts.select(null, s(9526) + "--2" + s(5052) + "none").length));
    assertTrue(log.contains(s(9570)));
  }

  @Test
  void everyRecordKindWritesTheChosenColumns() {
    ProtocolSet set = protocolSet(folder);
    sendTraffic(set);

    // MAC_B is written with the network address its ARP request linked, and with 2 for its two
    // frames: the 60-byte reply and the ARP request.
    assertEquals("2:0:0:0:0:2;10.0.0.2;2", write(cache(set, 0).find(key(MAC_B), 0, 0), false, 17984, 18344, 17954));
    assertEquals("2:0:0:0:0:1;2:0:0:0:0:2;1;100", write(cache(set, 1).find(key(MAC_A), key(MAC_B), 0), false, 17852, 17863, 17709, 17717));
    assertEquals("10.0.0.1;2;1", write(cache(set, 2).find(key(IP_A), 0, 0), false, 17984, 17944, 18091));
    assertEquals("10.0.0.2;10.0.0.1;2", write(cache(set, 3).find(key(IP_B), key(IP_A), 0), false, 17852, 17863, 17709));
    assertEquals("10.0.0.1;2;400", write(cache(set, 4).find(key(IP_A), 0, oid(1, 0x800)), false, 17984, 17954, 17974));
    assertEquals("10.0.0.1;10.0.0.2;1;66", write(cache(set, 5).find(key(IP_A), key(IP_B), oid(1, 0x800, 6, 80)), false, 17852, 17863, 17709, 17717));
    assertEquals("4;502", write(cache(set, 6).find(0, 0, oid(1)), false, 17709, 17717));

    // An unknown column is logged and adds no column.
    assertEquals("2", write(cache(set, 0).find(key(MAC_B), 0, 0), false, 1, 17954));
    assertEquals("1", write(cache(set, 1).find(key(MAC_A), key(MAC_B), 0), false, 1, 17709));
    assertEquals("4", write(cache(set, 6).find(0, 0, oid(1)), false, 1, 17709));
    CacheEntry2 host = cache(set, 2).find(key(IP_A), 0, 0);
    // The message names the unknown column right after the text s(18115).
    String log = logged(() -> host.parseFields(s(17944) + s(1777) + "bogus"));
    assertTrue(log.contains(s(18115) + "bogus"));
  }

  @Test
  void historyIsConfiguredRotatedResetAndCommitted() throws Exception {
    ProtocolSet set = protocolSet(folder);
    sendTraffic(set);
    AbstractIntervalCache hosts = cache(set, 2);
    CacheEntry2 a = hosts.find(key(IP_A), 0, 0);

    // One hour in 15-minute intervals gives 4 samples; the later configure(2, 15) gives 8.
    assertEquals(4, hosts.configure(1, 15));
    assertEquals(1, hosts.getRate());
    // Configuring keeps the running totals.
    assertArrayEquals(new long[] {2, 2, 102, 400, 1}, values(a, 5));

    set.addFrame(ip(MAC_A, MAC_B, IP_A, IP_B, 6, 40000, 80, 100, 0));
    hosts.rotate();
    // The newest sample (position 3) holds the 100 bytes sent since configure; position 2 was
    // never filled and reads −1.
    assertEquals(100, hosts.getSampleAt(a.slot, 3, 3));
    assertEquals(-1, hosts.getSampleAt(a.slot, 3, 2));
    // The running total is 400+100 = 500, followed by the four samples, oldest first.
    assertEquals("500 -1 -1 -1 100", write(a, true, 17974));

    // The timer rotates once each period.
    ExpiryTimer timer = new ExpiryTimer(hosts, 10);
    timer.start();
    Thread.sleep(100);
    timer.interrupt();
    assertEquals(0, hosts.getSampleAt(a.slot, 3, 3));

    // A rotation changes every entry for a select with the clock from before it.
    long[] clock = {0};
    hosts.select(clock, null);
    hosts.rotate();
    // The rotation marks all three host entries as changed since the clock was taken.
    assertEquals(3, hosts.select(clock, null).length);

    // Negative hours change only the interval minutes.
    assertEquals(-1, hosts.configure(-1, 30));
    assertEquals(2, hosts.getRate());

    // A removed entry leaves the count, and a new entry in its slot starts from zero.
    hosts.remove(hosts.find(key(IP_B), 0, 0));
    assertEquals(2, hosts.size());
    set.addFrame(ip(MAC_B, MAC_A, IP_B, IP_A, 6, 80, 40000, 60, 0));
    // The new IP_B entry counts only its one 60-byte frame sent, nothing carried over from the
    // removed entry.
    assertArrayEquals(new long[] {0, 1, 0, 60, 0}, values(hosts.find(key(IP_B), 0, 0), 5));

    // After a new layout a new entry takes no slot of the old one.
    hosts.remove(hosts.find(key(IP_B), 0, 0));
    assertEquals(8, hosts.configure(2, 15));
    long[] sent = values(a, 5);
    // A's existing counters must simply grow by the new frame: one more sent frame and 100 more
    // sent bytes.
    sent[1] += 1;
    sent[3] += 100;
    set.addFrame(ip(MAC_A, MAC_B, IP_A, IP_B, 6, 40000, 80, 100, 0));
    assertArrayEquals(sent, values(a, 5));
    assertArrayEquals(new long[] {1, 0, 300, 0, 0}, values(hosts.find(key(IP_ALL), 0, 0), 5));
    // IP_B, removed again, comes back counting only the 100 bytes it received.
    assertArrayEquals(new long[] {1, 0, 100, 0, 0}, values(hosts.find(key(IP_B), 0, 0), 5));

    // Resetting in place needs a flushed relay, and keeps the entries used since, zeroed.
    assertThrows(IllegalArgumentException.class, () -> hosts.reset(false));
    ProbeRunner.getInstance().requestFlush(true);
    try {
      hosts.reset(false);
    } finally {
      ProbeRunner.getInstance().requestFlush(false);
    }
    assertSame(a, hosts.find(key(IP_A), 0, 0));
    // The entry object survives the reset with every counter at zero.
    assertArrayEquals(new long[5], values(a, 5));
    assertEquals(3, hosts.select(null, null).length);

    // A commit while recording recreates every cache.
    set.setRecording(true);
    set.commit();
    for (int i = 0; i < ProtocolSet.protocolNames.length; i++)
      assertEquals(0, cache(set, i).size());
  }

  @Test
  void namesComeFromAddressesTheVendorListAndTheProtocolTree() throws Exception {
    // The vendor file has a header line and tab-separated fields, with the name in the fourth. The
    // non-ASCII name checks that the file is read as UTF-8.
    Files.writeString(folder.resolve(s(18407)), s(1496) + " vendors\n0200AB\tx\ty\tAcme Corp\n0200AD\tx\ty\tZürich Netzwerk AG\n", StandardCharsets.UTF_8);
    Files.writeString(folder.resolve(s(15958)), "800 IPv4\n806 Adressauflösung\n", StandardCharsets.UTF_8);
    Files.writeString(folder.resolve(s(15988)), "6 tcp Transmission Control\nxx bad\n", StandardCharsets.UTF_8);
    Files.writeString(folder.resolve(s(16049)), "smtp 25/tcp\n", StandardCharsets.UTF_8);
    ProtocolSet set = protocolSet(folder);
    NameCache names = set.getNameCache();

    assertEquals(s(802), names.findEntry(key(BROADCAST)).getDisplayName());
    assertEquals(s(802), names.getName(key(BROADCAST)));
    CacheEntry group = names.findEntry(0x01005E000001L);
    assertEquals(s(18159), group.getDisplayName());
    assertEquals(0xE0000001, group.getAddress());
    assertEquals(s(812), names.getName(0x01005E000001L));
    assertEquals("Acme Corp", names.getName(0x0200AB000001L));
    // Prefix 0200AC is missing from the vendor file, so the fallback name is used.
    assertEquals(s(835), names.getName(0x0200AC000001L));
    assertEquals("Zürich Netzwerk AG", names.getName(0x0200AD000001L));

    OidNode tcp = set.oidTree.getNode(oid(1, 0x800, 6));
    assertEquals("tcp", tcp.getLabel());
    assertEquals("Transmission Control", tcp.getValue());
    assertEquals("IPv4", set.oidTree.getNode(oid(1, 0x800)).getLabel());
    assertEquals("Adressauflösung", set.oidTree.getNode(oid(1, 0x806)).getLabel());
    assertTrue(set.oidTree.getChildren(oid(1, 0x800)).get(6));
    // The services file's line for port 25 marks that port.
    assertTrue(set.oidTree.getMarked().get(25));

    set.addFrame(ip(MAC_A, MAC_B, IP_A, IP_B, 6, 40000, 80, 100, 0));
    CacheEntry2 record = cache(set, 4).find(key(IP_A), 0, oid(1, 0x800, 6));
    // The OID is written with decimal arcs: 0x800 appears as 2048.
    assertEquals("1.2048.6;Transmission Control", write(record, false, 17730, 17754));
  }

  @Test
  void resolutionLooksUpTheNamesOfNewHosts() throws Exception {
    // "-resolve" turns on background name lookup and expiry.
    ProtocolSet set = protocolSet(folder, "-resolve");
    NameCache names = set.getNameCache();
    assertTrue(names.isExpiryEnabled());
    try {
      CacheEntry local = names.getEntry(0x7F000001L);
      for (int i = 0; i < 100 && !local.hasHostName(); i++) Thread.sleep(50);
      assertEquals("localhost", local.getDisplayName());
    } finally {
      // Expiry is switched off again whatever the outcome of the lookup.
      names.setExpiry(false);
    }
  }
}
