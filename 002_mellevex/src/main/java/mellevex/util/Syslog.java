/*
 * Appends timestamped lines to $LOG/mellevex.log, opening the file again for each line. Instance
 * lines carry facility, level name and name, while debugLog lines go out only if debug was on when
 * the class loaded. The synchronized write keeps lines from threads apart, and a failed write goes
 * to standard error instead.
 */
package mellevex.util;

import mellevex.imsession.IMEnv;
import mellevex.imsession.IMEnvBase;

import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/** Writes log lines into the device's log, $LOG/mellevex.log; debug lines only while $CONF/syslog.cfg has debug=true. */
public class Syslog
{
  private static final String[] LEVELS = {"EMERG", "ALERT", "CRIT", "ERROR", "WARNING", "NOTICE", "INFO", "DEBUG"};
  /**
   * Read once at class load, so later edits to syslog.cfg are not seen by this process.
   */
  private static final boolean DEBUG_ENABLED =
    "true".equals(IMEnv.getConfigProperty(IMEnvBase.getEnv("CONF") + "/syslog.cfg", "debug", "false"));

  private final String m_name;
  private final String m_facility;

  public Syslog(String name, int options, String facility)
  {
    m_name = name;
    m_facility = facility;
  }

  public void syslog(int level, String msg)
  {
    // level must index LEVELS, 0 (EMERG) to 7 (DEBUG); otherwise this throws. For example, level 3
    // with facility "F" and name "N" gives "F.ERROR N: msg".
    write(m_facility + "." + LEVELS[level] + " " + m_name + ": " + msg);
  }

  public static boolean debugLogEnabled()
  {
    return DEBUG_ENABLED;
  }

  public static void debugLog(String comp, String msg)
  {
    if (DEBUG_ENABLED)
      write("DEBUG " + comp + ": " + msg);
  }

  private static synchronized void write(String line)
  {
    String log = IMEnvBase.getEnv("LOG");
    String stamp = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS").format(new Date());
    try {
      FileOutputStream out = new FileOutputStream(log + "/mellevex.log", true);
      try {
        out.write((stamp + " " + line + "\n").getBytes("UTF-8"));
      }
      finally {
        out.close();
      }
    }
    catch (IOException e) {
      System.err.println(stamp + " " + line);
    }
  }
}
