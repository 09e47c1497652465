package mellevex.util;

/** Splits a value list at the delimiters not protected by a backslash; unprotect removes the protecting backslashes. */
public class ValTokenizer
{
  private String m_rest;
  private final char m_delim;
  private final boolean m_unprotect;

  public ValTokenizer(String data, char delim, boolean unprotect)
  {
    m_rest = data;
    m_delim = delim;
    m_unprotect = unprotect;
  }

  public boolean hasMoreTokens()
  {
    return m_rest != null;
  }

  public String nextToken()
  {
    int pos = Helper.findNextUnProtected(m_rest, m_delim);
    String token;
    if (pos < 0) {
      token = m_rest;
      m_rest = null;
    }
    else {
      token = m_rest.substring(0, pos);
      m_rest = m_rest.substring(pos + 1);
    }
    return m_unprotect ? Helper.unprotect(token) : token;
  }
}
