/*
 * A handler of the server's requests: it reads a request's query string and writes its answer.
 */
package app.status;

import java.io.OutputStream;

public abstract class CommandHandler {

  public abstract void handleRequest(String request, OutputStream os);

  public abstract boolean isEnabled();
}
