package mellevex.imtables;

import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.sql.SQLException;

/**
 * The rows an SQL query reads for a DB layout data source of the layout type; the query names its
 * columns by field codes, and the row ID is the value of the layout's ID field.
 */
public class DBLDSWrapperSqlResult extends Result
{
  private final String m_layoutType;
  private final String m_idField;
  private final String m_query;

  public DBLDSWrapperSqlResult(FieldManager fm, String layoutType, String idField, String query)
  {
    super(fm);
    m_layoutType = layoutType;
    m_idField = idField;
    m_query = query;
  }

  public boolean generateResult()
  {
    if (m_rows != null)
      return true;
    try {
      m_rows = readRows(m_query);
      return true;
    }
    catch (SQLException e) {
      Helper.ERRORLOG("DBLDSWrapperSqlResult", m_query + ": " + Helper.toString(e));
      return false;
    }
  }

  public String getRowID()
  {
    return getValue(m_idField);
  }

  public String getLayoutType()
  {
    return m_layoutType;
  }
}
