package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;
import mellevex.util.RunCommandResult;

import java.io.File;

/** Makes a missing thumbnail from its frame of the study's DICOM object, with dcmj2pnm. */
public class ThumbFileCreator
{
  private final String m_object;
  private final String m_frame;

  /** name: <study>/<FNAME>[-t<tag>]_<frame>.128x128t.cw1 */
  public ThumbFileCreator(Herpa herpa, String name)
  {
    String plain = Herpa.stripTag(name);
    int slash = plain.indexOf('/');
    int bar = plain.lastIndexOf('_');
    m_object = RepositoryHandler.getLocation(RepositoryHandler.DATA, plain.substring(0, slash)) + "/" + plain.substring(slash + 1, bar);
    m_frame = plain.substring(bar + 1, plain.indexOf('.', bar));
  }

  /** Writes the frame scaled to 128 pixels wide, as dcmj2pnm writes it by default (PGM/PPM). */
  public boolean create(File out)
  {
    return run(new String[] {IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmj2pnm", "+F", m_frame, "+Sxv", "128", m_object, out.getPath()});
  }

  /** Runs the dcmtk tool on the object; false (logged) when it fails. */
  static boolean run(String[] cmd)
  {
    RunCommandResult result = Helper.runCommandEx(cmd, null);
    if (result.getExitCode() != 0)
      Helper.ERRORLOG("ThumbFileCreator", Helper.array2String(cmd) + " failed: " + result.getError());
    return result.getExitCode() == 0;
  }
}
