/*
 * Stand-in for the probe's native capture module, which can't be had here. It hands on to pcap4j
 * and the system's libpcap: it lists this machine's capture devices, captures on one of them, and
 * decodes Ethernet, ARP, IPv4, TCP and UDP into walk frames for the relay to take.
 */
package com.bridalix.probe.server;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.pcap4j.core.NotOpenException;
import org.pcap4j.core.PcapHandle;
import org.pcap4j.core.PcapNativeException;
import org.pcap4j.core.PcapNetworkInterface;
import org.pcap4j.core.Pcaps;

import walk.Frame;
import walk.OidCursor;
import walk.QuestionRecord;

public class NativeProbe {

  private final BlockingQueue<Frame> frames = new ArrayBlockingQueue<Frame>(10000);
  private PcapHandle handle;
  private volatile Thread capture;
  private volatile int device;

  /** The number of capture devices. */
  public static int getNativeStat() {
    return devices().size();
  }

  /** The name of the i-th capture device, counted from 0, or null. */
  public static String readNativeString(int i) {
    List<PcapNetworkInterface> devices = devices();
    return i >= 0 && i < devices.size() ? devices.get(i).getName() : null;
  }

  private static List<PcapNetworkInterface> devices() {
    try {
      return Pcaps.findAllDevs();
    } catch (PcapNativeException e) {
      return Collections.emptyList();
    }
  }

  /** Captures on the first device; 0 on success, -1 on failure. */
  public int start() {
    return startThread(1);
  }

  /** Captures on the n-th device, counted from 1; 0 on success, -1 on failure. */
  public synchronized int startThread(int n) {
    stop();
    List<PcapNetworkInterface> devices = devices();
    if (n < 1 || n > devices.size()) return -1;
    PcapHandle h;
    try {
      h = devices.get(n - 1).openLive(65536, PcapNetworkInterface.PromiscuousMode.PROMISCUOUS, 100);
    } catch (PcapNativeException e) {
      return -1;
    }
    handle = h;
    device = n;
    capture = new Thread(() -> capture(h));
    capture.setDaemon(true);
    capture.start();
    return 0;
  }

  private void capture(PcapHandle h) {
    try {
      h.loop(-1, (byte[] raw) -> {
        Frame frame = decode(raw, h.getOriginalLength());
        if (frame != null) frames.offer(frame);
      });
    } catch (PcapNativeException | InterruptedException | NotOpenException e) {
      // Stopped.
    }
  }

  /** The device in use, counted from 1, or 0 when none. */
  public int getNativeCount() {
    return device;
  }

  public boolean getRunning() {
    Thread t = capture;
    return t != null && t.isAlive();
  }

  public synchronized void stop() {
    Thread t = capture;
    capture = null;
    device = 0;
    if (handle != null) {
      try {
        handle.breakLoop();
        t.join(1000);
      } catch (NotOpenException | InterruptedException e) {
        // Closed below.
      }
      handle.close();
      handle = null;
    }
    frames.clear();
  }

  /** The next captured frame, or null when none came within a moment. */
  public Frame nextFrame() throws InterruptedException {
    return frames.poll(200, TimeUnit.MILLISECONDS);
  }

  /**
   * Decodes an Ethernet frame into its chain of layers: the link layer, then {1, ethertype}, and
   * for IPv4 {1, 0x800, protocol} and, for TCP and UDP, {1, 0x800, protocol, lower port}.
   */
  static Frame decode(byte[] raw, int wireLength) {
    if (raw.length < 14) return null;
    int etherType = u16(raw, 12);
    int flags = 0;
    OidCursor layer;
    if (etherType == 0x806 && raw.length >= 42) {
      byte[] sender = copy(raw, 28, 4);
      byte[] target = copy(raw, 38, 4);
      int length = 8 + 2 * (raw[18] & 0xFF) + 2 * (raw[19] & 0xFF);
      layer = u16(raw, 20) == 1 ? new QuestionRecord(sender, target, length)
                                : new OidCursor(new int[] {1, 0x806}, sender, target, length, 0, null);
    } else if (etherType == 0x800 && raw.length >= 34) {
      int headerLength = (raw[14] & 0x0F) * 4;
      int total = u16(raw, 16);
      int protocol = raw[23] & 0xFF;
      byte[] src = copy(raw, 26, 4);
      byte[] dst = copy(raw, 30, 4);
      int t = 14 + headerLength;
      OidCursor ports = null;
      // Only a first fragment carries the transport header.
      if ((protocol == 6 || protocol == 17) && (u16(raw, 20) & 0x1FFF) == 0 && raw.length >= t + 4) {
        int srcPort = u16(raw, t);
        int dstPort = u16(raw, t + 2);
        if (protocol == 6 && raw.length > t + 13) flags = raw[t + 13] & 0xFF;
        ports = new OidCursor(new int[] {1, 0x800, protocol, Math.min(srcPort, dstPort)}, src, dst,
                              total - headerLength, srcPort <= dstPort ? 1 : 2, null);
      }
      OidCursor transport = new OidCursor(new int[] {1, 0x800, protocol}, src, dst, total - headerLength, 0, ports);
      layer = new OidCursor(new int[] {1, 0x800}, src, dst, total, 0, transport);
    } else {
      layer = new OidCursor(new int[] {1, etherType}, null, null, raw.length - 14, 0, null);
    }
    return new Frame(copy(raw, 6, 6), copy(raw, 0, 6), wireLength, flags, raw.length < wireLength, layer);
  }

  private static int u16(byte[] b, int at) {
    return ((b[at] & 0xFF) << 8) | (b[at + 1] & 0xFF);
  }

  private static byte[] copy(byte[] b, int at, int length) {
    return java.util.Arrays.copyOfRange(b, at, at + length);
  }
}
