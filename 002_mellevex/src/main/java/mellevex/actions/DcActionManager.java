package mellevex.actions;

/** The types of DICOM actions. */
public class DcActionManager
{
  /** An instance of each action type a user's or @system's list can be. */
  public static DcAction[] getActions()
  {
    return new DcAction[] {new DcForwardAction()};
  }

  /** An instance of each action type a group's list can be. */
  public static DcAction[] getGroupActions()
  {
    return new DcAction[] {new DcForwardAction()};
  }
}
