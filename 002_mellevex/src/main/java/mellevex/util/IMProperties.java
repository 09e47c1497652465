package mellevex.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/** Properties read from key=value files. */
public class IMProperties extends Properties
{
  private static final long serialVersionUID = 1L;

  /** Adds the keys of the file; a missing file adds nothing. Returns whether the file was read. */
  public boolean recRead(String fileName)
  {
    try {
      InputStream in = new FileInputStream(fileName);
      try {
        load(in);
      }
      finally {
        in.close();
      }
      return true;
    }
    catch (IOException e) {
      return false;
    }
  }
}
