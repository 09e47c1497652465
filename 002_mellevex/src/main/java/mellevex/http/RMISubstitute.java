package mellevex.http;

import com.calretro.rmisubstitute.RMIContext;
import com.calretro.rmisubstitute.RMISubstituteCore;
import com.calretro.rmisubstitute.param.RmiSessionInfo;

import mellevex.imsession.IMSession;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/** Serves /RMISubstitute/*: the calls of other devices run here. */
public class RMISubstitute extends HttpServlet
{
  private static final long serialVersionUID = 1L;

  protected void doGet(HttpServletRequest request, HttpServletResponse response)
  {
    RMISubstituteCore.invokeHere(request, response);
  }

  protected void doPost(HttpServletRequest request, HttpServletResponse response)
  {
    RMISubstituteCore.invokeHere(request, response);
  }

  /** A context for calls made on behalf of the session: its chain starts with this device. */
  public static RMIContext getContext(IMSession session)
  {
    RMIContext context = new RMIContext(new RmiSessionInfo(session.userId, session._sid));
    context.setSession(session);
    return context;
  }
}
