package mellevex.taskd;

/** A subjob of a job; its relative priority is Integer.MAX_VALUE until one is set for the subjob itself. */
public class SubjobIDTableObject
{
  private int m_relPriority = Integer.MAX_VALUE;

  public int getRelPriority()
  {
    return m_relPriority;
  }

  public void setRelPriority(int relPriority)
  {
    m_relPriority = relPriority;
  }
}
