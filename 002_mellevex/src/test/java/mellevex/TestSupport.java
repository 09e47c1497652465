package mellevex;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;

import java.io.File;
import java.sql.SQLException;
import java.sql.Statement;

/** What the tests share: small DICOM files made with dump2dcm, and SQL on the device's database. */
public class TestSupport
{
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
