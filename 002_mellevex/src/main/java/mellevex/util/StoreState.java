package mellevex.util;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashSet;
import java.util.Set;

/** The devices holding a study: the hubs that reported it (Dcstudyattr HUB.<device>) and its owner hub. */
public class StoreState
{
  private final String m_study;
  private final Set<String> m_devices = new LinkedHashSet<String>();

  public StoreState(String study)
  {
    m_study = study;
  }

  public void load() throws SQLException
  {
    m_devices.clear();
    PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT SUBSTRING(ANAME, 5) FROM " + IMEnvBase.getEnv("STUDYATTRTBL")
        + " WHERE STYIUID=? AND ANAME LIKE 'HUB.%' UNION SELECT OHUB FROM " + IMEnvBase.getEnv("STUDYTBL")
        + " WHERE STYIUID=? AND OHUB IS NOT NULL");
    try {
      ps.setString(1, m_study);
      ps.setString(2, m_study);
      ResultSet rs = ps.executeQuery();
      while (rs.next())
        m_devices.add(rs.getString(1));
    }
    finally {
      ps.close();
    }
  }

  /** The devices holding the study, this device left out when excludeSelf is set. */
  public String[] getDotcomDevices(boolean excludeSelf)
  {
    Set<String> devices = new LinkedHashSet<String>(m_devices);
    if (excludeSelf)
      devices.remove(DotcomConfig.selfId());
    return devices.toArray(new String[devices.size()]);
  }
}
