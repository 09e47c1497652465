package mellevex.taskd;

import java.util.TreeSet;

/** The scheduled tasks of one job and relative priority, the one to start first on top. */
public class ScheduledTree
{
  public TreeSet<TaskObject> m_tree = new TreeSet<TaskObject>();
}
