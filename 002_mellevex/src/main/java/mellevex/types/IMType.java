package mellevex.types;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.tables.Result;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

/** A field type (IMType<name> in a package below mellevex.types): how values of a field are shown and filtered. */
public abstract class IMType
{
  private static final String[] PACKAGES = {"string", "date", "number", "enumeration"};
  private static final Map<String, IMType> TYPES = new ConcurrentHashMap<String, IMType>();

  /** The type of the name, such as "qu" for IMTypequ; null when there is none. */
  public static IMType getTypeFor(String name)
  {
    IMType type = null;
    for (int i = 0; type == null && i < PACKAGES.length; i++) {
      type = instance("mellevex.types." + PACKAGES[i] + ".IMType" + name);
    }
    return type;
  }

  /** The type of the field code, as FIELDSTBL's TYPECLASS names it; null when there is none. */
  public static IMType getTypeForColid(String colId)
  {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT TYPECLASS FROM " + IMEnvBase.getEnv("FIELDSTBL") + " WHERE COLID=?");
      try {
        ps.setString(1, colId);
        ResultSet rs = ps.executeQuery();
        return rs.next() ? instance(rs.getString(1)) : null;
      }
      finally {
        ps.close();
      }
    }
    catch (Exception e) {
      return null;
    }
  }

  /** The HTML showing the field's value in the current row of the result. */
  public String displayField(String fieldName, String fieldCode, Result res, Properties layout, IMSession session)
  {
    return Helper.htmlEncode(displayFieldText(fieldName, null, res, layout));
  }

  /** The text of the value, or of the field's value in the current row of the result when it is null; "" when there is none. */
  public String displayFieldText(String fieldName, String value, Result res, Properties layout)
  {
    if (value == null && res != null)
      value = res.getValue(fieldName);
    return value == null ? "" : value;
  }

  /** The hidden input holding the value before the edit (empty when the edit starts empty), to tell a modification. */
  public String inputOldValue(String fieldName, String value, boolean emptyInit)
  {
    return "<INPUT TYPE=\"hidden\" NAME=\"qo_" + fieldName + "\" VALUE=\"" + (emptyInit ? "" : Helper.htmlEncode(value)) + "\">";
  }

  private static IMType instance(String className)
  {
    if (className == null)
      return null;
    IMType type = TYPES.get(className);
    if (type == null) {
      try {
        type = (IMType) Class.forName(className).getDeclaredConstructor().newInstance();
      }
      catch (Exception e) {
        return null;
      }
      TYPES.put(className, type);
    }
    return type;
  }
}
