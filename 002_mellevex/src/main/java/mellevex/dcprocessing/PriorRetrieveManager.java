package mellevex.dcprocessing;

import mellevex.imsession.IMSession;
import mellevex.imtables.RelevantResult;

import java.util.HashSet;
import java.util.Set;

/** Decides which prior studies are retrieved from the archives automatically. */
public class PriorRetrieveManager
{
  /** The automatic retrieves for the priors of one study: every relevant study held in an archive only. */
  public static class SinglePriorRetrieveManager
  {
    private final String m_study;
    private final Set<String> m_autoRetrieves = new HashSet<String>();

    SinglePriorRetrieveManager(String study)
    {
      m_study = study;
    }

    /** Takes the archived rows of the relevant studies (but the study itself) as the ones to retrieve; the result is then reset. */
    public void process(RelevantResult result, IMSession session)
    {
      result.reset();
      while (result.next()) {
        String study = result.getValue("SYUI");
        if ("ARCHIVE".equals(result.getRecordSource()) && !m_study.equals(study))
          m_autoRetrieves.add(study);
      }
      result.reset();
    }

    public boolean isAutoRetrieveStudy(String study)
    {
      return m_autoRetrieves.contains(study);
    }
  }

  public static SinglePriorRetrieveManager createSingleRetrieveManager(IMSession session, String study)
  {
    return new SinglePriorRetrieveManager(study);
  }
}
