package mellevex.actions;

/** One DICOM action found by the {@link ActionCache}: its owner (user, #group or @system), its name and its type. */
public class CacheItem
{
  public final String m_owner;
  public final String m_actionName;
  public final Class<? extends DcAction> m_actionClass;

  public CacheItem(String owner, String actionName, Class<? extends DcAction> actionClass)
  {
    m_owner = owner;
    m_actionName = actionName;
    m_actionClass = actionClass;
  }
}
