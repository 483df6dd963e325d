/*
 * Writes a view. Template and field names are hidden strings, so there are no template files:
 * the template name goes on the first line, then each field as name=value, in the order the fields
 * were put; a table field takes one name= line per row, its cells separated by tabs. UTF-8.
 */
package app.status;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import view.Fields;
import view.Rows;

public final class ResponseWriter {

  private ResponseWriter() {
  }

  public static void write(String template, Fields fields, OutputStream os) throws IOException {
    StringBuilder text = new StringBuilder(template).append('\n');
    for (Map.Entry<String, Object> field : fields.entrySet()) {
      if (field.getValue() instanceof Rows) {
        for (String[] row : (Rows) field.getValue())
          text.append(field.getKey()).append('=').append(String.join("\t", row)).append('\n');
      } else {
        Object value = field.getValue();
        text.append(field.getKey()).append('=').append(value != null ? value : "").append('\n');
      }
    }
    os.write(text.toString().getBytes(StandardCharsets.UTF_8));
  }
}
