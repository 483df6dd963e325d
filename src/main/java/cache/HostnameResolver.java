/*
 * Runs one reverse lookup in its own thread. The entry's network address is formatted as dotted
 * text and resolved through InetAddress, and the resulting host name is stored lowercase on the
 * entry, which also advances its sequence. Lookup failures are only logged and leave the entry
 * unnamed.
 */
package cache;

import java.net.InetAddress;
import java.net.UnknownHostException;

import com.bridalix.probe.util.Log;

/**
 * Resolves the host name of a cache entry by a DNS lookup.
 *
 */
public class HostnameResolver extends Thread {

  // Declare a reference back to the owning nameCache.
  private final NameCache nameCache;
  private CacheEntry entry;

  /**
   * Creates a new HostnameResolver object.
   *
   * @param nameCache Reference back to the cache.
   * @param entry CacheEntry to resolve.
   */
  public HostnameResolver(NameCache nameCache, CacheEntry entry) {
    this.nameCache = nameCache;
    this.entry = entry;
  }

  /**
   * Start the resolution thread.
   */
  public final void run() {
    if (entry == null) return;

    try {
      InetAddress inet = InetAddress.getByName(CacheEntry.addressToString(entry.getAddress()));
      if (inet == null) inet = InetAddress.getLocalHost();

      if (inet != null) {
        String hostName = inet.getHostName();
        // When no reverse name exists, getHostName returns the dotted text itself, which is then
        // stored as the name.
        if (hostName != null) entry.setHostName(hostName.toLowerCase());
      }
      // No host was found.
    } catch (UnknownHostException uex) {
      Log.getInstance().log(StringTable.get(7932) + uex.getMessage());
    } catch (Throwable t) {
      Log.getInstance().log(StringTable.get(7956) + t.getMessage());
    }
  }
}
