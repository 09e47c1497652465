package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/** The active network configuration, loaded once from the device's devices table (DEVICESTBL). */
public class DotcomConfig
{
  private static DotcomConfig m_config;

  private final Map<String, DotcomDevice> m_devices = new LinkedHashMap<String, DotcomDevice>();
  private String m_selfId;
  private final Vector<String> m_qrDevices = new Vector<String>();

  private DotcomConfig() throws IMException
  {
    try {
      Statement st = IMEnv.getDB().createStatement();
      try {
        ResultSet rs = st.executeQuery("SELECT * FROM " + IMEnvBase.getEnv("DEVICESTBL") + " ORDER BY ID");
        while (rs.next()) {
          // a DICOM Q/R node (SCHEME dicom) takes no part in the dotcom tree
          if ("dicom".equals(rs.getString("SCHEME"))) {
            m_qrDevices.add(rs.getString("ID"));
            continue;
          }
          DotcomDevice d = new DotcomDevice(rs.getString("ID"), rs.getString("PARENT"), rs.getBoolean("DBONLY"),
              rs.getBoolean("NOOBJECTTABLE"), rs.getBoolean("MULTICLUSTERS"), rs.getInt("MAINVERSION"), rs.getString("SERVES"));
          m_devices.put(d.m_id, d);
          if (rs.getBoolean("SELF"))
            m_selfId = d.m_id;
        }
      }
      finally {
        st.close();
      }
    }
    catch (Exception e) {
      throw new IMException("cannot load the devices table", e);
    }
    if (m_selfId == null)
      throw new IMException("the devices table has no self row");
    for (DotcomDevice d : m_devices.values()) {
      for (DotcomDevice o : m_devices.values()) {
        if (o.m_id.equals(d.m_parent) || d.m_id.equals(o.m_parent) || d.m_id.equals(o.m_serves) || o.m_id.equals(d.m_serves))
          d.m_neighbors.add(o.m_id);
      }
    }
  }

  /** The active configuration; null when the devices table cannot be loaded (logged), so that a later call tries again. */
  public static synchronized DotcomConfig getConfig()
  {
    if (m_config == null) {
      try {
        m_config = new DotcomConfig();
      }
      catch (IMException e) {
        Helper.ERRORLOG("DotcomConfig", Helper.throwable2String(e));
      }
    }
    return m_config;
  }

  private static DotcomConfig loaded() throws IMException
  {
    DotcomConfig config = getConfig();
    if (config == null)
      throw new IMException("cannot load the devices table");
    return config;
  }

  public static String selfId()
  {
    try {
      return loaded().m_selfId;
    }
    catch (IMException e) {
      throw new RuntimeException(e);
    }
  }

  /** Reads the id of the self row from the devices table; null when it cannot be read. */
  public static String staticReadSelfID()
  {
    try {
      Statement st = IMEnv.getDB().createStatement();
      try {
        ResultSet rs = st.executeQuery("SELECT ID FROM " + IMEnvBase.getEnv("DEVICESTBL") + " WHERE SELF=1");
        return rs.next() ? rs.getString(1) : null;
      }
      finally {
        st.close();
      }
    }
    catch (Exception e) {
      return null;
    }
  }

  public static DotcomDevice selfDevice() throws IMException
  {
    DotcomConfig config = loaded();
    return config.getDevice(config.m_selfId);
  }

  public static String selfParent() throws IMException
  {
    return selfDevice().m_parent;
  }

  public static String[] selfChildren() throws IMException
  {
    DotcomConfig config = loaded();
    List<String> children = new ArrayList<String>();
    for (DotcomDevice d : config.m_devices.values()) {
      if (config.m_selfId.equals(d.m_parent))
        children.add(d.m_id);
    }
    return children.toArray(new String[children.size()]);
  }

  public static boolean isParentDbOnly() throws IMException
  {
    DotcomDevice parent = loaded().getDevice(selfParent());
    return parent != null && parent.m_dbOnly;
  }

  public DotcomDevice getDevice(String id)
  {
    return id == null ? null : m_devices.get(id);
  }

  /** Whether a device of the network runs main version 8. */
  public boolean hasVersion8()
  {
    for (DotcomDevice d : m_devices.values()) {
      if (d.isV8())
        return true;
    }
    return false;
  }

  /** The archives this device knows studies in: the sources (RSRC) of ARCHIVETBL. */
  public Vector<String> getArchiveServers()
  {
    Vector<String> archives = new Vector<String>();
    try {
      Statement st = IMEnv.getDB().createStatement();
      try {
        ResultSet rs = st.executeQuery("SELECT DISTINCT RSRC FROM " + IMEnvBase.getEnv("ARCHIVETBL"));
        while (rs.next())
          archives.add(rs.getString(1));
      }
      finally {
        st.close();
      }
    }
    catch (SQLException e) {
      Helper.ERRORLOG("DotcomConfig.getArchiveServers", Helper.toString(e));
    }
    return archives;
  }

  /** The enterprise archives of the network: the devices table describes none. */
  public Vector<String> getEnterpriseArchives(boolean includeOffline)
  {
    return new Vector<String>();
  }

  /** The DICOM Q/R nodes of the network: the rows of the devices table with SCHEME dicom. */
  public Vector<String> getQRDevices(boolean includeOffline)
  {
    return new Vector<String>(m_qrDevices);
  }

  /** The next hop toward the target: null for self or an unknown device, the child toward a device below, else the parent. */
  public String getServerNameTowards(String targetId)
  {
    DotcomDevice d = getDevice(targetId);
    if (d == null || targetId.equals(m_selfId))
      return null;
    for (int hops = 0; d != null && hops < m_devices.size(); hops++) {
      if (m_selfId.equals(d.m_parent))
        return d.m_id;
      d = getDevice(d.m_parent);
    }
    return getDevice(m_selfId).m_parent;
  }
}
