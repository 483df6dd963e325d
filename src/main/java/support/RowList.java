/*
 * Rows kept in a list, in the order they were added.
 */
package support;

import java.util.ArrayList;

import view.Rows;

public class RowList extends ArrayList<String[]> implements Rows {

  public void addRow(String[] row) {
    add(row);
  }
}
