package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Routing of study calls toward the device that owns the study. */
public class Dotcom
{
  /**
   * The next hop toward the owner of the study, as its row's OHUB names it; null when this device owns it or has no row
   * for it. There is no owner cache: the row is read each time, whatever useCache says.
   */
  public static String getProxyID(String study, boolean useCache, boolean logMissing) throws IMException, SQLException
  {
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT OHUB FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
    String owner;
    try {
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      if (!rs.next()) {
        if (logMissing)
          Helper.DEBUG("no row for study " + study + ", it is served here");
        return null;
      }
      owner = rs.getString(1);
    }
    finally {
      ps.close();
    }
    if (owner == null || owner.equals(DotcomConfig.selfId()))
      return null;
    return DotcomConfig.getConfig().getServerNameTowards(owner);
  }

  /** The next hop toward the owner of the study, for the session's user; null when this device owns it or has no row for it. */
  public static String getProxyID(IMSession session, String study, boolean useCache) throws IMException, SQLException
  {
    return getProxyID(study, useCache, false);
  }
}
