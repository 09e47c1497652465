package mellevex.dotcom;

import java.util.ArrayList;
import java.util.List;

/** One device of the network, as its row in the devices table describes it. */
public class DotcomDevice
{
  final String m_id;
  final String m_parent;
  final boolean m_dbOnly;
  final boolean m_noObjectTable;
  final boolean m_multipleClusters;
  final int m_mainVersion;
  final String m_serves;
  final List<String> m_neighbors = new ArrayList<String>();

  DotcomDevice(String id, String parent, boolean dbOnly, boolean noObjectTable, boolean multipleClusters, int mainVersion, String serves)
  {
    m_id = id;
    m_parent = parent;
    m_dbOnly = dbOnly;
    m_noObjectTable = noObjectTable;
    m_multipleClusters = multipleClusters;
    m_mainVersion = mainVersion;
    m_serves = serves;
  }

  public String getId()
  {
    return m_id;
  }

  public boolean isDbOnly()
  {
    return m_dbOnly;
  }

  public boolean isNoObjectTable()
  {
    return m_noObjectTable;
  }

  public boolean hasMultipleClusters()
  {
    return m_multipleClusters;
  }

  /** The parent, the children, the media creators serving this device and the device it serves. */
  public List<String> getNeighbors()
  {
    return m_neighbors;
  }

  public boolean isV8()
  {
    return m_mainVersion >= 8;
  }
}
