/*
 * A touchable marker view on a wall: end markers are drawn as circles, and the middle marker
 * rotates itself to match the wall. Each marker reads its start position from MarkerPoints based
 * on its MarkerType. It attaches a MarkerTouchListener that combines a drag handler and a tap
 * handler. Drawing sizes are divided by the current scale, so after the canvas is scaled they stay
 * constant in dp. The wall length and rotation fields are static, so every MarkerView instance
 * shares them.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

public class MarkerView extends View {
	private Context viewContext;

	private MarkerType markerEnum;

	private MarkerPoints markerPoints;

	/**
	 * Shared by all MarkerView instances. Each applyWallRotation call overwrites it.
	 */
	private static double originalLength;

	/**
	 * Index 0 holds the wall's rotation, or the first half's bearing for an arc. Index 1 is set
	 * only for curved walls and otherwise keeps an older value.
	 */
	private static double[] radiansRotation = new double[2];

	private MarkerTouchListener touchListener;

	Paint fillPaint = new Paint();
	Paint strokePaint = new Paint();

	private float scale = 1;

	float initialX;
	float initialY;

	boolean activeTap = false;

	float defaultRadius;
	float activeRadius;

	private RectF borderMiddleRect = new RectF();

	private MarkerView[] referenceMarkers;

	private Point3 center;

	public MarkerView(Context context, WallEditorView planView, MarkerType markerEnum, MarkerPoints markerPoints) {
		super(context);
		viewContext = context;

		setWillNotDraw(false);

		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		fillPaint.setAntiAlias(true);
		fillPaint.setColor(viewContext.getColor(ResourceIds.markerFillColor));

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(viewContext.getColor(ResourceIds.markerStrokeColor));
		// A hairline of 1 dp, divided by the scale so it stays 1 dp after onDraw scales the
		// canvas.
		strokePaint.setStrokeWidth(AppUtils.dpToPx(context, 1) / scale);

		this.markerEnum = markerEnum;
		this.markerPoints = markerPoints;

		if (markerEnum == MarkerType.FIRST) {
			initialX = markerPoints.getFirstX();
			initialY = markerPoints.getFirstY();
		} else if (markerEnum == MarkerType.SECOND) {
			initialX = markerPoints.getSecondX();
			initialY = markerPoints.getSecondY();
		} else if (markerEnum == MarkerType.MIDDLE) {
			initialX = markerPoints.getMidX();
			initialY = markerPoints.getMidY();
			// Only the middle marker loads the wall rotation when it is built. For the others, it
			// is refreshed later through setActiveTapRadius(false).
			applyWallRotation();
		}

		MarkerDragHandler dragHandler = new MarkerDragHandler(planView, markerEnum);
		MarkerTapListener tapListener = new MarkerTapListener(planView, markerEnum);
		touchListener = new MarkerTouchListener(context, dragHandler, tapListener, planView, markerEnum);

		setOnTouchListener(touchListener);

		// The view has no bounds yet at this point, so center is (0, 0) until setScale recomputes
		// it.
		center = getCenter();
		defaultRadius = getDefaultRadius() / scale;
		// The radius while tapped is three times the normal one, that is 45 dp on screen.
		activeRadius = (getDefaultRadius() / scale) * 3;
	}

	private static float getSixteenDp(Context context) {
		return AppUtils.dpToPx(context, 16);
	}

	public static float getScaledSixteenDp(Context context, float scale) {
		return getSixteenDp(context) / scale;
	}

	/**
	 * A straight wall stores its angle converted from degrees and its full length. A curved wall
	 * stores the distance from its start to its midpoint and the bearings of the two halves, start
	 * to mid and mid to end.
	 */
	private void applyWallRotation() {
		if (markerPoints != null) {

			if (markerPoints.getWallView().getWall().getCurveAngle() == 0) {

				radiansRotation[0] = Math.toRadians(markerPoints.getWallView().getWall().getAngle());
				originalLength = markerPoints.getWallView().getWall().getLength();
			} else {

				Point3 middlePoint = markerPoints.getWallView().getWall().getMidpoint();
				originalLength = GeometryUtils.distanceBetween(markerPoints.getWallView().getWall().getStart(), middlePoint);
				radiansRotation[0] = GeometryUtils.bearing(markerPoints.getWallView().getWall().getStart(), middlePoint);
				radiansRotation[1] = GeometryUtils.bearing(middlePoint, markerPoints.getWallView().getWall().getEnd());
			}
		}
	}

	/**
	 * Builds bounds for the middle marker's grab area. Only straight walls fill it in. Curved
	 * walls return an empty RectF. The half-width is at least 20 dp, so thin walls still get a
	 * usable area.
	 */
	private RectF getBorderMiddle() {
		WallSegment seg = getMarkerPoints().getWallView().getWall();
		RectF rectResult = new RectF();

		Path pathShape = new Path();
		float dp2OuterDistance = AppUtils.dpToPx(viewContext, 20);
		float wallWidth = seg.getWidth();
		if (wallWidth < dp2OuterDistance) {
			wallWidth = dp2OuterDistance;
		}
		Point3 segStart = new Point3(getMarkerPoints().getFirstX(), getMarkerPoints().getFirstY());
		Point3 segEnd = new Point3(getMarkerPoints().getSecondX(), getMarkerPoints().getSecondY());
		if (seg.getCurveAngle() == 0) {
			// Two points along the marker line are each pushed out on both sides by wallWidth
			// along (sin α, −cos α). The resulting four corners form the quadrilateral whose
			// bounds are returned.
			Point3 topEnd = GeometryUtils.dividePoint(segStart, segEnd, wallWidth);
			Point3 bottomStart = GeometryUtils.dividePoint(segEnd, segStart, wallWidth);
			double angleAlpha = GeometryUtils.bearing(segStart, segEnd);
			double widthToCenter;

			widthToCenter = wallWidth;
			float topStartX = (float) (bottomStart.getX() + (widthToCenter * Math.sin(angleAlpha)));
			float topStartY = (float) (bottomStart.getY() - (widthToCenter * Math.cos(angleAlpha)));
			float topEndX = (float) (bottomStart.getX() - (widthToCenter * Math.sin(angleAlpha)));
			float topEndY = (float) (bottomStart.getY() + (widthToCenter * Math.cos(angleAlpha)));
			float bottomEndX = (float) (topEnd.getX() - (widthToCenter * Math.sin(angleAlpha)));
			float bottomEndY = (float) (topEnd.getY() + (widthToCenter * Math.cos(angleAlpha)));
			float bottomStartX = (float) (topEnd.getX() + (widthToCenter * Math.sin(angleAlpha)));
			float bottomStartY = (float) (topEnd.getY() - (widthToCenter * Math.cos(angleAlpha)));

			pathShape.moveTo(topStartX, topStartY);
			pathShape.lineTo(topEndX, topEndY);
			pathShape.lineTo(bottomEndX, bottomEndY);
			pathShape.lineTo(bottomStartX, bottomStartY);
			pathShape.close();
			pathShape.computeBounds(rectResult, true);
		}
		return rectResult;
	}

	/**
	 * The midpoint of the view's bounds, taken relative to its own left and top, which is half its
	 * width and half its height.
	 */
	private Point3 getCenter() {
		Point3 bottomRight = new Point3(getLeft(), getTop());
		Point3 topLeft = new Point3(getRight(), getBottom());
		Point3 center = GeometryUtils.midpoint(bottomRight, topLeft);
		return new Point3(center.getFloatX() - getLeft(), center.getFloatY() - getTop());
	}

	private float getDefaultRadius() {
		return AppUtils.dpToPx(viewContext, 15);
	}

	public float getScaledFifteenDp(Context context, float scale) {
		return AppUtils.dpToPx(context, 15) / scale;
	}

	public float getFiftyDp(Context context) {
		return AppUtils.dpToPx(context, 50);
	}

	public float getScaledFiftyDp(Context context, float scale) {
		return getFiftyDp(context) / scale;
	}

	public void setScale(float scale) {
		this.scale = scale;
		center = getCenter();
		strokePaint.setStrokeWidth(AppUtils.dpToPx(viewContext, 1) / this.scale);
		defaultRadius = getDefaultRadius() / this.scale;
		activeRadius = (getDefaultRadius() / this.scale) * 3;
		invalidate();
	}

	public float getInitialX() {
		return initialX;
	}

	public float getInitialY() {
		return initialY;
	}

	public boolean getIsActiveTap() {
		return activeTap;
	}

	public MarkerType getMarkerEnum() {
		return markerEnum;
	}

	public MarkerPoints getMarkerPoints() {
		return markerPoints;
	}

	public double getOriginalLen() {
		return originalLength;
	}

	public double[] getRadiansRotationWallArc() {
		return radiansRotation;
	}

	public double getRadiansRotationWallLine() {
		return radiansRotation[0];
	}

	public RectF getRectBorderMiddle() {
		return borderMiddleRect = getBorderMiddle();
	}

	public final MarkerView[] getReferenceMarker() {
		return referenceMarkers;
	}

	@Override
	public void onDraw(Canvas canvas) {
		// The canvas is scaled, so coordinates and radii are divided by the scale. With scale 2, a
		// 15 dp radius of 30 px is drawn as 15 and shows as 30 px again.
		canvas.scale(scale, scale);
		if (getMarkerEnum() == MarkerType.MIDDLE) {
			// The middle marker draws no circle. It only rotates the whole view to the wall's
			// angle in degrees.
			super.setRotation(getMarkerPoints().getWallView().getWall().getAngle());
		} else {
			// The outline circle is drawn first, then a 50 dp fill circle over the same center.
			canvas.drawCircle(center.getFloatX() / scale, center.getFloatY() / scale, activeTap ? activeRadius : defaultRadius, strokePaint);
			canvas.drawCircle(center.getFloatX() / scale, center.getFloatY() / scale, getScaledFiftyDp(getContext(), scale), fillPaint);
		}
		super.onDraw(canvas);
	}

	/**
	 * Turning the tap state off reloads the shared rotation and length from the current wall
	 * geometry.
	 */
	public void setActiveTapRadius(boolean isActive) {
		if (!isActive) {
			applyWallRotation();
		}
		activeTap = isActive;
	}

	public void setInitialX(float initialX) {
		this.initialX = initialX;
	}

	public void setInitialY(float initialY) {
		this.initialY = initialY;
	}

	/**
	 * A null argument is ignored, so once set, the reference markers can't be cleared through this
	 * method.
	 */
	public void setReferenceMarker(MarkerView[] markers) {
		if (markers != null) {
			referenceMarkers = markers;
		}
	}

	/**
	 * true detaches the touch listener, false puts the stored one back. Neither does anything if
	 * no listener was ever created.
	 */
	public void setWallMarkerTouchMoveListener(boolean disable) {
		if (touchListener != null) {
			if (disable) {
				this.setOnTouchListener(null);
			} else {
				if (touchListener != null) {
					this.setOnTouchListener(touchListener);
				}
			}
		}
	}

}
