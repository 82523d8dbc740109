package com.lansatec.predictive;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.View;

/**
 * View for one wall marker, FIRST, SECOND or MIDDLE. End markers draw circles. MIDDLE draws
 * nothing itself and follows the wall's rotation.
 */
public class WallMarkerView extends View {
    /**
     * These static fields are shared by every instance. The last call to
     * initOriginalLenAndRotation sets the values that any marker returns.
     */
    static double originalLen;
    /**
     * Index 0 is the first line's angle. Index 1 is written only for curved walls.
     */
    static double[] radiansRotationWall = new double[2];
    private WallMarkerView[] othersMarker;
    private final Context mContext;
    private MarkerPoints markerPoints;    
    private MarkerEnum markerEnum;
    private WallMarkerTouchMoveListener wallMarkerTouchMoveListener;
    /**
     * The zoom starts at 1, so the radii computed in the constructor are plain dp-to-pixel values.
     */
    private float mZoom = 1;
    float noZoomX;    
    float noZoomY;
    Paint pathOut = new Paint();
    Paint paintCircle = new Paint();
    boolean isTapRadius = false;
    private RectF rectBorderMiddle = new RectF();
    private PointPredictive center;
    float defaultRadius;
    float tapRadius;

    /**
     * Constructor for WallMarkerView.
     *
     * @param context       The context of the calling activity.
     * @param layout        The parent of this component.
     * @param markerEnum    The enum representing the type of wall marker.
     * @param markerPoints  The MarkerPoints instance associated with this view.
     */
    public WallMarkerView(Context context, PredictiveLayout layout,
                          MarkerEnum markerEnum, MarkerPoints markerPoints) {
        super(context);
        mContext = context;
        setWillNotDraw(false);
        this.pathOut.setStyle(Paint.Style.FILL_AND_STROKE);
        this.pathOut.setAntiAlias(true);
        this.pathOut.setColor(mContext.getColor(R.color.marker_circle_areola));
        this.paintCircle.setStyle(Paint.Style.STROKE);
        this.paintCircle.setAntiAlias(true);
        this.paintCircle.setColor(mContext.getColor(R.color.marker_circle_line));
        // The canvas is scaled by mZoom in onDraw, so dividing by the zoom keeps the stroke at 1
        // dp on screen.
        this.paintCircle.setStrokeWidth(Utils.dpToPx(context, 1f) / mZoom);
        this.markerEnum = markerEnum;
        this.markerPoints = markerPoints;
        // Only MIDDLE captures the wall's length and rotation.
        if (markerEnum == MarkerEnum.FIRST) {
            noZoomX = markerPoints.getFirstMarkerX();
            noZoomY = markerPoints.getFirstMarkerY();
        } else if (markerEnum == MarkerEnum.SECOND) {
            noZoomX = markerPoints.getSecondMarkerX();
            noZoomY = markerPoints.getSecondMarkerY();
        } else if (markerEnum == MarkerEnum.MIDDLE) {
            noZoomX = markerPoints.getMiddleMarkerX();
            noZoomY = markerPoints.getMiddleMarkerY();
            initOriginalLenAndRotation();
        }
        // Each marker gets its own listener and callbacks bound to its own enum.
        WallMarkerTouchMoveListener.WallMarkerMoveCallback callback =
                new WallMarkerCallback(layout, markerEnum);
        WallMarkerTouchMoveListener.WallMarkerClickCallback clickCallback =
                new WallMarkerClick(layout, markerEnum);
        this.wallMarkerTouchMoveListener = new WallMarkerTouchMoveListener(context,
                callback, clickCallback, layout, markerEnum);
        setOnTouchListener(this.wallMarkerTouchMoveListener);
        // Before layout, width and height are 0, so the center is (0, 0) until refresh runs.
        center = getCenter();
        defaultRadius = getDefaultRadius() / mZoom;
        // The tap radius is three times the default, so 45 dp at zoom 1.
        tapRadius = (getDefaultRadius() / mZoom) * 3f;
    }

    /**
     * Initializes the original length and rotation of the associated wall.
     *
     * <p>This method calculates the original length and rotation based on
     * the start and end points of the wall associated with the marker.
     * If the wall is straight, it captures the rotation and length directly.
     * If the wall is curved, it calculates the necessary values with reference
     * to the middle point of the wall.</p>
     *
     * <p>The results are stored in the static variable
     * {@code radiansRotationWall} and {@code originalLen}.</p>
     */
    private void initOriginalLenAndRotation() {
        // With null markerPoints, the static values keep what they held before.
        if (markerPoints != null) {
            // A straight wall uses its rotation in degrees and full length. A curved wall uses the
            // start-to-middle length and angle, plus the middle-to-end angle.
            if (markerPoints.getWallView().getWall().getBend() == 0) {
                this.radiansRotationWall[0] =
                        Math.toRadians(markerPoints.getWallView().getWall().getRotate());
                originalLen = markerPoints.getWallView().getWall().getLenWall();
            } else {
                PointPredictive middlePoint =
                        markerPoints.getWallView().getWall().getMidpoint();
                this.originalLen = FloatMathHelper.getLengthLine(markerPoints.getWallView().getWall().getStartPoint(),
                        middlePoint);
                this.radiansRotationWall[0] = FloatMathHelper.getAngleAxisX(markerPoints.
                                getWallView().getWall().getStartPoint(),
                        middlePoint);
                this.radiansRotationWall[1] = FloatMathHelper.getAngleAxisX(middlePoint,
                                markerPoints.
                                        getWallView().getWall().getEndPoint());
            }
        }
    }

    /**
     * Returns the marker points associated with this marker.
     *
     * @return MarkerPoints
     */
    public MarkerPoints getMarkerPoints() {
        return markerPoints;
    }

    /**
     * Returns the initial x-coordinate of the marker,
     * without considering the zoom factor.
     *
     * @return float
     */
    public float getInitialX() {
        return noZoomX;
    }

    /**
     * Returns the initial y-coordinate of the marker,
     * without considering the zoom factor.
     *
     * @return float
     */
    public float getInitialY() {
        return noZoomY;
    }

    /**
     * Sets the initial x-coordinate of the marker,
     * without considering the zoom factor.
     *
     * @param noZoomX float
     */
    public void setInitialX(float noZoomX) {
        this.noZoomX = noZoomX;
    }

    /**
     * Sets whether the tap radius is active,
     * which is the area around the point that will
     * activate an interaction.
     * When deactivated, the original length and rotation are recalculated.
     *
     * @param value boolean
     */
    public void setActiveTapRadius(boolean value) {
        // Turning the tap radius off re-captures the length and rotation from the wall in its
        // current state.
        if (!value) {
            initOriginalLenAndRotation();
        }
        this.isTapRadius = value;
    }

    /**
     * Sets the markers that refer to this marker.
     *
     * @param nMarkerView WallMarkerView[]
     */
    public void setReferenceMarker(WallMarkerView[] nMarkerView) {
        // A null argument is ignored and the previous references are kept.
        if (nMarkerView != null) {
            othersMarker = nMarkerView;
        }
    }

    /**
     * Returns the markers associated with this marker.
     *
     * @return WallMarkerView[] or null
     */
    public final WallMarkerView[] getReferenceMarker() {
        return othersMarker;
    }

    /**
     * Retorna se está ativa a área de toque em torno do ponto.
     * Ou seja, se pode realizar a interação sobre esse item.
     * Returns whether the interaction area around the point is active.
     *
     * @return boolean
     */
    public boolean getIsActiveTap() {
        return this.isTapRadius;
    }

    /**
     * Define o valor y sem relação ao zoom
     *
     * @param value float
     */
    public void setInitialY(float value) {
        this.noZoomY = value;
    }

    /**
     * Applies a new zoom and redraws the marker.
     *
     * @param zoom float
     */
    public void refresh(float zoom) {
        this.mZoom = zoom;
        center = getCenter();
        this.paintCircle.setStrokeWidth(Utils.dpToPx(mContext, 1f) / mZoom);
        defaultRadius = getDefaultRadius() / mZoom;
        tapRadius = (getDefaultRadius() / mZoom) * 3f;
        this.invalidate();
    }

    /**
     * Retorna o retângulo envolvente da parede como um objeto
     * {@code RectF} que representa a caixa delimitadora
     * do retângulo ao redor do ponto central da parede.
     * <p>
     * Returns the encompassing rectangle of the wall as a
     * {@code RectF} object, representing the bounding box
     * of the rectangle around the center point of the wall.
     *
     * @return RectF bounding box.
     */
    public RectF getRectBorderMiddle() {
        // The rectangle is recomputed on each call, and the stored field is overwritten.
        rectBorderMiddle = getBorderMiddle();
        return rectBorderMiddle;
    }

    /**
     * Retorna o ângulo de rotação da linha da parede em radianos.
     * Returns the rotation angle of the wall line in radians.
     *
     * @return double - rotação da parede; se parede curva, o ângulo do
     * ponto inicial da parede até o ponto central.
     */
    public double getRadiansRotationWallLine() {
        return radiansRotationWall[0];
    }

    /**
     * Retorna o comprimento original, reta ou curva, da parede em uma
     * representação do mapeamento.
     *
     * Returns the original length, straight or curved, of a
     * wall in a representation of the mapping.
     *
     * @return double - se a parede for curva, inicialmente o comprimento do primeiro
     * arco da parede, do ponto inicial até o ponto central.
     */
    public double getOriginalLen() {
        return WallMarkerView.originalLen;
    }
    /**
     * Retorna o ângulo de rotação da linha da parede em radianos.
     * Returns the rotation angle of the wall line in radians.
     *
     * @return Array double[] - Índice 0 possui a rotação da parede, se parede
     * curva, representa o ângulo do ponto inicial da parede até o ponto central.
     * Índice 1 representa o ângulo entre o ponto central e o ponto final
     * da parede. Se, a parede for reta, o valor do índice é 0.
     */
    public double[] getRadiansRotationWallArc() {
        return radiansRotationWall;
    }

    private RectF getBorderMiddle() {
        Wall wall = getMarkerPoints().getWallView().getWall();

        RectF boundingBox = new RectF();
        Path rect = new Path();

        float minWidth = 20f;
        float dpPx = Utils.dpToPx(mContext, minWidth);
        float wallWith = wall.getWidth();
        // The box height is the wall width, but never less than 20 dp.
        float height = wallWith < dpPx ? dpPx : wallWith;

        PointPredictive startPointPredictive = new PointPredictive(getMarkerPoints().getFirstMarkerX(),
                getMarkerPoints().getFirstMarkerY());
        PointPredictive endPointPredictive = new PointPredictive(getMarkerPoints().getSecondMarkerX(),
                getMarkerPoints().getSecondMarkerY());
        float leftTopX;
        float leftTopY;
        float rightTopX;
        float rightTopY;
        float leftBottomX;
        float leftBottomY;
        float rightBottomX;
        float rightBottomY;
        // Only straight walls get a bounding box; curved walls return an empty one.
        if (wall.getBend() == 0) {
            PointPredictive pointPredictiveTop =
                    FloatMathHelper.proportionOutOfSegment(startPointPredictive,
                            endPointPredictive, height);
            PointPredictive pointPredictiveBottom =
                    FloatMathHelper.proportionOutOfSegment(endPointPredictive,startPointPredictive,
                            height);
            double radians = FloatMathHelper.getAngleAxisX(startPointPredictive, 
                    endPointPredictive);
            // (offsetX, -offsetY) is perpendicular to the wall direction. For a horizontal wall,
            // offsetX is 0 and the corners sit height above and below.
            double offsetX = height * Math.sin(radians);
            double offsetY = height * Math.cos(radians);

            leftTopX = (float) (pointPredictiveBottom.getX() + offsetX);
            leftTopY = (float) (pointPredictiveBottom.getY() - offsetY);

            leftBottomX = (float) (pointPredictiveBottom.getX() - offsetX);
            leftBottomY = (float) (pointPredictiveBottom.getY() + offsetY);

            rightTopX = (float) (pointPredictiveTop.getX() - offsetX);
            rightTopY = (float) (pointPredictiveTop.getY() + offsetY);

            rightBottomX = (float) (pointPredictiveTop.getX() + offsetX);
            rightBottomY = (float) (pointPredictiveTop.getY() - offsetY);

            rect.moveTo(leftTopX, leftTopY);
            rect.lineTo(leftBottomX, leftBottomY);
            rect.lineTo(rightTopX,rightTopY);
            rect.lineTo(rightBottomX,rightBottomY);
            rect.close();
            // Only the bounds of the corner points are kept, so the crossing vertex order does not
            // affect the result.
            rect.computeBounds(boundingBox,true);
        }

        return boundingBox;
    }

    private float getDefaultRadius() {
        return Utils.dpToPx(mContext, 15);
    }

    /**
     * Returns the tap radius of a wall marker in pixels.
     *
     * @param context Context of the calling activity.
     * @return float.
     */
    public float getTapRadius(Context context){
        // This is a fixed 50 dp. The overloads divide by scale for the zoomed canvas.
        return Utils.dpToPx(context,50);
    }
    public float getTapRadius(Context context, float scale){
        return getTapRadius(context)/scale;
    }
    public float getDefaultRadius(Context context, float scale){
        return (Utils.dpToPx(context, 15)/scale);
    }
    private static float getMiddleTapRadius(Context context){
        return  Utils.dpToPx(context,40);
    }
    public static float getMiddleTapRadius(Context context, float scale){
        return  getMiddleTapRadius(context)/scale;
    }
    private static float getJoinRadius(Context context){
        return Utils.dpToPx(context, 16);
    }
    public static float getJoinRadius(Context context, float scale){
        return  getJoinRadius(context)/scale;
    }
    /**
     * Returns the center in local coordinates, which is half the width and half the height.
     */
    private PointPredictive getCenter() {
        PointPredictive starPointPredictive
                = new PointPredictive(getLeft(), getTop());
        PointPredictive rightBottomPoint
                = new PointPredictive(getRight(), getBottom());
        PointPredictive middlePoint
                = FloatMathHelper.getMiddleLine(starPointPredictive,
                rightBottomPoint);

        return new PointPredictive(middlePoint.getFX() - getLeft(),
                middlePoint.getFY() - getTop());
    }

    @Override
    public void onDraw(Canvas canvas) {
        // Because of this scale, every drawing coordinate and radius below is divided by the zoom.
        canvas.scale(mZoom, mZoom);

        if (getMarkerEnum() == MarkerEnum.MIDDLE) {
            // Each draw syncs the view rotation to the wall. The touch mapping reads this rotation
            // through getRotation.
            super.setRotation(getMarkerPoints().getWallView().getWall().getRotate());
        } else {
            canvas.drawCircle(center.getFX() / mZoom, center.getFY() / mZoom,
                    isTapRadius ? tapRadius : defaultRadius, paintCircle);

            // The filled halo always uses 50 dp divided by the zoom, whatever the tap state.
            canvas.drawCircle(center.getFX() / mZoom, center.getFY() / mZoom,
                    getTapRadius(getContext(), mZoom), pathOut);
        }
        super.onDraw(canvas);
    }

    public MarkerEnum getMarkerEnum() {
        return this.markerEnum;
    }

    public void setWallMarkerTouchMoveListener(boolean isDisableTap) {
        if (this.wallMarkerTouchMoveListener != null) {
            if (isDisableTap) {
                // With true, the view receives no touch handling. With false, it restores the same
                // listener and its pointer state.
                setOnTouchListener(null);
            } else if (this.wallMarkerTouchMoveListener != null) {
                setOnTouchListener(wallMarkerTouchMoveListener);
            }
        }
    }

}
