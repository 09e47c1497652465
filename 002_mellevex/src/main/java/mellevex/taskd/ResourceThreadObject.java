package mellevex.taskd;

/** A resource with the most tasks that may run on it at once (-1: unlimited) and the number running now. */
public class ResourceThreadObject
{
  private final String m_name;
  private final int m_maxThreadNum;
  private int m_actThreadNum = 0;

  public ResourceThreadObject(String name, int maxThreadNum)
  {
    m_name = name;
    m_maxThreadNum = maxThreadNum;
  }

  public String getName()
  {
    return m_name;
  }

  public int getMaxThreadNum()
  {
    return m_maxThreadNum;
  }

  public int getActThreadNum()
  {
    return m_actThreadNum;
  }

  public void countThread()
  {
    m_actThreadNum++;
  }

  public void threadOver()
  {
    m_actThreadNum--;
  }
}
