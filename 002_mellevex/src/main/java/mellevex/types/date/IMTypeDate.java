package mellevex.types.date;

/** Date values as the filters write them. */
public class IMTypeDate
{
  /** Normalizes a date filter part ("2024/01/31 10:00:00", "20240131") to yyyyMMdd[_HHmmss]. */
  public static String parseDate(String value, boolean neg)
  {
    String v = value.trim().replace(' ', '_');
    StringBuilder ret = new StringBuilder();
    for (char c : v.toCharArray()) {
      if (Character.isDigit(c) || c == '_')
        ret.append(c);
    }
    return ret.toString();
  }
}
