/*
 * Stand-in for the project's hidden string table. The real strings are hidden from a reader, so
 * no text for any id is kept here: each id stands for itself as one character of its own, which
 * keeps every id apart from every other and is left alone by case folding.
 */
package cache;

public final class StringTable {

  private StringTable() {
  }

  /**
   * Returns the one character that stands for the given id.
   */
  public static String get(int id) {
    return String.valueOf((char) (0x4E00 + id));
  }
}
