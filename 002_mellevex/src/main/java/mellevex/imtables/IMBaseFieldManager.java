package mellevex.imtables;

import mellevex.exception.IMException;
import mellevex.filters.IMFilterString;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * The fields of the application, as FIELDSTBL describes them: one row per field and table holding it (a field of
 * several tables has the same column in each).
 */
public class IMBaseFieldManager extends FieldManager
{
  private static final String CALCFIELDS = IMEnvBase.getEnv("CONF") + "/calcfields.rec";

  /** The DB column of the field code; null when it is not stored (or FIELDSTBL cannot be read, logged). */
  public static String staticGetDbName(String colId)
  {
    List<String> names = column("DBNAME", colId);
    return names.isEmpty() ? null : names.get(0);
  }

  /** The name users see for the field code, from $CONF/fieldNames.rec; the code itself when it has none. */
  public static String staticGetUiName(String colId)
  {
    return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/fieldNames.rec", colId, colId);
  }

  /** The field codes of the table, as FIELDSTBL's TBL names it. */
  public static Set<String> getColidSet(String table)
  {
    try {
      return new TreeSet<String>(columns(table).keySet());
    }
    catch (SQLException e) {
      throw new RuntimeException(e);
    }
  }

  /** The tables holding the field; empty for an unknown field. */
  public static Set<String> staticGetTableNames(String colId)
  {
    return new HashSet<String>(column("TBL", colId));
  }

  /** The value representation of the field: the name of its type class after "IMType" (PN, LO, DA, DA_TM ...); "" when it has none. */
  public static String staticGetVR(String colId)
  {
    List<String> types = column("TYPECLASS", colId);
    int pos = types.isEmpty() ? -1 : types.get(0).lastIndexOf("IMType");
    return pos == -1 ? "" : types.get(0).substring(pos + "IMType".length());
  }

  /** Whether the field is calculated: an expression of some layout type ($CONF/calcfields.rec, "<layoutType>.<code>") defines it. */
  public static boolean staticIsCalculated(String colId)
  {
    for (Object key : IMEnv.getConfigProperties(CALCFIELDS, null).keySet()) {
      if (((String) key).endsWith("." + colId))
        return true;
    }
    return false;
  }

  /** The expression of the calculated field in the layout type; null when it has none. */
  public static String staticGetCalcExpression(String layoutType, String colId)
  {
    return IMEnv.getConfigProperty(CALCFIELDS, layoutType + "." + colId);
  }

  /** The select list reading the fields stored in the table, each named by its code; "" when none is. */
  public static String staticGetSelectList(String[] fields, String table) throws SQLException
  {
    Map<String, String> columns = columns(table);
    StringBuilder sb = new StringBuilder();
    for (String field : fields) {
      if (columns.containsKey(field))
        sb.append(sb.length() == 0 ? "" : ", ").append(columns.get(field)).append(" AS ").append(field);
    }
    return sb.toString();
  }

  /** The SQL condition of the filters (field code to filter text) on the table's columns, joined by AND; "1=1" without filters. */
  public static String staticGetFilterClause(Properties filters, String table) throws SQLException, IMException
  {
    Map<String, String> columns = columns(table);
    StringBuilder sb = new StringBuilder("1=1");
    for (Enumeration<?> e = filters.propertyNames(); e.hasMoreElements();) {
      String field = (String) e.nextElement();
      if (!columns.containsKey(field))
        throw new IMException("the field " + field + " has no column in " + table);
      sb.append(" AND ").append(new IMFilterString(filters.getProperty(field), 0, false).getSQLClause(columns.get(field), false));
    }
    return sb.toString();
  }

  private static Map<String, String> columns(String table) throws SQLException
  {
    Map<String, String> columns = new LinkedHashMap<String, String>();
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT COLID, DBNAME FROM " + IMEnvBase.getEnv("FIELDSTBL") + " WHERE TBL=? AND DBNAME IS NOT NULL");
    try {
      ps.setString(1, table);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        columns.put(rs.getString(1), rs.getString(2));
    }
    finally {
      ps.close();
    }
    return columns;
  }

  /** The values of the FIELDSTBL column in the field's rows. */
  private static List<String> column(String name, String colId)
  {
    List<String> values = new ArrayList<String>();
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT " + name + " FROM " + IMEnvBase.getEnv("FIELDSTBL") + " WHERE COLID=?");
      try {
        ps.setString(1, colId);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
          if (rs.getString(1) != null)
            values.add(rs.getString(1));
        }
      }
      finally {
        ps.close();
      }
    }
    catch (SQLException e) {
      Helper.ERRORLOG("IMBaseFieldManager", colId + ": " + Helper.toString(e));
    }
    return values;
  }
}
