package app.map.overlay;

import android.content.Context;
import android.view.View;

/**
 * Abstract View base with only the View constructor.
 */
public abstract class BaseMapView extends View {

    public BaseMapView(Context context) {
        super(context);
    }
}
