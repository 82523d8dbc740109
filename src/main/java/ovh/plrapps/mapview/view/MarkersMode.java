package ovh.plrapps.mapview.view;

import android.content.Context;
import android.view.View;

/**
 * This class is the base for markers options.
 */

public abstract class MarkersMode {
    /**
     * Same as passing null params; neither constructor stores the context, so subclasses needing
     * it must keep their own reference.
     */
    public MarkersMode(Context context) {
        this(context, null);
    }

    public MarkersMode(Context context, Object someParams) {
        // Extra parameters are currently ignored.
    }

    /**
     * @return whether the passed view is an AP marker.
     */
    public abstract boolean isAPMarker(View view);

    /**
     * Called to remove an AP marker.
     * @param view  The marker view to remove.
     * @return true if it has been successfully removed and false if not.
     */
    public abstract boolean removeAPMarker(View view, boolean animated);

    /**
     * Called to set the type (level) of the AP and STA markers.
     */
    public abstract void setMarkersType(View view, boolean ap, int level);
}
