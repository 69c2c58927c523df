/*
 * Deletes a content URI through the context's ContentResolver on an AsyncTask background thread,
 * returning null.
 */
package app;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;

public final class DeleteScreenshotTask extends AsyncTask
{
    public final Context context;

    public DeleteScreenshotTask(Context context)
    {
        this.context = context;
    }

    @Override
    public final Object doInBackground(Object[] params)
    {
        Uri[] uriArr = (Uri[])params;
        try
        {
            // Only a call with exactly one URI deletes anything; an empty or longer array is
            // ignored, and any failure from the resolver is swallowed.
            if (uriArr.length == 1)
            {
                Uri uri = uriArr[0];
                this.context.getContentResolver().delete(uri, null, null);
            }
        }
        catch (Exception e)
        {
        }
        return null;
    }
}
