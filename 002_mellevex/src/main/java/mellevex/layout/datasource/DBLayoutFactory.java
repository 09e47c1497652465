package mellevex.layout.datasource;

import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;

/** The DB layouts of the worklist pages: the tables a layout type reads. */
public class DBLayoutFactory
{
  public static final String studyTable = IMEnvBase.getEnv("STUDYTBL");

  /** The tables of the layout type: the study table for "pacsStudy"; none for another type. */
  public static String[] getTablesInLayout(IMSession session, String layoutType)
  {
    return "pacsStudy".equals(layoutType) ? new String[] {studyTable} : new String[0];
  }
}
