package mellevex.taskd;

/** Facts about the task daemon. */
public class TaskToolbox
{
  static boolean m_inTaskdVM = false;

  /** True in the JVM where the task daemon runs. */
  public static boolean isInTaskdVM()
  {
    return m_inTaskdVM;
  }
}
