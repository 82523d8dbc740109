package app.gesture;

/**
 * A single abstract method, so this can be implemented with a lambda.
 */
public interface ResultCallback {
    void onResult(ovh.plrapps.mapview.ReferentialData result);
}
