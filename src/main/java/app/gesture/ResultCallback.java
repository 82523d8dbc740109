package app.gesture;

/**
 * A single abstract method, so this can be implemented with a lambda. It is the map view's
 * referential listener: a change of scale, scroll or rotation comes as onResult.
 */
public interface ResultCallback extends ovh.plrapps.mapview.ReferentialListener {
    void onResult(ovh.plrapps.mapview.ReferentialData result);

    @Override
    default void onReferentialChanged(ovh.plrapps.mapview.ReferentialData referentialData) {
        onResult(referentialData);
    }
}
