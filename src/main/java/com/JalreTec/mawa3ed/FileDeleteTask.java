package com.JalreTec.mawa3ed;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes a file off the UI thread and tells its listener, on the UI thread, whether it is gone.
 */
public class FileDeleteTask extends AsyncTask< String, Void, Boolean >
{
    public interface DeleteResultListener
    {
        void onDeleteResult( boolean result );
    }

    private final DeleteResultListener listener;

    public FileDeleteTask( DeleteResultListener listener )
    {
        this.listener = listener;
    }

    @Override
    protected Boolean doInBackground( String... paths )
    {
        File file = new File( paths[0] );
        return file.delete() || !file.exists();
    }

    @Override
    protected void onPostExecute( Boolean result )
    {
        if ( listener != null ) {
            listener.onDeleteResult( result );
        }
    }
}
