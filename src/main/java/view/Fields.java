/*
 * The named values of a view, texts or tables, in the order they were put.
 */
package view;

import java.util.LinkedHashMap;

public class Fields extends LinkedHashMap<String, Object> {
}
