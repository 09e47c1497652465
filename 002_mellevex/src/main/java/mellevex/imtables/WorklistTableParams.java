package mellevex.imtables;

import mellevex.tables.TableParams;

/** The params of the local worklist of a user. */
public class WorklistTableParams extends TableParams
{
  private final String m_user;
  /** Prefetch: only the studies this device owns are read. */
  public boolean m_prefetch = false;

  public WorklistTableParams(String user)
  {
    m_user = user;
  }

  public String getUser()
  {
    return m_user;
  }
}
