package app.dialog;

import android.content.Context;
import android.content.res.Resources;

/**
 * The system navigation mode the layouts adapt to: 0 three buttons, 1 two buttons, 2 gestures, and
 * -1 when the system does not tell.
 */
public final class SubscriptionStatus {
    private SubscriptionStatus() {
    }

    public static int getStatus(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("config_navBarInteractionMode", "integer", "android");
        if (id == 0) {
            return -1;
        }
        try {
            return resources.getInteger(id);
        } catch (Resources.NotFoundException e) {
            return -1;
        }
    }
}
