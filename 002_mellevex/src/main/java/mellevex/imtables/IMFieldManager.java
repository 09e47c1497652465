package mellevex.imtables;

import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;
import java.util.Collections;

/** The fields of the worklist tables, for the tables of a layout. */
public class IMFieldManager extends IMBaseFieldManager
{
  private String[] m_tableNames;

  /** The tables of the layout the fields are shown in. */
  public void setTableNames(String[] tableNames)
  {
    m_tableNames = tableNames;
  }

  /** Whether one of the tables holds the field. */
  public boolean isInTables(String field, String[] tableNames)
  {
    return !Collections.disjoint(staticGetTableNames(field), Arrays.asList(tableNames));
  }

  /**
   * Whether the value matches the filter of the field, as the database decides the condition the filter makes for a column;
   * a null value matches when nullMatches. A filter that cannot be read matches nothing (logged).
   */
  public boolean isMatching(String field, String filter, String value, boolean nullMatches)
  {
    if (value == null)
      return nullMatches;
    String condition = null;
    try {
      condition = new IMFilterString(filter, 0, false).getSQLClause("'" + Helper.sqlEncode(value) + "'", false);
      Statement st = IMEnv.getDB().createStatement();
      try {
        ResultSet rs = st.executeQuery("SELECT " + condition);
        return rs.next() && rs.getInt(1) == 1;
      }
      finally {
        st.close();
      }
    }
    catch (Exception e) {
      Helper.ERRORLOG("IMFieldManager.isMatching", field + " " + condition + ": " + Helper.throwable2String(e));
      return false;
    }
  }
}
