package mellevex.actions;

/** Forwards the studies the list selects to the device its "target" key names. */
public class DcForwardAction extends DcAction
{
  protected String getActionType()
  {
    return "forward";
  }
}
