/*
 * Abstract AsyncTask base with untyped parameters, progress and result, plus two inner classes; a
 * file description holds only a name.
 */
package in.bravebex.video.components;

import android.os.AsyncTask;

public abstract class SearchVideoFilesTask
        extends AsyncTask<Object, Object, Object> {
    public static final String TAG = SearchVideoFilesTask.class.getSimpleName();

    public class VideoFileDescriptionList {
    }

    public class VideoFileDescription {
        public String name;
    }
}
