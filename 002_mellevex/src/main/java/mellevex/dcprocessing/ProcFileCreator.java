package mellevex.dcprocessing;

import mellevex.imsession.IMEnvBase;
import mellevex.util.RepositoryHandler;

import java.io.File;

/** Makes a missing processed file of the study's DICOM object: the object as dcmconv writes it. */
public class ProcFileCreator
{
  private final String m_object;

  public ProcFileCreator(Herpa herpa, String study, String fileName)
  {
    m_object = RepositoryHandler.getLocation(RepositoryHandler.DATA, study) + "/" + fileName;
  }

  public boolean create(File out)
  {
    return ThumbFileCreator.run(new String[] {IMEnvBase.getEnv("DCMTK_HOME") + "/bin/dcmconv", m_object, out.getPath()});
  }
}
