package mellevex.expression;

import java.math.BigInteger;
import java.util.GregorianCalendar;

/** The context the field expressions are calculated in. */
public class IMExpressionContext
{
  /** The seconds since the epoch of the calendar's time. */
  public static BigInteger getSecondsFromCalendar(GregorianCalendar cal)
  {
    return BigInteger.valueOf(cal.getTimeInMillis() / 1000);
  }
}
