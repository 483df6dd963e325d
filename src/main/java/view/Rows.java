/*
 * The rows of a table in a view, each an array of cells.
 */
package view;

public interface Rows extends Iterable<String[]> {

  void addRow(String[] row);
}
