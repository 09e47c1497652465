package mellevex.types.enumeration;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.types.IMType;

/** Whether a study changed since the user saw it: one of the CHANGEDSTATES (unchanged, changed, new). */
public class IMTypeCHGD extends IMType
{
  public static final String[] CHANGEDSTATES = {"UNCHANGED", "CHANGED", "NEW"};

  /**
   * How the worklist marks changed studies, changedPresentation of worklist.cfg ($CASES_HOME/cfg, then $CONF):
   * "anyChange", "newOnly", or anything else for no marks.
   */
  public static String getChangedPresentation()
  {
    String[] files = {IMEnvBase.getEnv("CASES_HOME") + "/cfg/worklist.cfg", IMEnvBase.getEnv("CONF") + "/worklist.cfg"};
    return IMEnv.getConfigProperty(files, "changedPresentation", "none");
  }
}
