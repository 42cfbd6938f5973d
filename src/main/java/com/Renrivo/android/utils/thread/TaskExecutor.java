package com.Renrivo.android.utils.thread;

import android.os.AsyncTask;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Fuehrt Aufgaben im Hintergrund aus.
 */
public class TaskExecutor
{
    /**
     * Creates threads as needed and reuses idle ones; there is no upper limit, and the pool is
     * never shut down.
     */
    private static final ExecutorService m_executor = Executors.newCachedThreadPool();

    /** Fuehrt das Runnable in einem Hintergrund-Thread aus */
    public static void executeAsynchronous(Runnable _runnable)
    {
        m_executor.execute(_runnable);
    }

    /** Fuehrt das Runnable direkt im aufrufenden Thread aus */
    public static void executeSynchronous(Runnable _runnable)
    {
        // Exceptions from the runnable reach the caller.
        _runnable.run();
    }

    /** Startet den AsyncTask parallel zu anderen Tasks (Thread-Pool statt serieller Ausfuehrung) */
    @SafeVarargs
    public static <P, Q, R> void executeAsyncTask(AsyncTask<P, Q, R> _task, P... _params)
    {
        // Must be called on the main thread, and each AsyncTask instance can run only once.
        _task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, _params);
    }
}
