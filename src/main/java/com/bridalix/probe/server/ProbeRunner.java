/*
 * The relay between the capture and the caches: a worker thread that takes each frame the
 * NativeProbe captured and hands it to ProtocolSet.addFrame. A flush request waits until no frame
 * is being added and holds the relay until it is let go, so the caches can be restructured.
 */
package com.bridalix.probe.server;

import walk.Frame;

public final class ProbeRunner implements Runnable {

  private static final ProbeRunner instance = new ProbeRunner();

  private volatile Thread worker;
  private boolean held;
  private boolean adding;

  private ProbeRunner() {
  }

  public static ProbeRunner getInstance() {
    return instance;
  }

  public synchronized void startWorker() {
    if (isRunning()) return;
    worker = new Thread(this);
    worker.setDaemon(true);
    worker.start();
  }

  public synchronized void stopWorker() {
    Thread t = worker;
    worker = null;
    if (t != null) t.interrupt();
  }

  public boolean isRunning() {
    Thread t = worker;
    return t != null && t.isAlive();
  }

  /**
   * With true, waits until no frame is being added and holds the relay; with false, lets it go.
   */
  public synchronized void requestFlush(boolean flush) {
    if (flush) {
      while (adding) {
        try {
          wait();
        } catch (InterruptedException e) {
          Thread.currentThread().interrupt();
          break;
        }
      }
      held = true;
    } else {
      held = false;
      notifyAll();
    }
  }

  public synchronized boolean isFlushed() {
    return held;
  }

  public void run() {
    Thread me = Thread.currentThread();
    try {
      while (worker == me) {
        NativeProbe probe = ServerContext.getInstance().probe;
        Frame frame = probe != null ? probe.nextFrame() : null;
        if (frame == null) {
          if (probe == null) Thread.sleep(200);
          continue;
        }
        synchronized (this) {
          while (held) wait();
          adding = true;
        }
        try {
          ServerContext.getInstance().settings.addFrame(frame);
        } finally {
          synchronized (this) {
            adding = false;
            notifyAll();
          }
        }
      }
    } catch (InterruptedException e) {
      // Stopped.
    }
  }
}
