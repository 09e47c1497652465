/*
 * Wraps a servlet request and passes parameter lookups straight to it; isMultiPart tells a
 * multipart form apart only by its content type prefix.
 */
package mellevex.util;

import java.util.Enumeration;

import javax.servlet.http.HttpServletRequest;

/** The parameters of a request, which may be a multipart form. */
public class MultipartRequest
{
  private final HttpServletRequest m_request;

  public MultipartRequest(HttpServletRequest request)
  {
    m_request = request;
  }

  public boolean isMultiPart()
  {
    // The content type is null when the request does not state one, hence the check.
    String type = m_request.getContentType();
    return type != null && type.startsWith("multipart/");
  }

  public Enumeration<String> getParameterNames()
  {
    return m_request.getParameterNames();
  }

  public String getParameter(String name)
  {
    return m_request.getParameter(name);
  }
}
