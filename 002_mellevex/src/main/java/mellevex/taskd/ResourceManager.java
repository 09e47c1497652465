package mellevex.taskd;

import mellevex.imsession.IMEnvBase;
import mellevex.util.DualPropsConfigReader;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/** The resources tasks run on, with the most tasks that may run at once on each (resource=number, -1: unlimited). */
public class ResourceManager
{
  private static final Hashtable<String, Integer> m_limits = new Hashtable<String, Integer>();

  /** Reads the limits of the file ($CONF/file over the shipped $CASES_HOME/cfg/file); a later file overrides an earlier one. */
  public static void initFromFile(String fileName)
  {
    DualPropsConfigReader props = new DualPropsConfigReader(IMEnvBase.getEnv("CONF") + "/" + fileName,
                                                            IMEnvBase.getEnv("CASES_HOME") + "/cfg/" + fileName);
    for (String name : props.stringPropertyNames()) {
      m_limits.put(name, Integer.valueOf(props.getProperty(name).trim()));
    }
  }

  /** The resource and its parents, the longest name first (net.hub1: net.hub1, net); an unlisted one is unlimited. */
  public static List<ResourceThreadObject> getResourceThreadObjects(String name)
  {
    List<ResourceThreadObject> list = new ArrayList<ResourceThreadObject>();
    for (String res = name; res.length() > 0; res = res.substring(0, Math.max(res.lastIndexOf('.'), 0))) {
      Integer limit = m_limits.get(res);
      list.add(new ResourceThreadObject(res, limit == null ? -1 : limit.intValue()));
    }
    return list;
  }
}
