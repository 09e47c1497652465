package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/** The lock of a study on this device: the LOCKID, LOCKOWNER and LOCKTIME columns of its study row. */
public class IMLock
{
  private final String m_lockId;
  private final String m_lockOwner;

  private IMLock(String lockId, String lockOwner)
  {
    m_lockId = lockId;
    m_lockOwner = lockOwner;
  }

  /** The lock of the study as its row holds it now; unlocked when there is no row. */
  public static IMLock createLocalStudyLock(String study, IMSession session)
  {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT LOCKID, LOCKOWNER FROM " + IMEnvBase.getEnv("STUDYTBL") + " WHERE STYIUID=?");
      try {
        ps.setString(1, study);
        ResultSet rs = ps.executeQuery();
        if (rs.next())
          return new IMLock(rs.getString(1), rs.getString(2));
      }
      finally {
        ps.close();
      }
    }
    catch (SQLException e) {
      Helper.ERRORLOG("IMLock.createLocalStudyLock", study + ": " + Helper.toString(e));
    }
    return new IMLock(null, null);
  }

  public String getLockOwner()
  {
    return m_lockOwner;
  }

  public boolean isLocked()
  {
    return m_lockId != null;
  }
}
