package mellevex.imtables;

import mellevex.util.Helper;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Orders rows of values (one per field of the fields) by the sorts, "a_CODE" ascending or "d_CODE" descending, the first
 * deciding first. Numbers (VR NM) compare by value, other values without regard to case; a missing value comes first.
 */
public class IMArrayComparator implements Comparator<String[]>
{
  private final int[] m_index;
  private final boolean[] m_descending;
  private final boolean[] m_numeric;

  public IMArrayComparator(String[] sorts, IMFieldManager fm, String[] fields)
  {
    m_index = new int[sorts.length];
    m_descending = new boolean[sorts.length];
    m_numeric = new boolean[sorts.length];
    for (int i = 0; i < sorts.length; i++) {
      String field = sorts[i].substring(2);
      m_index[i] = Arrays.asList(fields).indexOf(field);
      m_descending[i] = sorts[i].startsWith("d_");
      m_numeric[i] = "NM".equals(IMBaseFieldManager.staticGetVR(field));
    }
  }

  public int compare(String[] a, String[] b)
  {
    for (int i = 0; i < m_index.length; i++) {
      if (m_index[i] == -1)
        continue;
      int c = compare(a[m_index[i]], b[m_index[i]], m_numeric[i]);
      if (c != 0)
        return m_descending[i] ? -c : c;
    }
    return 0;
  }

  private static int compare(String a, String b, boolean numeric)
  {
    if (a == null || b == null)
      return a == null ? (b == null ? 0 : -1) : 1;
    if (numeric)
      return new BigDecimal(a.trim()).compareTo(new BigDecimal(b.trim()));
    return Helper.compareCaseInSensitive.compare(a, b);
  }
}
