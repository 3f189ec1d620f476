package com.Telvalin;

import android.os.AsyncTask;

/**
 * A background task that gets the details of a track for the track info dialog.
 * The activity keeps the running one so that it can cancel it; a cancelled task
 * reports nothing.
 */
abstract class TrackInfoTask<Source, Result> extends AsyncTask<Source, Void, Result>
{
}
