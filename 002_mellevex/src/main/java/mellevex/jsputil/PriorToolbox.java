package mellevex.jsputil;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** The prior studies fetched from other devices. */
public class PriorToolbox
{
  /** Whether the study fetched by Q/R is staged here for a group member, its handover pending (OSTATE STAGED). */
  public static boolean isStagedQR(String study)
  {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT 1 FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=? AND OSTATE='STAGED'");
      try {
        ps.setString(1, study);
        return ps.executeQuery().next();
      }
      finally {
        ps.close();
      }
    }
    catch (SQLException e) {
      Helper.ERRORLOG("PriorToolbox.isStagedQR", study + ": " + Helper.toString(e));
      return false;
    }
  }
}
