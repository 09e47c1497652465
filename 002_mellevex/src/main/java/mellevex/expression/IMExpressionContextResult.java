package mellevex.expression;

import mellevex.exception.IMException;
import mellevex.imtables.IMBaseFieldManager;
import mellevex.tables.Result;

import java.sql.SQLException;

/**
 * The current row of a result as the context of calculated fields. The expression of a field in the layout type
 * ($CONF/calcfields.rec) joins terms with '+': a field code stands for the row's value ("" when it has none), a
 * double-quoted term for its text; the value is the terms' texts one after the other.
 */
public class IMExpressionContextResult
{
  private final Result m_result;
  private final String m_layoutType;

  public IMExpressionContextResult(Result result, String layoutType)
  {
    m_result = result;
    m_layoutType = layoutType;
  }

  /** The value of the calculated field in the current row. */
  public String getActualValue(String colId) throws IMException, SQLException
  {
    String expr = IMBaseFieldManager.staticGetCalcExpression(m_layoutType, colId);
    if (expr == null)
      throw new IMException("no expression for " + m_layoutType + "." + colId);
    StringBuilder value = new StringBuilder();
    for (String term : expr.split("\\+")) {
      term = term.trim();
      if (term.length() > 1 && term.startsWith("\"") && term.endsWith("\""))
        value.append(term, 1, term.length() - 1);
      else
        value.append(m_result.getValue(term, ""));
    }
    return value.toString();
  }
}
