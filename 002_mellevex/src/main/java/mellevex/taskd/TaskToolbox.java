package mellevex.taskd;

/** Facts about the task daemon. */
public class TaskToolbox
{
  /** True in the JVM where the task daemon runs (Taskd's main makes the scheduled trees first). */
  public static boolean isInTaskdVM()
  {
    return Taskd.m_scheduledTrees != null;
  }
}
