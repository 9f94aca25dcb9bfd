package alt.android.os;

/**
 * The app's background task. Subclasses use it as they would {@link android.os.AsyncTask}: the
 * work runs through the platform's task, so onPreExecute runs on the calling thread,
 * doInBackground on the platform's background executor and onPostExecute on the main thread.
 */
public abstract class AsyncTask<Params, Progress, Result> {

    private final PlatformTask mTask = new PlatformTask();

    /**
     * Runs on the thread that calls execute, before the background work starts.
     */
    protected void onPreExecute() {
    }

    protected abstract Result doInBackground(Params... params);

    /**
     * Runs on the main thread with the result of doInBackground.
     */
    protected void onPostExecute(Result result) {
    }

    /**
     * Starts the task. Like the platform's task, each instance may be executed only once.
     */
    @SafeVarargs
    public final AsyncTask<Params, Progress, Result> execute(Params... params) {
        mTask.execute(params);
        return this;
    }

    /**
     * Forwards the platform's callbacks to this task.
     */
    private final class PlatformTask extends android.os.AsyncTask<Params, Progress, Result> {

        @Override
        protected void onPreExecute() {
            AsyncTask.this.onPreExecute();
        }

        @Override
        protected Result doInBackground(Params... params) {
            return AsyncTask.this.doInBackground(params);
        }

        @Override
        protected void onPostExecute(Result result) {
            AsyncTask.this.onPostExecute(result);
        }
    }
}
