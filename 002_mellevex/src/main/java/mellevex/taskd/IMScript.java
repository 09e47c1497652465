package mellevex.taskd;

import java.util.Properties;

/** The java code a ".class" task runs (Taskd.getScript: one instance per class, shared by the tasks). */
public abstract class IMScript
{
  /** Runs the task with the arguments of its command and the properties of its file: 0 done, >0 retry later, <0 failed. */
  public abstract int run(String[] args, Properties scriptProps) throws Exception;

  /** Called when a task of the script is deleted before it succeeded. */
  public void cleanup(String[] args, Properties scriptProps)
  {
  }
}
