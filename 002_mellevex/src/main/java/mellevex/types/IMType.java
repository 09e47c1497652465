package mellevex.types;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Map;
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
