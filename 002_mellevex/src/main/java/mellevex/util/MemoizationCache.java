package mellevex.util;

/**
 * Abstract API for memoizing concerning code parts.
 * Invalidation of the value is supported.
 * The {@link #calculate()} abstract method will be run asynchronously
 * from a Collector Thread so that requesting the result may not block
 * (may block when result has been invalidated last but not farther as the invalidated value has not been calculated)
 * @param <T> - type of result
 */
public abstract class MemoizationCache<T>
{
    private T result = null;
    private boolean dirty = true;
    /**
     * Starts true, so the first getResult() waits for the first collection to finish.
     */
    private boolean needBlock = true;
    /**
     * Volatile so calculate() can poll isStopped() from the collector thread.
     */
    private volatile boolean stopped;
    private long lastCalculated = 0;
    private CollectorThread<T> collectorThread;
    private final long cacheExpiryMillis;
    private Exception exception;

    protected boolean isStopped() {
        return stopped;
    }

    protected MemoizationCache(long cacheExpiryMillis)
    {
        this.cacheExpiryMillis = cacheExpiryMillis;
        collectorThread = null;                                   // no thread yet
        exception = null;
    }

    public T getResult()
       throws Exception
    {
        synchronized( this )
        {
            // Waits until recollectDone() clears needBlock, so a collection must have been
            // started. The loop absorbs spurious wakeups.
            while( needBlock )
            {
                try { wait();}
                catch (InterruptedException ex) { Thread.currentThread().interrupt(); throw ex; }
            }
            /**
             * if the result has expired, mark it dirty and recollect
             */
            if (cacheExpiryMillis>0
                 && System.currentTimeMillis()
                    -lastCalculated > cacheExpiryMillis)
            {
                Helper.INFOLOG(getClass().getName()+": Result expired");
                dirty = true;
                startCollect();
            }
            /**
             * ending can only be reached when
             * - previously collector exec has succeeded and needBlock reset to false
             * - OR a blocking collect has failed and its exception is reported
             */
            if (exception != null)
            {
                // Set only when a blocking collection failed. Every call throws until a later
                // success clears it.
                throw new RuntimeException("No result available in cache", exception);
            }
            return result;
        } // sync
    }

    /**
     * Marks the result dirty and starts recollecting it.
     * <p>If the argument is true, following {@link #getResult()} calls block until
     * a new result is available, and a collection still running is discarded.</p>
     * @param resultInterestsPreviousTransaction
     */
    public void invalidateResult(boolean resultInterestsPreviousTransaction)
    {
        synchronized( this )
        {
            dirty = true;
            // The OR keeps an earlier blocking request in force.
            needBlock |= resultInterestsPreviousTransaction;  // could have been set already
            if (resultInterestsPreviousTransaction && collectorThread != null)
            {
                // The running collector's result will be discarded and a new collection started
                // when it finishes.
                stopped = true;
            }
            Helper.INFOLOG(getClass().getName()+": Invalidating result. Forced: "+resultInterestsPreviousTransaction+"; needBlock: "+this.needBlock);
        } // sync
        startCollect();
    }

    public void startCollect()
    {
        synchronized( this )
        {
            // Only one collector runs at a time. If one is running, the dirty flag makes
            // recollectDone() restart it.
            if (collectorThread == null)  // no thread running yet
            {
                collectorThread = new CollectorThread<T>(this);
                // Cleared at start, so an invalidation during this run sets it again and forces a
                // rerun.
                dirty = false;
                stopped = false;
                lastCalculated = System.currentTimeMillis();
            }
            else
                return;  // do not do lastCalculated
        }
        collectorThread.start();
    }
    // called from CollectorThread
    private void recollectDone(T result, Exception cause)
    {
        boolean restart = false;
        synchronized (this)
        {
            // Cleared first so startCollect() can create the next thread.
            collectorThread = null;
            if (stopped)
            {
                 restart = true;
            }
            else if (cause == null)
            {
                this.result = result;
                exception = null;
                Helper.INFOLOG(getClass().getName()+": Recollecting result finished");
                if (dirty)
                   restart = true;
                else
                {
                   needBlock = false;
                   notifyAll();
                }
            } else if (needBlock) {
                this.exception = cause;
                needBlock = false;
                notifyAll();
            } else if (dirty) {
                restart = true;
            }
        }
        if (cause != null)
        {
            Helper.ERRORLOG(getClass().getName()+": Recollecting result failed: "
                                              + Helper.throwable2String(cause));
        }

        // Restarts outside the lock, so the new thread starts without holding this monitor.
        if (restart)
           startCollect();
    }

    protected abstract T calculate() throws Exception;

    /** Calculates the result in the background and hands it to the cache. */
    static class CollectorThread<T> extends Thread
    {
        private final MemoizationCache<T> m_cache;

        CollectorThread(MemoizationCache<T> cache)
        {
            m_cache = cache;
        }

        public void run()
        {
            T res = null;
            Exception cause = null;
            try {
                res = m_cache.calculate();
            }
            catch (Exception e) {
                cause = e;
            }
            m_cache.recollectDone(res, cause);
        }
    }
}
