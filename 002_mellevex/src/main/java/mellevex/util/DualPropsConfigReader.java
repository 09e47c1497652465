package mellevex.util;

/** The keys of a default configuration file, each overridden by the device's own file when that sets it. */
public class DualPropsConfigReader extends IMProperties
{
  private static final long serialVersionUID = 1L;

  public DualPropsConfigReader(String file, String defaultFile)
  {
    recRead(defaultFile);
    recRead(file);
  }
}
