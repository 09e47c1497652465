package mellevex.imsession;

/** The device's environment: every table name and path comes from its env file. */
public class IMEnvBase
{
  public static String getEnv(String key)
  {
    return System.getenv(key);
  }
}
