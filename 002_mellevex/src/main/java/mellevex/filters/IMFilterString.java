package mellevex.filters;

import mellevex.exception.IMException;
import mellevex.util.Helper;

import java.util.ArrayList;
import java.util.List;

/**
 * A user filter of one field: parts separated by unprotected ';', any of which may match.
 * Its global strictness (0 as each part says, 1 the value begins with the part, 2 it contains it)
 * overrides the strictness of the parts, and its negation negates the whole filter.
 */
public class IMFilterString
{
  int m_globalStrictness;
  boolean m_isGloballyNegated;
  private final List<IMFilterStringPart> m_parts = new ArrayList<IMFilterStringPart>();

  public IMFilterString(String filter, int globalStrictness, boolean isGloballyNegated) throws IMException
  {
    m_globalStrictness = globalStrictness;
    m_isGloballyNegated = isGloballyNegated;
    String rest = filter == null ? "" : filter;
    while (rest.length() > 0) {
      if (rest.startsWith(";")) {
        rest = rest.substring(1);
        continue;
      }
      IMFilterStringPart part = new IMFilterStringPart(this);
      rest = part.parseFilterStringPart(joinQuotedNameParts(rest));
      m_parts.add(part);
    }
  }

  public List<IMFilterStringPart> getParts()
  {
    return m_parts;
  }

  /**
   * The SQL condition on the field: the clauses of the parts combined with OR, negated as a whole if the filter is.
   * An empty filter or a part that restricts nothing selects every row; false parts select none.
   */
  public String getSQLClause(String field, boolean useConcat)
  {
    StringBuilder sb = new StringBuilder();
    boolean restrictive = !m_parts.isEmpty();
    for (IMFilterStringPart part : m_parts) {
      if (!part.isRestrictive())
        restrictive = false;
      else if (!part.isFalse())
        sb.append(sb.length() == 0 ? "(" : " OR ").append(part.getSQLClause(field, useConcat));
    }
    String clause = !restrictive ? "TRUE" : sb.length() == 0 ? "FALSE" : sb.append(")").toString();
    return m_isGloballyNegated ? "NOT " + clause : clause;
  }

  /**
   * A person name filter is made of quoted name parts, each followed by the name separator
   * (such as "SM*" "JO*"); they are joined into one quoted part matching the whole name.
   */
  private static String joinQuotedNameParts(String s)
  {
    int start = 0;
    while (start < s.length() && (s.charAt(start) == '~' || s.charAt(start) == '!'))
      start++;
    if (!s.startsWith("\"", start))
      return s;
    StringBuilder joined = new StringBuilder(s.substring(0, start + 1));
    String rest = s.substring(start + 1);
    while (true) {
      int closingQuote = Helper.findNextUnProtected(rest, '\"');
      if (closingQuote < 0)
        return s;
      joined.append(rest.substring(0, closingQuote));
      rest = rest.substring(closingQuote + 1);
      int nextQuote = rest.indexOf('\"');
      int semi = rest.indexOf(';');
      if (nextQuote < 0 || (semi >= 0 && semi < nextQuote))
        return joined.append('\"').append(rest).toString();
      joined.append(rest.substring(0, nextQuote));
      rest = rest.substring(nextQuote + 1);
    }
  }
}
