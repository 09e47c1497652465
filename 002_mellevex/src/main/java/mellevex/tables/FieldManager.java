package mellevex.tables;

import java.util.Properties;

/** Describes the fields a result of a table holds. */
public class FieldManager
{
  /** The text of the value, or of the field's value in the current row of the result when it is null; "" when there is none. */
  public String displayText(String value, String field, Result res, Properties layout)
  {
    if (value == null && res != null)
      value = res.getValue(field);
    return value == null ? "" : value;
  }
}
