package mellevex.types.date;

import mellevex.types.IMType;

/** A date and time field, stored in two DB columns (a DATE and a TIME). */
public class IMTypeDA_TM extends IMType
{
  /** Splits yyyyMMddHHmmss into the values of the date and the time column. */
  public static String[] parseDateTime(String value)
  {
    return new String[] {value.substring(0, 8), value.substring(8)};
  }
}
