package mellevex.util;

import java.io.File;
import java.io.FilenameFilter;

/** Accepts plain files only. */
public class HelperClosure2 implements FilenameFilter
{
  public boolean accept(File dir, String name)
  {
    return new File(dir, name).isFile();
  }
}
