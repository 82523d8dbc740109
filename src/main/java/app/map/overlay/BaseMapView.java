package app.map.overlay;

import android.view.View;

/**
 * Abstract View base with no members of its own.
 */
public abstract class BaseMapView extends View {
}
