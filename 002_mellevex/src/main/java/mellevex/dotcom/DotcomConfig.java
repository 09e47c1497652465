package mellevex.dotcom;

import mellevex.exception.IMException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The active network configuration, loaded once from the device's devices table (DEVICESTBL). */
public class DotcomConfig
{
  private static DotcomConfig m_config;

  private final Map<String, DotcomDevice> m_devices = new LinkedHashMap<String, DotcomDevice>();
  private String m_selfId;

  private DotcomConfig() throws IMException
  {
    try {
      Statement st = IMEnv.getDB().createStatement();
      try {
        ResultSet rs = st.executeQuery("SELECT * FROM " + IMEnvBase.getEnv("DEVICESTBL") + " ORDER BY ID");
        while (rs.next()) {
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

  public static synchronized DotcomConfig getConfig() throws IMException
  {
    if (m_config == null)
      m_config = new DotcomConfig();
    return m_config;
  }

  public static String selfId()
  {
    try {
      return getConfig().m_selfId;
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
    DotcomConfig config = getConfig();
    return config.getDevice(config.m_selfId);
  }

  public static String selfParent() throws IMException
  {
    return selfDevice().m_parent;
  }

  public static String[] selfChildren() throws IMException
  {
    DotcomConfig config = getConfig();
    List<String> children = new ArrayList<String>();
    for (DotcomDevice d : config.m_devices.values()) {
      if (config.m_selfId.equals(d.m_parent))
        children.add(d.m_id);
    }
    return children.toArray(new String[children.size()]);
  }

  public static boolean isParentDbOnly() throws IMException
  {
    DotcomDevice parent = getConfig().getDevice(selfParent());
    return parent != null && parent.m_dbOnly;
  }

  public DotcomDevice getDevice(String id)
  {
    return id == null ? null : m_devices.get(id);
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
