package mellevex.lists;

import mellevex.imsession.IMEnvBase;

import java.io.File;

/** The lists users keep: $USERS_DATA/<user>/filters/<name>.rec ("#<group>" for a group's lists), of every list type. */
public class GenericUserList
{
  /** Whether the list can be deleted: it is stored for the user (a list shown but stored elsewhere is not). */
  public static boolean isDeletable(int listType, String user, String name)
  {
    return new File(IMEnvBase.getEnv("USERS_DATA") + "/" + user + "/filters/" + name + ".rec").isFile();
  }
}
