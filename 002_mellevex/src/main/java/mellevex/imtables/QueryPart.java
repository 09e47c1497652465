package mellevex.imtables;

/** A piece of SQL added to the condition of a worklist query, such as " OR STYIUID='...'". */
public class QueryPart
{
  private final String m_sql;

  public QueryPart(String sql)
  {
    m_sql = sql;
  }

  public String getSQL()
  {
    return m_sql;
  }
}
