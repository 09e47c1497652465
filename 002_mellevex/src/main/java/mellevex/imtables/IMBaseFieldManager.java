package mellevex.imtables;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.tables.FieldManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Set;
import java.util.TreeSet;

/** The fields of the application, as FIELDSTBL describes them. */
public class IMBaseFieldManager extends FieldManager
{
  /** The DB column of the field code; null when it is not stored. */
  public static String staticGetDbName(String colId) throws SQLException
  {
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT DBNAME FROM " + IMEnvBase.getEnv("FIELDSTBL") + " WHERE COLID=?");
    try {
      ps.setString(1, colId);
      ResultSet rs = ps.executeQuery();
      return rs.next() ? rs.getString(1) : null;
    }
    finally {
      ps.close();
    }
  }

  /** The name users see for the field code, from $CONF/fieldNames.rec; the code itself when it has none. */
  public static String staticGetUiName(String colId)
  {
    return IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/fieldNames.rec", colId, colId);
  }

  /** The field codes of the table, as FIELDSTBL's TBL names it. */
  public static Set<String> getColidSet(String table)
  {
    Set<String> colids = new TreeSet<String>();
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT COLID FROM " + IMEnvBase.getEnv("FIELDSTBL") + " WHERE TBL=?");
      try {
        ps.setString(1, table);
        ResultSet rs = ps.executeQuery();
        while (rs.next())
          colids.add(rs.getString(1));
      }
      finally {
        ps.close();
      }
    }
    catch (SQLException e) {
      throw new RuntimeException(e);
    }
    return colids;
  }
}
