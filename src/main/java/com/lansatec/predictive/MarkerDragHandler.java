package com.lansatec.predictive;

import android.graphics.RectF;
import android.view.View;

/**
 * <h1>MarkerDragHandler</h1>
 *
 * Drag listener for the first, second and middle markers of a wall. Moves the dragged marker,
 * keeps the other markers of the wall in step, snaps end points to an axis when the plan view is
 * locked, and shifts the plan view's origin when a marker is dragged close to the edge of the
 * visible area.
 */
public class MarkerDragHandler
        implements MarkerTouchListener.DragListener {
    /**
     * The wall's markers are reached through the dragged view's MarkerPoints and WallView, so a
     * handler only works for a view that is a MarkerView with both set.
     */
    private MarkerType markerType;
    private WallEditorView planView;

    // true when the wall is straight or its arc fits within the visible plan area
    private boolean isMarkerInBounds(View v){
        // Views that are not markers, or markers with no wall view, never block the rest of the
        // update.
        if (!(v instanceof MarkerView m) ||
                m.getMarkerPoints() == null || m.getMarkerPoints().getWallView() ==
                null){
            return true;
        }

        MarkerView m1,m2;
        m1 = m.getMarkerPoints().getWallView().getMarker(MarkerType.FIRST);
        m2 = m.getMarkerPoints().getWallView().getMarker(MarkerType.SECOND);

        // A curve angle of zero means a straight wall, which is always treated as in bounds.
        double a = m1.getMarkerPoints().getWallView().getWall().getCurveAngle();
        if (a == 0){
            return true;
        }
        // These read the markers' stored positions, which onMarkerMoved has already updated before
        // calling this.
        Point3 f = new Point3(m1.getInitialX(), m1.getInitialY());
        Point3 s = new Point3(m2.getInitialX(), m2.getInitialY());
        // Visible area in unscaled plan units, e.g. a 1080 x 1920 view at scale 2 gives a 540 x
        // 960 rectangle.
        RectF realScreenRect = new RectF(0, 0, this.planView.getWidth()/this.planView.getScale(),
                this.planView.getHeight()/this.planView.getScale());
        return  GeometryUtils.arcFitsWithin(realScreenRect, f, s, a);
    }

    /**
     * Shifts the plan origin by one scaled 16 dp marker size toward the side the point lies on,
     * per axis, when the point comes within two marker sizes of that edge of the viewport, unless
     * the viewport already reaches the model edge on that side.
     */
    private void snapToWallEdge(double newWorldX, double newWorldY) {
        float scale = this.planView.getScale();

        // --- Screen geometry ---
        float screenWidth = (this.planView.getModel().getScaleZonePx() *
                this.planView.getScaleZonePx());
        float screenHeight = (this.planView.getModel().getScaleZoneRatio() *
                this.planView.getScaleZonePx());

        float screenWidthMdp = this.planView.getPredictiveWidth() / scale;
        float screenHeightMdp = this.planView.getPredictiveHeight() / scale;

        // Track origin movement
        int newOriginX = (int) this.planView.getModel().getHost().toDp(0);
        int newOriginY = (int) this.planView.getModel().getHost().toPixels(0);
        // The buffer is two marker sizes, while each shift moves the origin by only one.
        float safeBuffer = (MarkerView.getScaledSixteenDp(this.planView.getContext(),
                scale) * 2.0f);

        boolean snappedX = false;
        boolean snappedY = false;
        int centerOffsetAlongScreenX = 0;
        int centerOffsetAlongScreenY = 0;


        // ---------------------------
        // X-axis Safe Zone Snap
        // ---------------------------
        int directionX = 0; // +1 = right of center, -1 = left of center
        // Dividing both sides by a positive scale does not change the comparison; a point exactly
        // on the center counts as left (-1).
        if (newWorldX/scale > this.planView.getCenterX() / scale) {
            directionX = +1;
        }else{
            directionX = -1;
        }

        // Skipped when half the visible width already exceeds the distance from the center to the
        // right model edge, so the origin never shifts past it.
        if (directionX == 1 && (screenWidthMdp/2.0f) > (screenWidth -
                this.planView.getCenterX() / scale ) )
        {
            // Viewport already reaches the right edge
        } else if (directionX == -1 && (screenWidthMdp/2.0f) > (this.planView.getCenterX() /
                scale)) {
            // Viewport already reaches the left edge
        } else if ((((screenWidthMdp/2.0f) + directionX * ((this.planView.getCenterX()/scale) -
                (newWorldX/scale) ) ) <   (safeBuffer))) {

            // Point is within the buffer of the viewport edge: shift the origin
            snappedX = true;
            // Reached when the distance from the point to the viewport edge on its side is under
            // the buffer, e.g. half width 200, center 500, point 690, direction +1: 200 + (500 -
            // 690) = 10.
            newOriginX  = (int) (this.planView.getModel()
                    .getHost().toDp(0) + directionX *
                    MarkerView.getScaledSixteenDp(this.planView
                    .getContext(), scale));
            centerOffsetAlongScreenX = 1;
        }

        // ---------------------------
        // Y-axis Safe Zone Snap
        // ---------------------------
        int directionY = 0; // +1 = below center, -1 = above center
        if (newWorldY/scale > this.planView.getCenterY() / scale) {
            directionY = +1;
        }else{
            directionY = -1;
        }

        if (directionY == 1 && (screenHeightMdp/2.0f) > (screenHeight -
                this.planView.getCenterY() / scale )){
            // Viewport already reaches the bottom edge
        } else if (directionY == -1 && (screenHeightMdp/2.0f) >
                (this.planView.getCenterY() / scale )) {
            // Viewport already reaches the top edge
        } else if ((((screenHeightMdp/2.0f) + directionY *
                ((this.planView.getCenterY()/scale) - (newWorldY/scale))) <
                (safeBuffer) ) ) {

            // Point is within the buffer of the viewport edge: shift the origin
            snappedY = true;
            // Same rule as the X axis; +1 shifts the origin down, -1 up.
            newOriginY = (int) (this.planView.getModel().getHost().toPixels(0)
                    + directionY * MarkerView.getScaledSixteenDp(this.planView
                    .getContext(), scale));
            centerOffsetAlongScreenY = 1;
        }

        // The center and the origin change only when at least one axis snapped, and each snapped
        // axis passes the same signed marker size to the center.
        if (snappedX || snappedY) {
            if (centerOffsetAlongScreenX != 0) {
                // Back up planView toward center along X by one 16 dp Marker
                float adj = MarkerView.getScaledSixteenDp(this.planView
                        .getContext(), scale);
                this.planView.setCenterX(directionX*adj);
            }
            if (centerOffsetAlongScreenY != 0) {
                // Back up planView toward center along Y by one 16 dp Marker
                float adj = MarkerView.getScaledSixteenDp(this.planView
                        .getContext(), scale);
                this.planView.setCenterY(directionY*adj);
            }

            // Both axes are set in one call; an axis that did not snap keeps the origin value read
            // at the start.
            this.planView.getModel().getHost().scrollBy(newOriginX, newOriginY);
        }
    }



    public MarkerDragHandler(WallEditorView planViewP, MarkerType markerTypeP){
        this.markerType = markerTypeP;
        this.planView = planViewP;
    }

    @Override
    public void onMarkerMoved(View v, double x, double y, boolean isMoveFinished) {
        // Without a plan view there is nothing to move or notify.
        if (this.planView == null){
            return;
        }

        // a middle marker does not move while either end marker is active
        if (this.markerType == MarkerType.MIDDLE){
            // A middle marker's reference markers are only checked when there are exactly two of
            // them.
            MarkerView[] ma = ((MarkerView) v).getReferenceMarker();
            if (ma.length == 2){
                MarkerView m1 = ma[0], m2 = ma[1];
                if (m1.getIsActiveTap() || m2.getIsActiveTap()){
                    return;
                }
            }
        }

        // Clamping comes first so axis snapping and the stored marker position both use the
        // clamped point.
        if (planView.isOutOfBounds((float) x, (float) y)){
            double[] pt = planView.clampPoint((float) x, (float) y);
            x = pt[0];
            y = pt[1];
        }

        float scale = this.planView.getScale();
        MarkerView m;
        // when locked, snap an end point to an axis through the opposite end
        if (this.planView.isLocked()){
            if (this.markerType == MarkerType.FIRST || this.markerType == MarkerType.SECOND){
                m = (MarkerView) v;
                WallSegment w = m.getMarkerPoints().getWallView().getWall();
                // Snapping works in unscaled units: x and y are divided by the scale, then
                // multiplied back. FIRST snaps against the wall's end, SECOND against its start.
                Point3 p = GeometryUtils.snapToAxis(x/scale, y/scale, this.markerType ==
                        MarkerType.FIRST ? w.getEnd() : w.getStart());
                x = p.getX() * scale;
                y = p.getY() * scale;
            }
        }

        m = (MarkerView) v;
        float offsetX = m.getInitialX();
        float offsetY = m.getInitialY();

        // When the drag ends, markers are reset from the wall's stored start and end rather than
        // from the last touch point.
        if (isMoveFinished == true){
            WallView wv = m.getMarkerPoints().getWallView();
            WallSegment w = wv.getWall();
            if (markerType != MarkerType.MIDDLE) {
                float nx = (this.markerType == MarkerType.FIRST ? w.getStart() : w.getEnd()).getFloatX();
                float ny = (this.markerType == MarkerType.FIRST ? w.getStart() : w.getEnd()).getFloatY();
                m.setInitialX(nx);
                m.setInitialY(ny);
            } else {
                MarkerView m1,m2;
                m1 = m.getMarkerPoints().getWallView().getMarker(MarkerType.FIRST);
                m2 = m.getMarkerPoints().getWallView().getMarker(MarkerType.SECOND);
                m1.setInitialX(w.getStart().getFloatX());
                m1.setInitialY(w.getStart().getFloatY());
                m1.setScale(scale);
                m2.setInitialX(w.getEnd().getFloatX());
                m2.setInitialY(w.getEnd().getFloatY());
                m2.setScale(scale);
            }
        } else {
            if(this.markerType == MarkerType.MIDDLE &&
                    ( m.getMarkerPoints().getWallView().isNewAttachedFirst() || m.getMarkerPoints().getWallView().isNewAttachedSecond())){
                double markerSize = MarkerView.getScaledSixteenDp(this.planView.getContext(),
                        this.planView.getScale());
                double d = GeometryUtils.distance(offsetX, offsetY, x / scale, y / scale);
                // an attached wall's middle marker ignores moves within one marker size
                if (d < markerSize){
                    return;
                }
            }
            // Marker positions are stored unscaled; the view scale is applied through setScale.
            m.setInitialX((float) x / scale  );
            m.setInitialY((float) y / scale );
        }

        // The active tap radius is on while dragging and off once the move finishes.
        m.setActiveTapRadius(!isMoveFinished);

        m.setScale(scale);
        // keep the other markers of the wall in step while dragging
        if (isMoveFinished == false) {
            if (this.markerType != MarkerType.MIDDLE) {
                MarkerView m2 = m.getMarkerPoints().getWallView().getMarker(MarkerType.MIDDLE);
                if (m2 != null) {
                    m.getMarkerPoints().updateMidpoint();
                    m2.setInitialX(m.getMarkerPoints().getMidX());
                    m2.setInitialY(m.getMarkerPoints().getMidY());
                    m2.setScale(scale);
                }
            }else{
                MarkerView m1,m2;
                m1 = m.getMarkerPoints().getWallView().getMarker(MarkerType.FIRST);
                m2 = m.getMarkerPoints().getWallView().getMarker(MarkerType.SECOND);
                if (m1 != null && m2 != null){
                    // compute the end points (and the adjusted midpoint) from the dragged midpoint
                    WallSegment w = m.getMarkerPoints().getWallView().getWall();
                    Point3[] arcpoints;
                    double[] offset = new double[2];
                    // A straight wall passes its line rotation in offset[0]; a curved wall passes
                    // the two values from the arc rotation.
                    if(w.getCurveAngle() == 0){
                        offset[0] = m.getRadiansRotationWallLine();
                        arcpoints = this.planView.computeWallArcPoints(x, y,
                                m.getOriginalLen(), scale, w.getCurveAngle(), offset);
                    }else{
                        offset = m.getRadiansRotationWallArc();
                        arcpoints = this.planView.computeWallArcPoints(x, y,
                                m.getOriginalLen(), scale, w.getCurveAngle(), offset);
                    }

                    float m1x = m1.getInitialX(), m1y = m1.getInitialY(), m2x = m2.getInitialX(), m2y = m2.getInitialY();
                    if(arcpoints[0] != null && arcpoints[1] != null){
                        m1x = arcpoints[0].getFloatX();
                        m1y = arcpoints[0].getFloatY();
                        m2x = arcpoints[1].getFloatX();
                        m2y = arcpoints[1].getFloatY();
                    }

                    // The middle marker snaps to the computed midpoint only when one is returned;
                    // otherwise it keeps the drag position set above.
                    if(arcpoints[2] != null) {
                        m.setInitialX(arcpoints[2].getFloatX());
                        m.setInitialY(arcpoints[2].getFloatY());
                        m.setScale(scale);
                    }

                    m1.setInitialX(m1x);
                    m1.setInitialY(m1y);
                    m1.setScale(scale);

                    m2.setInitialX(m2x);
                    m2.setInitialY(m2y);
                    m2.setScale(scale);
                }
            }
        }

        // An arc that no longer fits the visible area stops here, after the marker positions were
        // updated but before any origin shift or plan view callback.
        if(!isMarkerInBounds(v)){
            return;
        }

        // Edge shifting happens only during a drag, never on the final event.
        if (isMoveFinished == false){
            snapToWallEdge(x, y);
        }

        planView.handleWallEndTouch(this.markerType, isMoveFinished, (float) x, (float) y);
    }
}
