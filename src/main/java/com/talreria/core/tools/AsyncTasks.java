/*
 * Base AsyncTask types that record an exception from background work and log it at debug level on
 * the UI thread once the task ends. VoidTask only logs. PostExecutorTask logs and then passes the
 * result to a PostExecutor callback. Subclasses set error, errorMsg and optionally TAG inside
 * doInBackground.
 */
package com.talreria.core.tools;

import android.os.AsyncTask;
import android.util.Log;

public class AsyncTasks {

    public interface PostExecutor<T> {
        void onPostExecute(T result);
    }

    public static abstract class VoidTask extends AsyncTask<Void, Void, Void> {

        protected Exception error;
        protected String errorMsg = "";
        protected String TAG = VoidTask.class.getSimpleName();

        @Override
        protected void onPostExecute(Void result) {
            if (error != null) {
                Log.d(TAG, errorMsg, error);
            }
        }
    }

    public static abstract class PostExecutorTask<T> extends AsyncTask<Void, Void, T> {

        protected String TAG = PostExecutorTask.class.getSimpleName();
        protected PostExecutor<T> postExecutor;
        protected Exception error;
        protected String errorMsg = "";

        public PostExecutorTask(PostExecutor<T> postExecutor) {
            this.postExecutor = postExecutor;
        }

        @Override
        protected void onPostExecute(T result) {
            if (error != null) {
                Log.d(TAG, errorMsg, error);
            }
            // The callback runs even after a failure, and it receives whatever doInBackground
            // returned.
            this.postExecutor.onPostExecute(result);
        }
    }
}
