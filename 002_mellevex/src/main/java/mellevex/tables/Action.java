package mellevex.tables;

import mellevex.imsession.IMSession;

import java.io.IOException;
import java.util.Properties;

/** What a table cell offers for its row, written as HTML. */
public abstract class Action
{
  protected Properties m_tableProperties;
  protected String m_title;
  /** The action's page refreshes itself, so what it writes is written anew on each refresh. */
  protected boolean m_isRefreshing = false;

  protected Action(Properties tableProperties, String title)
  {
    m_tableProperties = tableProperties;
    m_title = title;
  }

  /** The HTML of the action for the current row of the result, in the cell of the id. */
  public abstract String getContent(IMSession session, Result result, String cellID) throws IOException;

  /** The HTML of the action for the current row, outside of a cell. */
  public String getContent(IMSession session, Result result) throws IOException
  {
    return getContent(session, result, null);
  }
}
