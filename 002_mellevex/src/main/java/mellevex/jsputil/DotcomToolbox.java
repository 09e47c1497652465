package mellevex.jsputil;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.call.UploadStudyCall;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.dotcom.DotcomConfig;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/** The network as the devices table describes it, read directly from the table. */
public class DotcomToolbox
{
  private static final String DEVICES = IMEnvBase.getEnv("DEVICESTBL");

  private static List<String> column(String sql, String... args) throws SQLException
  {
    PreparedStatement ps = IMEnv.getDB().prepareStatement(sql);
    try {
      for (int i = 0; i < args.length; i++)
        ps.setString(i + 1, args[i]);
      ResultSet rs = ps.executeQuery();
      List<String> values = new ArrayList<String>();
      while (rs.next())
        values.add(rs.getString(1));
      return values;
    }
    finally {
      ps.close();
    }
  }

  private static String first(String sql, String... args) throws SQLException
  {
    List<String> values = column(sql, args);
    return values.isEmpty() ? null : values.get(0);
  }

  /**
   * The first device calling from the address whose relation to this device is one of the letters (C my child, P my parent,
   * B my backup target, S my backup source, M my media creator, A the media PACS I serve), as Properties with ID; else null.
   */
  public static Properties checkIPAddress(String address, String letters) throws SQLException
  {
    String self = "(SELECT ID FROM " + DEVICES + " WHERE SELF=1)";
    StringBuilder relations = new StringBuilder("0");
    if (letters.indexOf('C') >= 0)
      relations.append(" OR d.PARENT=").append(self);
    if (letters.indexOf('P') >= 0)
      relations.append(" OR d.ID=(SELECT PARENT FROM " + DEVICES + " WHERE SELF=1)");
    if (letters.indexOf('M') >= 0)
      relations.append(" OR d.SERVES=").append(self);
    if (letters.indexOf('A') >= 0)
      relations.append(" OR d.ID=(SELECT SERVES FROM " + DEVICES + " WHERE SELF=1)");
    String id = first("SELECT d.ID FROM " + DEVICES + " d WHERE d.SELF=0 AND d.CALLERADDR=? AND (" + relations + ") ORDER BY d.ID", address);
    if (id == null)
      return null;
    Properties props = new Properties();
    props.setProperty("ID", id);
    return props;
  }

  public static String getParentID() throws SQLException
  {
    return first("SELECT PARENT FROM " + DEVICES + " WHERE SELF=1");
  }

  public static String[] getChildren() throws SQLException
  {
    List<String> children = column("SELECT ID FROM " + DEVICES + " WHERE PARENT=(SELECT ID FROM " + DEVICES + " WHERE SELF=1) ORDER BY ID");
    return children.toArray(new String[children.size()]);
  }

  public static boolean amIDBOnly()
  {
    try {
      return "1".equals(first("SELECT DBONLY FROM " + DEVICES + " WHERE SELF=1"));
    }
    catch (SQLException e) {
      Helper.defaultCatch(e);
      return false;
    }
  }

  public static Integer getMainVersion(String deviceId) throws SQLException
  {
    String version = first("SELECT MAINVERSION FROM " + DEVICES + " WHERE ID=?", deviceId);
    return version == null ? null : Integer.valueOf(version);
  }

  public static Integer getMainVersionSelf() throws SQLException
  {
    return Integer.valueOf(first("SELECT MAINVERSION FROM " + DEVICES + " WHERE SELF=1"));
  }

  public static boolean isSameDeviceVersion(String deviceId) throws SQLException
  {
    return getMainVersionSelf().equals(getMainVersion(deviceId));
  }

  /**
   * Uploads a file of the study (a DICOM file or a zip of them) to the target device; 0 when the target stored it, 1 when it
   * did not, -1 on an error. Without a session the call is made as @system.
   */
  public static int doUpload(String study, String folder, String fileName, String target, IMSession session)
  {
    try {
      RMIContext ctx = new RMIContext(new RmiSessionInfo(session == null ? "@system" : session.userId, session == null ? null : session._sid));
      UploadStudyCall call = new UploadStudyCall(new UploadStudyCall.Attributes(DotcomConfig.selfId(), target, folder + "/" + fileName, new String[] {study}));
      return Boolean.TRUE.equals(RMISubstituteCore.invokeThere(ctx, null, call)) ? 0 : 1;
    }
    catch (Exception e) {
      Helper.defaultCatch(e);
      return -1;
    }
  }
}
