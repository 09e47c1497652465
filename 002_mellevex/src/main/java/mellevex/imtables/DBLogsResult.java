package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;

/** The DB log rows of a data source, read through the result of that data source. */
public class DBLogsResult extends Result
{
  private final Result m_child;

  public DBLogsResult(FieldManager fm, Result child)
  {
    super(fm);
    m_child = child;
  }

  public Result getActualChildResult()
  {
    return m_child;
  }

  public boolean generateResult()
  {
    return m_child.generateResult();
  }

  protected boolean nextRow()
  {
    return m_child.next();
  }

  protected String getFieldValue(String attr, String dummyValue)
  {
    String value = m_child.getValue(attr);
    return value == null ? dummyValue : value;
  }
}
