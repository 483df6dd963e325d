/*
 * Resolves the host names of the entries that a NameCache queues while its expiry is on. It runs
 * while it is the cache's expiry thread, taking entries from the cache's LRU queue and handing each
 * one that has no name yet to a HostnameResolver.
 */
package cache;

public class ExpiryThread extends Thread {

  private final NameCache nameCache;

  public ExpiryThread(NameCache nameCache) {
    this.nameCache = nameCache;
    setDaemon(true);
  }

  public final void run() {
    try {
      while (NameCache.getExpiryThread(nameCache) == this && !isInterrupted()) {
        CacheEntry entry = (CacheEntry) NameCache.getLruCache(nameCache).remove();
        if (entry == null) {
          Thread.sleep(200);
        } else if (!entry.hasHostName()) {
          HostnameResolver resolver = new HostnameResolver(nameCache, entry);
          resolver.start();
          resolver.join();
        }
      }
    } catch (InterruptedException ie) {
      // Expiry was switched off.
    }
  }
}
