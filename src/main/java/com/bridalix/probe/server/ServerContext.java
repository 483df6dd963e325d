/*
 * What the parts of the server share: the ProtocolSet that counts the frames and the NativeProbe
 * that the relay reads them from.
 */
package com.bridalix.probe.server;

import cache.ProtocolSet;

public final class ServerContext {

  private static final ServerContext instance = new ServerContext();

  public ProtocolSet settings;
  public NativeProbe probe;

  private ServerContext() {
  }

  public static ServerContext getInstance() {
    return instance;
  }
}
