package mellevex.types.string;

import mellevex.util.Helper;

/** Person names (DICOM PN): components separated by '^'. */
public class IMTypePN extends IMTypeString
{
  private static final String REGEXP_METACHARS = ".[]()*+?{}|^$\\";

  /** Encodes the text as a regexp matching it literally, inside a quoted SQL string for RLIKE. */
  public static String rlikeEncode(String text)
  {
    StringBuilder rx = new StringBuilder();
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      if (REGEXP_METACHARS.indexOf(c) != -1)
        rx.append('\\');
      rx.append(c);
    }
    return Helper.sqlEncode(rx.toString());
  }
}
