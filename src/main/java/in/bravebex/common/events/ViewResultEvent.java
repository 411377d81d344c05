package in.bravebex.common.events;

import android.view.View;

/**
 * The view the activity made for a ViewEvent with the same tag.
 */
public class ViewResultEvent {

    public final String tag;
    public final View view;

    public ViewResultEvent(String tag, View view) {
        this.tag = tag;
        this.view = view;
    }
}
