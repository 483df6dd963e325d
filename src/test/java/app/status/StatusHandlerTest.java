/*
 * Drives the status handler the way the server does: each test builds a fresh server state in a
 * temporary data folder, sends query strings to handleRequest and parses the name=value lines that
 * come back. ProbeServer.build replaces the static ProbeConfig instance and the ServerContext's
 * ProtocolSet and NativeProbe, so each test starts on new shared state. Settings are checked by
 * reloading the file from disk, so only values that were saved pass.
 */
package app.status;

import static cache.Frames.*;
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.bridalix.probe.server.CommandOptions;
import com.bridalix.probe.server.NativeProbe;
import com.bridalix.probe.server.ProbeConfig;
import com.bridalix.probe.server.ProbeServer;
import com.bridalix.probe.server.ServerContext;
import com.sun.net.httpserver.HttpServer;

import cache.ProtocolSet;
import cache.StringTable;

class StatusHandlerTest {

  /**
   * A new empty folder per test, so the settings file is missing at first and ProbeConfig starts
   * empty.
   */
  @TempDir
  Path folder;

  private StatusHandler handler;

  private static String s(int id) {
    return StringTable.get(id);
  }

  @BeforeEach
  void start() {
    listAllProtocols(folder);
    // The trailing separator is needed because build appends the settings file name directly to
    // the folder.
    handler = ProbeServer.build(folder.toString() + File.separator, new CommandOptions(new String[0]));
  }

  @AfterEach
  void stop() {
    handler.stopProbes();
    // The schedule test shows that mode 8 leaves no next boundary.
    handler.setMode(8);
  }

  /** A query string from pairs of hidden ids, or of a hidden id and a literal value. */
  private static String query(Object... pairs) {
    StringBuilder q = new StringBuilder();
    // Pairs alternate key and value; an Integer value goes through s and a String is sent
    // literally. For example, query(7166, 7295, 7148, "s1") gives two pairs, the second with value
    // s1, both URL-encoded.
    for (int i = 0; i < pairs.length; i += 2) {
      Object value = pairs[i + 1];
      q.append(q.length() > 0 ? "&" : "").append(URLEncoder.encode(s((Integer) pairs[i]), StandardCharsets.UTF_8))
       .append('=').append(URLEncoder.encode(value instanceof Integer ? s((Integer) value) : (String) value, StandardCharsets.UTF_8));
    }
    return q.toString();
  }

  /** The answer's lines: the view's name under "", then each field's values in order. */
  private Map<String, List<String>> send(Object... pairs) {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    handler.handleRequest(query(pairs), out);
    Map<String, List<String>> answer = new LinkedHashMap<String, List<String>>();
    // Splitting on newlines matches ResponseWriter; a table field's rows repeat its name, so they
    // gather in one list in row order.
    String[] lines = out.toString(StandardCharsets.UTF_8).split("\n");
    answer.put("", List.of(lines[0]));
    for (int i = 1; i < lines.length; i++) {
      int eq = lines[i].indexOf('=');
      // Only the first '=' splits, so a value may itself contain '='.
      answer.computeIfAbsent(lines[i].substring(0, eq), k -> new ArrayList<String>()).add(lines[i].substring(eq + 1));
    }
    return answer;
  }

  private static String first(Map<String, List<String>> answer, int id) {
    // A missing field fails with a NullPointerException rather than an assertion.
    return answer.get(s(id)).get(0);
  }

  private String setting(int id) {
    // Reloading also makes this file the one getInstance returns.
    return ProbeConfig.load(folder.resolve(ProbeServer.SETTINGS_FILE).toString()).get(s(id));
  }

  @Test
  void theServerAnswersOverHttp() throws Exception {
    // Port 0 lets the system pick a free port, which is read back from the server's address.
    HttpServer server = ProbeServer.serve(handler, 0);
    try {
      URI uri = URI.create("http://localhost:" + server.getAddress().getPort() + "/?" + query(7166, 7295, 7148, "s1"));
      HttpResponse<String> response = HttpClient.newHttpClient().send(HttpRequest.newBuilder(uri).build(),
          HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
      // The body is exactly the view name line plus one field that echoes the literal s1.
      assertEquals(s(7639) + "\n" + s(5896) + "=s1\n", response.body());
    } finally {
      server.stop(0);
    }
    assertTrue(Files.exists(folder.resolve(ProbeServer.SETTINGS_FILE)));
  }

  @Test
  void statusListsScheduleStatesProtocolsAndAdapters() {
    // Added straight to the ProtocolSet, without the relay.
    ServerContext.getInstance().settings.addFrame(ip(MAC_A, MAC_B, IP_A, IP_B, 6, 40000, 80, 100, 0));
    Map<String, List<String>> status = send(7166, 7249);

    assertEquals(s(9206), status.get("").get(0));
    assertEquals("0", first(status, 8768));
    assertEquals(s(9329), first(status, 8781));
    assertEquals("0\t" + s(9329) + "\t" + s(9002), first(status, 9101));
    // Cells of a row are tab-separated; index 1 is the table's second row.
    assertEquals("1\t" + s(14980), status.get(s(9101)).get(1));
    assertEquals("0\t" + s(15037) + "\t" + s(9002), first(status, 9125));
    assertEquals("0\t" + s(9306) + "\t" + s(9002), first(status, 9150));
    assertEquals(s(8879), first(status, 8887));
    assertEquals(s(8879), first(status, 8962));
    assertEquals(s(8388), first(status, 8906));
    assertFalse(first(status, 8985).isEmpty());

    // The field name joins a fixed prefix with an upper-cased protocol name.
    String ip = s(9011) + ProtocolSet.protocolNames[2].toUpperCase();
    assertEquals(s(8879), status.get(ip + s(9014)).get(0));
    assertEquals(String.valueOf(2 * 5 * 8), status.get(ip + s(9045)).get(0));
    assertEquals("0", status.get(ip + s(9066)).get(0));
    assertEquals("0\t" + s(7799) + "\t" + s(9002), status.get(ip + s(9025)).get(0));
    // Index 6 is the table's seventh row.
    assertEquals("60\t" + s(15184) + "\t" + s(9002), status.get(ip + s(9037)).get(6));

    // One adapter row per native device; getOrDefault covers a system with none.
    assertEquals(NativeProbe.getNativeStat(), status.getOrDefault(s(9179), List.of()).size());
  }

  @Test
  void monitoringStartsOnceRelaysFramesAndStops() throws Exception {
    int lo = 0;
    // Device numbers are 1-based, so lo stays 0 when no device is named lo.
    for (int i = 0; i < NativeProbe.getNativeStat(); i++)
      if ("lo".equals(NativeProbe.readNativeString(i))) lo = i + 1;
    assertTrue(lo > 0);

    // Device 0 selects no device.
    Map<String, List<String>> answer = send(7166, 7271, 8051, "0");
    assertEquals(s(8130), answer.get("").get(0));
    assertEquals(s(8104), first(answer, 7835));

    answer = send(7166, 7271, 8051, String.valueOf(lo));
    assertEquals(s(8056), first(answer, 7803));
    assertTrue(handler.isActive());
    // The leading number of the row is replaced, so only the name and the last cell are compared.
    assertEquals("3\tlo\t" + s(9002), send(7166, 7249).get(s(9179)).get(lo - 1).replaceFirst("^\\d+", "3"));

    // Starting the same device a second time expects a different message.
    answer = send(7166, 7271, 8051, String.valueOf(lo));
    assertEquals(s(8144), first(answer, 7803));

    // Traffic on the device reaches the caches through the relay.
    cache.AbstractIntervalCache protocols = ServerContext.getInstance().settings.handlerFor(ProtocolSet.protocolNames[6]);
    // A loopback connection with one written byte makes traffic on lo; try-with-resources closes
    // both sockets.
    try (ServerSocket server = new ServerSocket(0); Socket client = new Socket("127.0.0.1", server.getLocalPort())) {
      client.getOutputStream().write(1);
    }
    // Polls up to 100 times at 50 ms, about 5 seconds, for the relay to add a frame.
    for (int i = 0; i < 100 && protocols.size() == 0; i++) Thread.sleep(50);
    // {1, 0x800, 6} is TCP over IPv4.
    assertNotNull(protocols.find(0, 0, oid(1, 0x800, 6)));

    answer = send(7166, 7277);
    assertEquals(s(7989), first(answer, 7803));
    assertFalse(handler.isActive());
    assertEquals(s(8388), first(send(7166, 7249), 8906));
  }

  @Test
  void settingsAreAppliedAndKept() {
    // Four settings go in one request, and each is then read back from the saved file.
    Map<String, List<String>> answer = send(7166, 7262, 8216, "3", 8263, "5", 8313, "2", 8375, 8388);
    assertEquals(s(8418), first(answer, 7803));
    assertEquals("3", setting(8220));
    assertEquals("5", setting(8268));
    assertEquals("2", setting(8322));
    assertEquals(s(8388), setting(8394));
    assertFalse(ServerContext.getInstance().settings.isRecording());

    // A day out of range is logged and ignored.
    String log = logged(() -> send(7166, 7262, 8216, "9"));
    // The rejected value appears after the log's message text.
    assertTrue(log.contains(s(8243) + "9"));
    assertEquals("3", setting(8220));
    Map<String, List<String>> status = send(7166, 7249);
    assertEquals("3", first(status, 8768));
    assertEquals("5", first(status, 8795));
    assertEquals("2", first(status, 8824));
  }

  @Test
  void recordingAndResolutionAreSwitchedAndKept() {
    ProtocolSet set = ServerContext.getInstance().settings;
    set.addFrame(ip(MAC_A, MAC_B, IP_A, IP_B, 6, 40000, 80, 100, 0));

    // The first switch runs after one frame was counted, so the find below shows the count
    // cleared.
    assertEquals(s(8521), first(send(7166, 7256, 8375, 8388), 7803));
    assertFalse(set.isRecording());
    assertEquals(s(8388), setting(8394));
    // Switching recording commits: the counts are gone.
    assertEquals(0, set.handlerFor(ProtocolSet.protocolNames[2]).find(key(IP_A), 0, 0).getValue(0));

    send(7166, 7256, 8375, 7670);
    assertTrue(set.isRecording());
    assertEquals(s(7670), setting(8394));
    assertEquals(s(8879), first(send(7166, 7249), 8940));

    Map<String, List<String>> answer = send(7166, 7282, 7762, 7670);
    assertEquals(s(7846) + s(7858), first(answer, 7835));
    assertTrue(set.getNameCache().isExpiryEnabled());
    assertEquals(s(7796), setting(7772));
    assertEquals(s(8879), first(send(7166, 7249), 8861));

    send(7166, 7282, 7762, 7799);
    assertFalse(set.getNameCache().isExpiryEnabled());
    assertEquals(s(7799), setting(7772));
  }

  @Test
  void nextBoundaryFollowsDayHourAndInterval() {
    handler.setMode(2);
    handler.setHour(5);
    // Mode 2 with hour 5 expects the next Monday at 05:00, within 604,800,000 ms.
    long next = handler.nextBoundary();
    Calendar at = Calendar.getInstance();
    at.setTimeInMillis(next);
    assertEquals(Calendar.MONDAY, at.get(Calendar.DAY_OF_WEEK));
    assertEquals(5, at.get(Calendar.HOUR_OF_DAY));
    assertEquals(0, at.get(Calendar.MINUTE));
    assertTrue(next > System.currentTimeMillis() && next <= System.currentTimeMillis() + 7 * 24 * 3600 * 1000L);

    handler.setMode(0);
    handler.setInterval(4);
    next = handler.nextBoundary();
    at.setTimeInMillis(next);
    // With interval 4 the boundaries fall on hours 1, 5, 9 and so on, at most 14,400,000 ms ahead.
    assertEquals(1, at.get(Calendar.HOUR_OF_DAY) % 4);
    assertTrue(next >= System.currentTimeMillis() && next <= System.currentTimeMillis() + 4 * 3600 * 1000L);

    // Hours run 0 to 23.
    assertThrows(IllegalArgumentException.class, () -> handler.setHour(24));
    handler.setMode(8);
    assertEquals(-1, handler.nextBoundary());
  }

  @Test
  void theWorkersCommitResetsTheCaches() {
    ProtocolSet set = ServerContext.getInstance().settings;
    sendTraffic(set);
    set.setRecording(true);
    // After recording is on, one commit leaves every protocol cache empty.
    handler.commitState();
    for (String name : ProtocolSet.protocolNames)
      assertEquals(0, set.handlerFor(name).size());
  }

  @Test
  void theSettingsFileKeepsCommentsAndValues() throws Exception {
    // A separate file keeps probe.cfg untouched, though load still replaces the shared instance.
    String file = folder.resolve("other.cfg").toString();
    ProbeConfig config = ProbeConfig.load(file);
    // a gets 1 with comment first; the next call keeps 1 because it is not empty, and its null
    // comment keeps first.
    config.setDefault("a", "1", "first");
    config.setDefault("a", "2", null);
    config.setDefault("b", "second");
    // Each store saves at once; c becomes 4 and keeps the comment third.
    config.store("c", "3", "third");
    config.store("c", "4", null);
    assertTrue(config.save());

    config = ProbeConfig.load(file);
    assertEquals("1", config.get("a"));
    // The empty value of b fails parseInt, so the default 7 comes back.
    assertEquals(7, config.getInt("b", 7));
    assertEquals(4, config.getInt("c", 0));
    assertNull(config.get("d"));
    assertTrue(config.save());
    // Keys keep insertion order, and each "# " comment line sits above its key.
    assertEquals("# first\na=1\n# second\nb=\n# third\nc=4\n", Files.readString(Path.of(file), StandardCharsets.UTF_8));
  }
}
