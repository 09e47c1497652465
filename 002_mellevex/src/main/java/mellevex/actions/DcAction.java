package mellevex.actions;

import mellevex.imsession.IMEnvBase;
import mellevex.util.IMProperties;

import java.io.File;
import java.util.Properties;

/**
 * A type of DICOM action. An action is a list file <name>.rec in an owner's filters folder whose
 * "type" key names the action type; its filters select the studies, its other keys configure the action.
 */
public abstract class DcAction
{
  private static final String EXT = ".rec";

  private Properties m_config = new Properties();

  /** The value of the "type" key of the list files of this action type. */
  protected abstract String getActionType();

  /** The action name (the list name) when the file is an action of this type; null otherwise. */
  public String isActionFile(String path)
  {
    String name = new File(path).getName();
    if (!name.endsWith(EXT))
      return null;
    IMProperties props = new IMProperties();
    props.recRead(path);
    return getActionType().equals(props.getProperty("type")) ? name.substring(0, name.length() - EXT.length()) : null;
  }

  /** Makes this the action of the owner's list, configured by the list file. */
  public void setList(String owner, String list)
  {
    IMProperties props = new IMProperties();
    props.recRead(IMEnvBase.getEnv("USERS_DATA") + "/" + owner + "/filters/" + list + EXT);
    m_config = props;
  }

  public Properties getConfigProperties()
  {
    return m_config;
  }
}
