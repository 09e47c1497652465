package mellevex.jsputil;

import mellevex.filters.IMFilterStringPart;
import mellevex.imsession.IMSession;
import mellevex.imtables.ArchivesFieldManager;
import mellevex.imtables.ArchivesResult;
import mellevex.imtables.WorklistResult;
import mellevex.imtables.WorklistTableParams;
import mellevex.tables.Result;
import mellevex.tables.TableParams;

import java.util.Properties;

/** Finds a study by its UID, positioned before its row. */
public class StudyFinder
{
  /** The archive fields for automatic retrieves, of this device's archive list. */
  public static final ArchivesFieldManager ARFM_AUTO = new ArchivesFieldManager(ArchivesFieldManager.MODE.AUTORETRIEVES, ArchivesFieldManager.ISSUER.LOCAL);

  /** The study in the local worklist, with the fields, whatever the global restriction of the current session's user. */
  public static Result getWorklistResultSYUI(String study, String[] fields)
  {
    IMSession session = IMSession.getSession();
    WorklistTableParams params = new WorklistTableParams(session == null ? null : session.userId);
    params.setDefaultFilters(filter(study));
    params.setDefaultFields(fields);
    WorklistResult wr = new WorklistResult(session, params, true, false);
    wr.ignoreGlobalRestriction();
    return wr;
  }

  /** The study in the archive list, with the fields, each archive holding it a row. */
  public static Result getArchiveResultSYUI(String study, String[] fields, ArchivesFieldManager fm)
  {
    TableParams params = new TableParams();
    params.setDefaultFilters(filter(study));
    params.setDefaultFields(fields);
    return new ArchivesResult(fm, params, null, false);
  }

  private static Properties filter(String study)
  {
    Properties filter = new Properties();
    filter.setProperty("SYUI", "\"" + IMFilterStringPart.protectWildcardsAndQuotes(study) + "\"");
    return filter;
  }
}
