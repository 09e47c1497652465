package mellevex.taskd;

import java.util.Hashtable;
import java.util.Properties;

/** What Taskd keeps of a job: its info, its relative priority, its subjobs and the number of its tasks in the daemon. */
public class JobIDTableObject
{
  private Properties m_jobInfo;
  private int m_relPriority;
  // made for a priority change before any task of the job was read; the first task gives the job info
  private boolean m_temporary;
  private int m_taskCount = 0;
  private final Hashtable<String, SubjobIDTableObject> m_subjobIDTable = new Hashtable<String, SubjobIDTableObject>();

  public JobIDTableObject(Properties jobInfo, int relPriority)
  {
    m_jobInfo = jobInfo;
    m_relPriority = relPriority;
    m_temporary = false;
  }

  public JobIDTableObject(int relPriority)
  {
    m_relPriority = relPriority;
    m_temporary = true;
  }

  public Properties getJobInfo()
  {
    return m_jobInfo;
  }

  public void setJobInfo(Properties jobInfo)
  {
    m_jobInfo = jobInfo;
  }

  public int getRelPriority()
  {
    return m_relPriority;
  }

  public void setRelPriority(int relPriority)
  {
    m_relPriority = relPriority;
  }

  public boolean isTemporary()
  {
    return m_temporary;
  }

  public void setTemporary(boolean temporary)
  {
    m_temporary = temporary;
  }

  public void countTask()
  {
    m_taskCount++;
  }

  public void taskOver()
  {
    m_taskCount--;
  }

  /** A job none of whose tasks is in the daemon any more. */
  public boolean isOld()
  {
    return m_taskCount <= 0;
  }

  public Hashtable<String, SubjobIDTableObject> getSubjobIDTable()
  {
    return m_subjobIDTable;
  }

  public SubjobIDTableObject getSubjobObj(String subjobID)
  {
    return m_subjobIDTable.get(subjobID);
  }

  public void createNewSubjobObj(TaskObject task)
  {
    m_subjobIDTable.put(task.getSubjobID(), new SubjobIDTableObject());
  }
}
