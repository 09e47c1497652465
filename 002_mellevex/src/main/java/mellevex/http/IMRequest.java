package mellevex.http;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/** Reads the parameters of a request. */
public class IMRequest
{
  private final HttpServletRequest m_request;

  public IMRequest(HttpServletRequest request)
  {
    m_request = request;
  }

  public Enumeration<String> getParameterNames()
  {
    return m_request.getParameterNames();
  }

  /** The value of the parameter; null when it is absent. */
  public String getVal(String name)
  {
    return m_request.getParameter(name);
  }

  /** The values of the parameter; empty when it is absent. */
  public String[] getVals(String name)
  {
    String[] vals = m_request.getParameterValues(name);
    return vals == null ? new String[0] : vals;
  }
}
