package mellevex.jsputil;

import mellevex.exception.IMGeneralException;
import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.imsession.IMSession;
import mellevex.util.Helper;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/** What the edit pages may change. */
public class EditToolbox
{
  /**
   * Refuses an edit of the study (of the field to the value; "" for the study as a whole) when its don't-edit flag is set
   * (Dcstudyattr DONTEDIT='true'), or when the flag cannot be read.
   */
  public static void isStudyEditable(IMSession session, String study, String field, String value) throws IMGeneralException
  {
    try {
      PreparedStatement ps = IMEnv.getDB().prepareStatement("SELECT 1 FROM " + IMEnvBase.getEnv("STUDYATTRTBL")
          + " WHERE STYIUID=? AND ANAME='DONTEDIT' AND AVALUE='true'");
      try {
        ps.setString(1, study);
        if (ps.executeQuery().next())
          throw new IMGeneralException("the study " + study + " must not be edited");
      }
      finally {
        ps.close();
      }
    }
    catch (SQLException e) {
      Helper.ERRORLOG("EditToolbox.isStudyEditable", study + ": " + Helper.toString(e));
      throw new IMGeneralException("cannot tell whether the study " + study + " may be edited");
    }
  }
}
