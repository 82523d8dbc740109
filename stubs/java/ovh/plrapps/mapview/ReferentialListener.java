/*
 * Stand-in for ovh.plrapps:mapview (not served): ReferentialListener, told of every change of
 * scale, scroll or rotation of a MapView.
 */
package ovh.plrapps.mapview;

public interface ReferentialListener {
    void onReferentialChanged(ReferentialData referentialData);
}
