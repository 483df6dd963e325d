/*
 * The start of the probe's server: reads the command line, loads the settings from the data
 * folder, builds the caches, the capture, the relay and the status handler, and serves HTTP,
 * handing each request's query string to the handler.
 */
package com.bridalix.probe.server;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;

import com.sun.net.httpserver.HttpServer;

import app.status.StatusHandler;
import cache.ProtocolSet;

public final class ProbeServer {

  /** Name of the settings file in the data folder. */
  public static final String SETTINGS_FILE = "probe.cfg";

  private ProbeServer() {
  }

  public static void main(String[] args) throws IOException {
    if (args.length < 2) {
      System.err.println("usage: DATA_FOLDER PORT [-resolve] [-history] [-record] [PROTOCOL ...]");
      System.exit(2);
    }
    String dataFolder = args[0].endsWith(File.separator) ? args[0] : args[0] + File.separator;
    StatusHandler handler = build(dataFolder, new CommandOptions(Arrays.copyOfRange(args, 2, args.length)));
    HttpServer server = serve(handler, Integer.parseInt(args[1]));
    System.out.println("serving on port " + server.getAddress().getPort());
  }

  /**
   * Loads the settings, builds the ProtocolSet into the context, and creates the capture, the relay
   * and the status handler.
   */
  public static StatusHandler build(String dataFolder, CommandOptions options) {
    ProbeConfig.load(dataFolder + SETTINGS_FILE);
    ServerContext context = ServerContext.getInstance();
    context.settings = new ProtocolSet(dataFolder, options);
    context.settings.flush();
    context.probe = new NativeProbe();
    return new StatusHandler(context.probe, ProbeRunner.getInstance());
  }

  /**
   * Serves HTTP on the port: the raw query string goes to the handler, which writes the body.
   */
  public static HttpServer serve(StatusHandler handler, int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
    server.createContext("/", exchange -> {
      exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
      exchange.sendResponseHeaders(200, 0);
      handler.handleRequest(exchange.getRequestURI().getRawQuery(), exchange.getResponseBody());
      exchange.close();
    });
    server.start();
    return server;
  }
}
