package tasks;

import android.app.Activity;

/**
 * Runs doInBackground on a thread of its own; onPreExecute, onProgressUpdate, onPostExecute and
 * onCancelled run on the activity's UI thread.
 */
public abstract class BackgroundTask {
    private final Activity activity;
    private volatile boolean cancelled = false;

    public BackgroundTask(Activity activity) {
        this.activity = activity;
    }

    public void execute() {
        onPreExecute();
        new Thread(new Runnable() {
            @Override
            public void run() {
                doInBackground();
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cancelled)
                            onCancelled();
                        else
                            onPostExecute();
                    }
                });
            }
        }).start();
    }

    public boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return true;
    }

    /**
     * Hands the array itself, unchanged, to onProgressUpdate on the UI thread.
     */
    protected void publishProgress(final Object[] values) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    protected void onPreExecute() {
    }

    protected abstract String doInBackground();

    protected void onProgressUpdate(Object[] values) {
    }

    protected void onPostExecute() {
    }

    protected void onCancelled() {
    }
}
