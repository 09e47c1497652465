/*
 * Hands out the pieces between delimiters one at a time, m_pos marking where the next one starts;
 * an empty string gives no tokens at all.
 */
package mellevex.util;

/** Splits a string at a delimiter, keeping empty tokens ("a,,b" gives "a", "", "b"). */
public class IMStringTokenizer
{
  private final String m_data;
  private final char m_delim;
  private int m_pos = 0;
  private boolean m_done;

  public IMStringTokenizer(String data, char delim)
  {
    m_data = data;
    m_delim = delim;
    m_done = data.length() == 0;
  }

  public boolean hasMoreTokens()
  {
    return !m_done;
  }

  public String nextToken()
  {
    int end = m_data.indexOf(m_delim, m_pos);
    String token;
    // With no delimiter left, the rest (even if empty) is the last token, so "a," gives "a" and
    // then "".
    if (end < 0) {
      token = m_data.substring(m_pos);
      m_done = true;
    }
    else {
      token = m_data.substring(m_pos, end);
      m_pos = end + 1;
    }
    return token;
  }
}
