/*
 * Normalizes a value taken from a request.
 */
package support;

public final class Normalizer {

  private Normalizer() {
  }

  /**
   * Returns the value without surrounding blanks.
   */
  public static String normalize(String value) {
    return value.trim();
  }
}
