package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.Helper;
import mellevex.util.RepositoryHandler;

import java.io.File;

/** Makes a missing processed file of the study's DICOM object: the object as dcmconv writes it. */
public class ProcFileCreator
{
  private final Herpa m_herpa;
  private final String m_object;

  public ProcFileCreator(Herpa herpa, String study, String fileName)
  {
    m_herpa = herpa;
    m_object = RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/" + fileName;
  }

  /** Made into the Herpa's temp directory, it has the coercion file applied: one dcmodify modification "(gggg,eeee)=value" a line. */
  public boolean create(File out)
  {
    boolean made = ThumbFileCreator.run(new String[] {IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmconv", m_object, out.getPath()});
    if (out.getParentFile().equals(m_herpa.m_blTempDir))
      for (String mod : Helper.readTextFile(m_herpa.m_blCoercionFile.getPath()).split("\n"))
        made = made && (mod.trim().length() == 0 || ThumbFileCreator.run(new String[] {IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmodify", "-nb", "-m", mod.trim(), out.getPath()}));
    return made;
  }
}
