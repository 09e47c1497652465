package mellevex.types.enumeration;

import mellevex.tables.Result;
import mellevex.types.IMType;

import java.util.Properties;

/** The status of a study (STAT): shown by its name; a value without a name is shown as it is. */
public class IMTypeSTAT extends IMType
{
  private static final String[] NAMES = {"Unviewed", "Viewed"};

  public String displayFieldText(String fieldName, String value, Result res, Properties layout)
  {
    String text = super.displayFieldText(fieldName, value, res, layout);
    try {
      return NAMES[Integer.parseInt(text)];
    }
    catch (RuntimeException e) {
      return text;
    }
  }
}
