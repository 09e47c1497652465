package mellevex.jsputil;

/** The folders of the users. */
public class FolderToolbox
{
  /** The owner and the name of a folder named "<owner>/<folder>"; the owner is "" when the name has none. */
  public static String[] decomposeFolderName(String name)
  {
    int slash = name.indexOf('/');
    return slash == -1 ? new String[] {"", name} : new String[] {name.substring(0, slash), name.substring(slash + 1)};
  }
}
