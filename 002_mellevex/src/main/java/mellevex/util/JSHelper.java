package mellevex.util;

import java.util.Map;

/** Values written into the JavaScript of a page. */
public class JSHelper
{
  /** The map as a JSON object: strings quoted (safe inside a SCRIPT element), numbers and booleans as they are, null as null. */
  public static String toJSON(Map<String, ?> map)
  {
    StringBuilder sb = new StringBuilder("{");
    for (Map.Entry<String, ?> e : map.entrySet()) {
      if (sb.length() > 1)
        sb.append(',');
      sb.append(quote(e.getKey())).append(':');
      Object value = e.getValue();
      sb.append(value == null || value instanceof Number || value instanceof Boolean ? String.valueOf(value) : quote(value.toString()));
    }
    return sb.append('}').toString();
  }

  private static String quote(String s)
  {
    StringBuilder sb = new StringBuilder("\"");
    for (char c : s.toCharArray()) {
      if (c == '"' || c == '\\')
        sb.append('\\').append(c);
      else if (c < 0x20 || c == '<' || c == '>' || c == '&' || c == '\u2028' || c == '\u2029')
        sb.append(String.format("\\u%04x", (int) c));
      else
        sb.append(c);
    }
    return sb.append('"').toString();
  }
}
