package mellevex.imsession;

import com.calretro.rmisubstitute.iface.EradSession;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.http.IMRequest;
import mellevex.util.MultipartRequest;

import java.io.PrintWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpServletRequest;

/** The session of a user on this device. The last activity of each user is kept. */
public class IMSession implements EradSession
{
  private static final ThreadLocal<IMSession> CURRENT = new ThreadLocal<IMSession>();
  private static final Map<String, Long> ACTIVITY = new ConcurrentHashMap<String, Long>();

  public final String userId;
  /** The id the user logged in with. */
  public final String regID;
  /** The user's rights, one letter each. */
  public String regRights = "";
  /** The host name the user's browser called. */
  public String httpx_host;
  public IMRequest imRequest;
  public String _sid = UUID.randomUUID().toString();
  public HttpServletRequest request;
  public PrintWriter out;
  public Properties sessionVariables = new Properties();
  public Map<String, Object> sessionStuff = new HashMap<String, Object>();
  private RmiSessionInfo m_rmiSessionInfo;
  private Map<String, String> m_userProps;

  /** A session of the user, now the current session of this thread. */
  public IMSession(String userId)
  {
    this.userId = userId;
    this.regID = userId;
    CURRENT.set(this);
    ACTIVITY.put(userId, System.currentTimeMillis());
  }

  /** The current session of this thread. */
  public static IMSession getSession()
  {
    return CURRENT.get();
  }

  /** Whether presentation states are served by a GetPbs servlet: this war maps none (web.xml). */
  public static boolean isGetPbsServlet()
  {
    return false;
  }

  /** The user whose profile (settings, group) the session uses: the user itself. */
  public String getProfileUser()
  {
    return userId;
  }

  /** The users of the sessions made on this device, and the time of their last activity. */
  public static Map<String, Long> getActivity()
  {
    return ACTIVITY;
  }

  /** Whether the name is a column of the user's ACCESSTBL row (a property a filter substitutes as $$name$$). */
  public boolean isUserProp(String name) throws SQLException
  {
    return getUserProps().containsKey(name);
  }

  /** The value of the column in the user's ACCESSTBL row; null when it has none. */
  public String getUserProp(String name) throws SQLException
  {
    return getUserProps().get(name);
  }

  private synchronized Map<String, String> getUserProps() throws SQLException
  {
    if (m_userProps == null) {
      Map<String, String> props = new HashMap<String, String>();
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT * FROM " + IMEnvBase.getEnv("ACCESSTBL") + " WHERE ID=?");
      try {
        ps.setString(1, userId);
        ResultSet rs = ps.executeQuery();
        if (rs.next()) {
          ResultSetMetaData md = rs.getMetaData();
          for (int i = 1; i <= md.getColumnCount(); i++)
            props.put(md.getColumnLabel(i), rs.getString(i));
        }
      }
      finally {
        ps.close();
      }
      m_userProps = props;
    }
    return m_userProps;
  }

  public void setRmiSessionInfo(RmiSessionInfo info)
  {
    m_rmiSessionInfo = info;
  }

  public MultipartRequest getMpRequest()
  {
    return new MultipartRequest(request);
  }

  public boolean isNetscape()
  {
    String agent = request == null ? null : request.getHeader("User-Agent");
    return agent != null && agent.contains("Netscape");
  }
}
