/*
 * The probe's settings file: UTF-8 text with one "# comment" line above each key=value line.
 * The start loads it from the data folder, and every part reads it through getInstance.
 */
package com.bridalix.probe.server;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ProbeConfig {

  private static ProbeConfig instance = new ProbeConfig(null);

  private final String fileName;
  // Key to {value, comment}, in file order.
  private final Map<String, String[]> entries = new LinkedHashMap<String, String[]>();

  private ProbeConfig(String fileName) {
    this.fileName = fileName;
    if (fileName == null) return;
    try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(fileName), StandardCharsets.UTF_8))) {
      String comment = null;
      for (String line; (line = in.readLine()) != null;) {
        if (line.startsWith("#")) {
          comment = line.substring(1).trim();
        } else if (line.indexOf('=') > 0) {
          int eq = line.indexOf('=');
          entries.put(line.substring(0, eq), new String[] {line.substring(eq + 1), comment});
          comment = null;
        }
      }
    } catch (IOException e) {
      // A missing file starts empty and is written on the first save.
    }
  }

  /**
   * Reads the named settings file and makes it the one that getInstance returns.
   */
  public static synchronized ProbeConfig load(String fileName) {
    instance = new ProbeConfig(fileName);
    return instance;
  }

  public static synchronized ProbeConfig getInstance() {
    return instance;
  }

  public synchronized String get(String key) {
    String[] entry = entries.get(key);
    return entry != null ? entry[0] : null;
  }

  public synchronized int getInt(String key, int defaultValue) {
    String value = get(key);
    try {
      return value != null ? Integer.parseInt(value.trim()) : defaultValue;
    } catch (NumberFormatException e) {
      return defaultValue;
    }
  }

  /**
   * Adds the key with an empty value if it is missing, and sets its comment.
   */
  public synchronized void setDefault(String key, String comment) {
    setDefault(key, "", comment);
  }

  /**
   * Gives the key the value when it has none, and sets its comment.
   */
  public synchronized void setDefault(String key, String value, String comment) {
    String[] entry = entries.get(key);
    if (entry == null) {
      entries.put(key, new String[] {value, comment});
    } else {
      if (entry[0] == null || entry[0].length() == 0) entry[0] = value;
      if (comment != null) entry[1] = comment;
    }
  }

  /**
   * Sets the value of the key and saves the file; a null comment keeps the old one.
   */
  public synchronized void store(String key, String value, String comment) {
    String[] entry = entries.get(key);
    if (entry == null) entries.put(key, new String[] {value, comment});
    else {
      entry[0] = value;
      if (comment != null) entry[1] = comment;
    }
    save();
  }

  /**
   * Writes the settings file and tells whether that succeeded.
   */
  public synchronized boolean save() {
    if (fileName == null) return false;
    try (Writer out = new OutputStreamWriter(new FileOutputStream(fileName), StandardCharsets.UTF_8)) {
      for (Map.Entry<String, String[]> e : entries.entrySet()) {
        if (e.getValue()[1] != null) out.write("# " + e.getValue()[1] + "\n");
        out.write(e.getKey() + "=" + e.getValue()[0] + "\n");
      }
      return true;
    } catch (IOException e) {
      return false;
    }
  }
}
