package mellevex.util;

import mellevex.imsession.IMEnvBase;

/** A named lock between threads and processes: its lock file in LOCK_VAR, made atomically by createLockFile. */
public class Lock
{
  private final String m_file;
  private final String m_owner;
  private boolean m_locked = false;

  public Lock(String name, String owner)
  {
    m_file = IMEnvBase.getEnv("LOCK_VAR") + "/" + name;
    m_owner = owner;
  }

  /** Waits up to timeout ms for the lock; false when it was not taken. */
  public boolean lock(long timeout)
  {
    long end = System.currentTimeMillis() + timeout;
    try {
      while (!Helper.createLockFile(m_file, false)) {
        if (System.currentTimeMillis() >= end) {
          Helper.ERRORLOG("Lock", m_owner + " could not take " + m_file + " within " + timeout + " ms");
          return false;
        }
        Thread.sleep(100);
      }
      m_locked = true;
    }
    catch (InterruptedException e) {
      Helper.defaultCatch(e);
    }
    return m_locked;
  }

  /** Releases the lock if it was taken. */
  public void unlock()
  {
    if (m_locked)
      Helper.removeLockFile(m_file);
    m_locked = false;
  }
}
