package mellevex.imtables;

/**
 * The fields of the archived studies (ARCHIVETBL), for a use of the archive and the device whose list is read. There is
 * one use and one issuer, so neither changes the fields.
 */
public class ArchivesFieldManager extends IMFieldManager
{
  /** The use: the archived studies that may be retrieved automatically. */
  public enum MODE { AUTORETRIEVES }

  /** Whose list of archived studies: this device's. */
  public enum ISSUER { LOCAL }

  public ArchivesFieldManager(MODE mode, ISSUER issuer)
  {
  }
}
