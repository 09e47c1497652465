package mellevex.tables;

import mellevex.imsession.IMSession;
import mellevex.util.Helper;

/**
 * A link for the row: its URL, content and title name the row's values as $$CODE$$ (URL-encoded in the URL, HTML-encoded
 * elsewhere). A row without a value of the ID field has no link.
 */
public class LinkAction extends Action
{
  private final String m_idField;
  private final String m_url;
  private final String m_content;

  public LinkAction(TableDescriptor td, String idField, String url, String content, String title)
  {
    super(td.getTableProperties(), title);
    m_idField = idField;
    m_url = url;
    m_content = content;
  }

  public String getContent(IMSession session, Result result, String cellID)
  {
    if (result.getValue(m_idField) == null)
      return "";
    return "<A HREF=\"" + substitute(m_url, result, true) + "\" TITLE=\"" + substitute(m_title, result, false) + "\">"
        + substitute(m_content, result, false) + "</A>";
  }

  private static String substitute(String text, Result result, boolean url)
  {
    StringBuilder sb = new StringBuilder();
    int start = 0;
    int pos;
    while ((pos = text.indexOf("$$", start)) != -1) {
      int end = text.indexOf("$$", pos + 2);
      if (end == -1)
        break;
      String value = result.getValue(text.substring(pos + 2, end), "");
      sb.append(text, start, pos).append(url ? Helper.URLEncode(value) : Helper.htmlEncode(value));
      start = end + 2;
    }
    return sb.append(text.substring(start)).toString();
  }
}
