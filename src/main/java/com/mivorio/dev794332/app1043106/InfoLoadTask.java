package com.mivorio.dev794332.app1043106;

import android.os.AsyncTask;

/**
 * A track-info lookup started by a screen's progress dialog; the screen keeps it under this type
 * and stops it with cancel(true). Each lookup hands its result to its callback in onPostExecute,
 * on the main thread, so a cancelled lookup reports nothing.
 */
abstract class InfoLoadTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
