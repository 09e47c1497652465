package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.tables.FieldManager;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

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
      Statement st = IMEnv.getDB().createStatement();
      try {
        ResultSet rs = st.executeQuery(m_query);
        ResultSetMetaData md = rs.getMetaData();
        m_rows = new ArrayList<Map<String, String>>();
          while (rs.next()) {
          Map<String, String> row = new HashMap<String, String>();
          for (int i = 1; i <= md.getColumnCount(); i++)
            row.put(md.getColumnLabel(i), rs.getString(i));
          m_rows.add(row);
        }
      }
      finally {
        st.close();
      }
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
