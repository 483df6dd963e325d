/*
 * Rotates the history of one interval cache once each period, until it is interrupted.
 */
package cache;

public class ExpiryTimer extends Thread {

  private final AbstractIntervalCache cache;
  private final long periodMillis;

  public ExpiryTimer(AbstractIntervalCache cache, long periodMillis) {
    this.cache = cache;
    this.periodMillis = periodMillis;
    setDaemon(true);
  }

  public final void run() {
    try {
      while (!isInterrupted()) {
        Thread.sleep(periodMillis);
        cache.rotate();
      }
    } catch (InterruptedException ie) {
      // Replaced or stopped by the cache.
    }
  }
}
