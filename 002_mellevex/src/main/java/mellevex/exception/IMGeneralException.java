package mellevex.exception;

/** A request the application refuses, with the reason for the user. */
public class IMGeneralException extends IMException
{
  private static final long serialVersionUID = 1L;

  public IMGeneralException(String msg)
  {
    super(msg);
  }
}
