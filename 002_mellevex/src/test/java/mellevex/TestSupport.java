package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

/** What the tests share: small DICOM files made with dump2dcm, and SQL on the device's database. */
public class TestSupport
{
  /** Secondary capture image storage. */
  public static final String SC = "1.2.840.10008.5.1.4.1.1.7";

  /** Writes a DICOM object of the study; extra lines are dump lines such as "(0010,0010) PN [DOE^JOHN]". */
  public static File makeDicom(File out, String study, String sop, String sopClass, String... extra) throws Exception
  {
    StringBuilder dump = new StringBuilder("(0008,0016) UI [" + sopClass + "]\n(0008,0018) UI [" + sop + "]\n"
        + "(0020,000d) UI [" + study + "]\n(0020,000e) UI [" + study + ".1]\n");
    for (String line : extra)
      dump.append(line).append('\n');
    File txt = new File(out.getPath() + ".txt");
    out.getParentFile().mkdirs();
    Helper.writeTextFile(txt.getPath(), dump.toString());
    String[] cmd = {IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dump2dcm", txt.getPath(), out.getPath()};
    if (Helper.runCommandEx(cmd, null).getExitCode() != 0)
      throw new Exception("dump2dcm failed for " + out);
    txt.delete();
    return out;
  }

  /** A study row whose one object, its MINSOPIUID, is the DICOM file DATA/<study>/obj.dcm with the extra lines. */
  public static File makeStudy(String study, String... extra) throws Exception
  {
    String sop = study + ".1.1";
    sql("INSERT INTO Dcstudy (STYIUID, MINSOPIUID) VALUES ('" + study + "', '" + sop + "')",
        "INSERT INTO Dcobject (STYIUID, SOPIUID, SOPCLUID, FNAME) VALUES ('" + study + "', '" + sop + "', '" + SC + "', 'obj.dcm')");
    return makeDicom(new File(RepositoryHandler.getLocation(RepositoryHandler.DATA, study), "obj.dcm"), study, sop, SC, extra);
  }

  public static void sql(String... statements) throws SQLException
  {
    Statement st = IMEnv.getDB().createStatement();
    try {
      for (String s : statements)
        st.executeUpdate(s);
    }
    finally {
      st.close();
    }
  }

  public static String unique(String prefix)
  {
    return prefix + System.nanoTime();
  }
}
