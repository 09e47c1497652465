package mellevex.types.enumeration;

import mellevex.types.IMType;
import mellevex.util.Helper;

/** The queue state of a task of the task daemon. */
public class IMTypequ extends IMType
{
  public static final String RUNNING = "RUNNING";
  public static final String SCHEDULED = "SCHEDULED";
  public static final String RETRY = "RETRY";
  public static final String NOTSCHEDULED = "NOTSCHEDULED";
  public static final String FAILED = "FAILED";
  public static final String SUSPENDED = "SUSPENDED";

  /** Whether the state is one of the filter's states (comma separated); an empty filter gives emptyMatches. */
  public boolean isMatching(String filter, String state, boolean emptyMatches)
  {
    if (filter == null || filter.length() == 0)
      return emptyMatches;
    return Helper.splitIntoSet(filter, ",").contains(state);
  }
}
