/*
 * Runs a task in three steps: onPreExecute on the caller's thread, doInBackground on a background
 * thread, then onPostExecute posted to the main looper, with status moving from PENDING through
 * RUNNING to FINISHED.
 */
package app.core.helper;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on one background thread, in order, and the other steps on the main thread.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    /**
     * Static and single-threaded, so tasks of every subclass wait behind each other in the order
     * execute was called.
     */
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();
    private volatile TaskStatus status = TaskStatus.PENDING;

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onProgressUpdate(Progress... values) {
    }

    public void onPostExecute(Result result) {
    }

    public final TaskStatus getStatus() {
        return status;
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        status = TaskStatus.RUNNING;
        onPreExecute();
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                // The result is posted to the main looper so onPostExecute can touch views.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                        // Set after onPostExecute returns, so that method still sees RUNNING.
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }
}
