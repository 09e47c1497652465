package mellevex.imsession;

import com.calretro.rmisubstitute.iface.EradSession;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.util.MultipartRequest;

import java.io.PrintWriter;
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
  public String _sid = UUID.randomUUID().toString();
  public HttpServletRequest request;
  public PrintWriter out;
  public Properties sessionVariables = new Properties();
  public Map<String, Object> sessionStuff = new HashMap<String, Object>();
  private RmiSessionInfo m_rmiSessionInfo;

  /** A session of the user, now the current session of this thread. */
  public IMSession(String userId)
  {
    this.userId = userId;
    CURRENT.set(this);
    ACTIVITY.put(userId, System.currentTimeMillis());
  }

  /** The current session of this thread. */
  public static IMSession getSession()
  {
    return CURRENT.get();
  }

  /** The users of the sessions made on this device, and the time of their last activity. */
  public static Map<String, Long> getActivity()
  {
    return ACTIVITY;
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
