package mellevex.imtables;

import mellevex.imsession.IMEnvBase;
import mellevex.tables.Result;
import mellevex.tables.TableParams;
import mellevex.util.Helper;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/** The archived studies of this device (ARCHIVETBL) that match the params' filters, with the archive (RSRC) holding each. */
public class ArchivesResult extends Result
{
  private static final String ARCHIVETBL = IMEnvBase.getEnv("ARCHIVETBL");

  private final String m_archive;
  private final boolean m_oneRowPerStudy;
  private String m_query;

  /** The studies of the archive (every archive when null); oneRowPerStudy keeps the first archive of a study only. */
  public ArchivesResult(ArchivesFieldManager fm, TableParams tp, String archive, boolean oneRowPerStudy)
  {
    super(fm, tp, null);
    m_requiredFields = new String[] {"SYUI", "RSRC"};
    m_archive = archive;
    m_oneRowPerStudy = oneRowPerStudy;
  }

  public boolean generateResult()
  {
    if (m_rows != null)
      return true;
    try {
      m_query = "SELECT " + IMBaseFieldManager.staticGetSelectList(getFields(m_tableParams.getFields()), ARCHIVETBL) + " FROM " + ARCHIVETBL
          + " WHERE " + IMBaseFieldManager.staticGetFilterClause(m_tableParams.getFilters(), ARCHIVETBL)
          + (m_archive == null ? "" : " AND RSRC='" + Helper.sqlEncode(m_archive) + "'") + " ORDER BY STYIUID, RSRC";
      m_rows = readRows(m_query);
      Set<String> studies = new HashSet<String>();
      for (Iterator<Map<String, String>> it = m_rows.iterator(); m_oneRowPerStudy && it.hasNext();) {
        if (!studies.add(it.next().get("SYUI")))
          it.remove();
      }
      return true;
    }
    catch (Exception e) {
      Helper.ERRORLOG("ArchivesResult.generateResult", m_query + ": " + Helper.throwable2String(e));
      return false;
    }
  }

  public String getRecordSource()
  {
    return "ARCHIVE";
  }

  /** The query last run. */
  public String getDebug()
  {
    return m_query;
  }
}
