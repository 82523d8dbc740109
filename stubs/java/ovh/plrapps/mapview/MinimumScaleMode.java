/*
 * Stand-in for ovh.plrapps:mapview (not served): how the minimum scale of a MapView is chosen.
 * FILL: the map covers the view; FIT: the whole map fits in the view; NONE: MapViewConfiguration's
 * minimum scale.
 */
package ovh.plrapps.mapview;

public enum MinimumScaleMode {
    FILL, FIT, NONE
}
