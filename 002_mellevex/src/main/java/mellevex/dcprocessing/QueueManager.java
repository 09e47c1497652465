package mellevex.dcprocessing;

import java.io.IOException;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Runs the reader jobs of a Herpa, up to its thread_limit at once, and writes their records in the order they were added. */
public class QueueManager
{
  private final OutputStream m_out;
  private final int m_limit;
  private final ExecutorService m_pool;
  private final LinkedList<Future<byte[]>> m_jobs = new LinkedList<Future<byte[]>>();

  /** pool null: a pool of thread_limit threads of its own, which end when idle. */
  public QueueManager(Herpa herpa, OutputStream out, ExecutorService pool)
  {
    m_out = out;
    m_limit = herpa.THREAD_LIMIT;
    if (pool == null) {
      ThreadPoolExecutor own = new ThreadPoolExecutor(m_limit, m_limit, 10, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
      own.allowCoreThreadTimeOut(true);
      pool = own;
    }
    m_pool = pool;
  }

  public void addJob(Callable<byte[]> job) throws IOException
  {
    m_jobs.add(m_pool.submit(job));
    if (m_jobs.size() > m_limit)
      writeFirst();
  }

  /** Writes the records of the jobs still running. */
  public void finish() throws IOException
  {
    while (!m_jobs.isEmpty())
      writeFirst();
  }

  private void writeFirst() throws IOException
  {
    try {
      m_out.write(m_jobs.removeFirst().get());
    }
    catch (Exception e) {
      throw new IOException(e);
    }
  }
}
