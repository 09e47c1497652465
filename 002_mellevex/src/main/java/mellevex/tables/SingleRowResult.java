package mellevex.tables;

import java.util.Collections;
import java.util.Map;

/** One row of the local worklist read on its own, such as a row of an expanded group, and whether the user may access it. */
public class SingleRowResult extends Result
{
  private final Map<String, String> m_row;
  private final boolean m_accessible;

  public SingleRowResult(FieldManager fm, Map<String, String> row, boolean accessible)
  {
    super(fm);
    m_row = row;
    m_accessible = accessible;
  }

  public boolean generateResult()
  {
    m_rows = Collections.singletonList(m_row);
    return true;
  }

  /** The row is positioned already: a value can be read without next(). */
  protected String getFieldValue(String attr, String dummyValue)
  {
    String value = m_row.get(attr);
    return value == null ? dummyValue : value;
  }

  public String getRecordSource()
  {
    return "LOCAL";
  }

  public boolean isAccessible()
  {
    return m_accessible;
  }
}
