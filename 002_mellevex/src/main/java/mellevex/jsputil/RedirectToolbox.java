package mellevex.jsputil;

import mellevex.dotcom.DotcomConfig;
import mellevex.dotcom.HttpSettings;
import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** Where the pages of a study are sent when this device (a DB-only one) has not its data. */
public class RedirectToolbox
{
  /**
   * The hub holding the study's data: the owner its row names (OHUB), with the owner's web address from the devices table.
   * Null when the study has no row, no owner, or this device owns it. There is no cache, whatever useCache says.
   */
  public static RedirectInfo getClosestRedirectInfoForStudy(IMSession session, String study, boolean useCache) throws SQLException
  {
    String owner = null;
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT OHUB FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
    try {
      ps.setString(1, study);
      ResultSet rs = ps.executeQuery();
      if (rs.next())
        owner = rs.getString(1);
    }
    finally {
      ps.close();
    }
    if (owner == null || owner.equals(DotcomConfig.selfId()))
      return null;
    try {
      HttpSettings http = new HttpSettings(owner);
      return new RedirectInfo(owner, http.getScheme() + "://" + http.getHost() + ":" + http.getPort());
    }
    catch (IMException e) {
      Helper.DEBUG("RedirectToolbox", Helper.throwable2String(e));
      return new RedirectInfo(owner, null);
    }
  }
}
