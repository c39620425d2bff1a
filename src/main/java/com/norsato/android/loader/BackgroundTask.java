package com.norsato.android.loader;

import android.os.AsyncTask;

/**
 * Work off the main thread with its result handed back on the main thread: the framework's
 * AsyncTask under the name the app's tasks extend.
 */
public abstract class BackgroundTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
