package com.lansatec.predictive;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.stream.Collectors;

public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {

    private Point lastTouchedPosition;
    private Model mModel;


    public interface WallTapListener{
        void onWallTap(View v, float x, float y);
    }

    private void vibrate() {
        // FLAG_IGNORE_GLOBAL_SETTING makes it vibrate even when haptic feedback is turned off in
        // system settings.
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
    }
    public void onCustomSingleTapUp(float x, float y) { }
    public void onWallMarkerClick(MarkerEnum markerEnum, int customAction, float x, float y) {
        if (customAction == MotionEvent.ACTION_UP) {
            vibrate();
            getModel().getMainInterface().openOptionsMenu(markerEnum, x, y);
        }
        else if (customAction == MotionEvent.ACTION_DOWN) {
            WallView wallView = getWallViewActive();
            if (wallView != null) {
                WallMarkerView markerViewMiddle = wallView.getMarkerView(MarkerEnum.MIDDLE);
                WallMarkerView markerViewLast = wallView.getMarkerView(MarkerEnum.SECOND);
                WallMarkerView markerViewFirst = wallView.getMarkerView(MarkerEnum.FIRST);
                // The wall dialog opens only when no end or middle marker is being tapped, so a
                // marker tap does not also open it.
                if (!markerViewMiddle.getIsActiveTap() && !markerViewLast.getIsActiveTap() && !markerViewFirst.getIsActiveTap())
                    getModel().getMainInterface().showWallDialogFragment(wallView.getWall());
            }
        }
    }
    public void onCustomLongPress(float x, float y) { }
    public void onDoubleTap(float x, float y) { }

    /**
     * It returns an empty list rather than null when there is no model.
     */
    public ArrayList<WallMaterials.Material> getMaterialWall() {
        if (mModel != null)
            return getWallMaterials().getMaterials();
        return new ArrayList<>();
    }

    public void buildWall(WallParam param) {
        if (param != null)
            addWall(param);
    }

    // собирает параметры стены, длина и ширина переводятся из пикселей в сантиметры
    public WallParam getInfoWall(int idWall) {
        if (mModel != null) {
            Wall wall = getWallById(idWall, false);
            if (!wall.isEmpty()) {
                WallParam param = new WallParam();
                param.idWall = wall.getIdWall();
                // The bend is held in radians and handed out in degrees.
                param.bend = Math.toDegrees(wall.getBend());
                param.type = wall.getType();
                param.angle = wall.getRotate();
                // Length uses a px-per-cm factor rounded to 6 places; width divides by the
                // unrounded scale. Example: scale 250 gives 2.5 px/cm, so a 500 px wall is 200 cm
                // and a 25 px width is 10 cm.
                float pxInCm = FloatMathHelper.round(getScaleZonePx() / 100.0f, 6);
                param.lengthInCm = FloatMathHelper.round(wall.getLenWall() / pxInCm, 4);
                param.widthInCm = FloatMathHelper.round(wall.getWidth() / getScaleZonePx() * 100.0f, 4);
                param.doorOpenDirection = wall.getOpenDirection();
                if (!getMaterialWall().isEmpty())
                    param.material = getMaterialWall().stream().filter(material -> material.Id == wall.getIdMaterial()).findAny().orElse(null);
                param.orientation = WallParam.Orientation.getOrientation(wall.getRotate());
                return param;
            }
        }
        // With no model or an empty wall, callers get a default WallParam, never null.
        return new WallParam();
    }

    public int getFingersCount() {
        // This requires the model to be set; unlike the getters above, there is no null check.
        return mModel.getMainInterface().getFingersCount();
    }

    public void clearFingersCount() {
        mModel.getMainInterface().clearFingersCount();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        int pCount = ev.getPointerCount();

        if(ev.getPointerCount() > 1) {
            // Когда несколько касаний
            MotionEvent.PointerCoords outPointerCoords = new MotionEvent.PointerCoords();
            for (int i = 0; i < pCount; i++) {
                ev.getPointerCoords(i, outPointerCoords);
                // ev.getX()/getY() belong to the first pointer, so only other pointers are
                // recorded, and the last one wins.
                if (outPointerCoords.x != ev.getX() || outPointerCoords.y != ev.getY()) {
                    // Converted by the parent's scroll; the parent must be a View.
                    lastTouchedPosition.x = (int) outPointerCoords.x - ((View) getParent()).getScrollX();
                    lastTouchedPosition.y = (int) outPointerCoords.y - ((View) getParent()).getScrollY();
                }
            }
        }
        if(mModel != null && mModel.getWallMarkersModel() != null) {
            ev.getPointerCount();
        }
        // Never intercepts, so children always receive the gesture.
        return false;
    }

    public void deselectAllObjects() {
        for (WallView wallView : getArrayWallViewActive())
            removeMarkers(wallView);
    }

    public void unjoin(Wall wall, MarkerEnum markerEnum) {
        try {
            WallView wall_view = getWallViewActive();
            ArrayList<Wall> siblingWalls = new ArrayList<>();
            if(wall == null || wall_view == null || markerEnum == null)
                return;
            // Используется для сдвига стен под углом точки
            PointPredictive pointCorrectWall = new PointPredictive(0.0001f, 0.0001f);
            PointPredictive wallNoSiblingPointTemp = null, wallSiblingPointTemp = null;
            if(markerEnum == MarkerEnum.FIRST) {
                PointPredictive startPoint = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                if(wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                    // The map is read with a copy of the point, so this lookup relies on
                    // PointPredictive comparing by coordinates.
                    ArrayList<Wall> arrWall = new ArrayList<>(wall.getJoinWalls().get(startPoint));
                    siblingWalls.addAll(arrWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    // The list passed here still holds the wall itself; only siblingWalls excludes
                    // it by id.
                    disconnectWalls(arrWall, startPoint);
                }
            } else if(markerEnum == MarkerEnum.SECOND) {
                PointPredictive endPoint = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                if(wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                    ArrayList<Wall> arrWall = new ArrayList<>(wall.getJoinWalls().get(endPoint));
                    siblingWalls.addAll(arrWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    disconnectWalls(arrWall, endPoint);
                }
            } else {
                ArrayList<Wall> siblingWallGroup1 = new ArrayList<>(), siblingWallGroup2 = new ArrayList<>();

                //1) отключить слушатели со стены и ее концевых точек
                wall_view.setIsMoveAttachedWalls(false, MarkerEnum.FIRST);
                //2) Пройтись по всем углам wall и посмотреть есть заход в какие то стены у них нужно обновить каждую их угловую точку
                if(wall.getJoinWalls().get(wall.getStartPoint()) != null) {
                    wall.setStartPointId(0);
                    ArrayList<Wall> arrayWall = (ArrayList<Wall>) wall.getJoinWalls().get(wall.getStartPoint());
                    siblingWalls.addAll(arrayWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    // Оставляет только присоединенные стены без самой стены
                    siblingWallGroup1.addAll(arrayWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    // The joint position is captured before the nudge below, so the neighbour's
                    // corner is recalculated at the old joint.
                    wallNoSiblingPointTemp = new PointPredictive(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                }
                // Для FIRST или SECOND происходит disconnectWalls(siblingWallTemp, wallSiblingPoint);
                wall.delJoinWall(wall.getStartPoint());
                for(Wall wall1 : siblingWalls) {
                    if(wall1.getIdWall() == wall.getIdWall())
                        continue;
                    (wall1).delJoinWall(wall.getStartPoint(), wall);
                }
                wall.setPointPredictive(wall.getStartPoint().add(pointCorrectWall), wall.getEndPoint());
                showWall(wall, wall.getStartPoint(), false, MarkerEnum.FIRST, false);
                wall_view.setIsMoveAttachedWalls(false, MarkerEnum.SECOND);

                if(wall.getJoinWalls().get(wall.getEndPoint()) != null) {
                    wall.setEndPointId(0);
                    ArrayList<Wall> arrayWall = (ArrayList<Wall>) wall.getJoinWalls().get(wall.getEndPoint());
                    siblingWalls.addAll(arrayWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    // Оставляет только присоединенные стены без самой стены
                    siblingWallGroup2.addAll(arrayWall.stream().filter(wall1 -> wall1.getIdWall() != wall.getIdWall()).collect(Collectors.toList()));
                    wallSiblingPointTemp = new PointPredictive(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                }
                // Для FIRST или SECOND происходит disconnectWalls(siblingWallTemp, wallSiblingPoint);
                wall.delJoinWall(wall.getEndPoint());
                // siblingWalls now also holds the start-point neighbours, so they get this
                // end-point removal too.
                for(Wall wall1 : siblingWalls) {
                    if(wall1.getIdWall() == wall.getIdWall())
                        continue;
                    (wall1).delJoinWall(wall.getEndPoint(), wall);
                }
                wall.setPointPredictive(wall.getStartPoint(), wall.getEndPoint().add(pointCorrectWall));
                showWall(wall, wall.getEndPoint(), false, MarkerEnum.SECOND, false);

                // Удаляем дубликаты
                HashSet<Wall> hs = new HashSet<>(siblingWalls);
                ArrayList<Wall> siblingWallList = new ArrayList<>(hs);
                if(!siblingWallList.isEmpty()) {
                    // Only the first neighbour of each group recalculates its corner.
                    if(!siblingWallGroup1.isEmpty() && wallNoSiblingPointTemp != null)
                        siblingWallGroup1.get(0).calcNewCorner1(null, wallNoSiblingPointTemp);
                    if(!siblingWallGroup2.isEmpty() && wallSiblingPointTemp != null)
                        siblingWallGroup2.get(0).calcNewCorner1(null, wallSiblingPointTemp);
                    for(Wall wall1 : siblingWallList)
                        wall1.initDataFromDraw(getContext());
                }
            }
            for (int i = 0; i < getChildCount(); i++) {
                View v = getChildAt(i);
                if (v != null && v instanceof WallView)
                    ((WallView) v).setActiveColorBackground(false);
            }
            // In the middle case the undo entry gets siblingWalls as collected, which may list a
            // wall twice.
            addUndoAndSave(wall, siblingWalls, markerEnum);
        }
        catch (Exception e) {
            Log.e("Error unjoin ", e.getMessage(), e);
        }
    }

    public Model getModel() {
        return mModel;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // The layout itself never consumes touches.
        return false;
    }

    /*------LayoutParamsFloat----------*/
    public static class LayoutParamsFloat extends ViewGroup.LayoutParams {
        public float x = 0;
        public float y = 0;
        public float xF = 0;
        public float yF = 0;
        public Float anchorX = null;
        public Float anchorY = null;

        public LayoutParamsFloat(LayoutParams source) {
            super(source);
        }
        public LayoutParamsFloat(int width, int height, float x, float y) {
            super(width, height);
            this.x = x;
            this.y = y;
        }
        public LayoutParamsFloat(int width, int height) {
            super(width, height);
        }
        public LayoutParamsFloat(int width, int height, float x, float y, Float anchorX, Float anchorY) {
            super(width, height);
            this.x = x;
            this.y = y;
            this.anchorX = anchorX;
            this.anchorY = anchorY;
        }



        private float mLeft, mTop, mRight, mBottom;
        private RectF mHitRect;
        /**
         * The same RectF is reused and overwritten on every call, so callers must not keep it.
         */
        private RectF getHitRect() {
            if(mHitRect == null) {
                mHitRect = new RectF();
            }
            mHitRect.left = mLeft;
            mHitRect.top = mTop;
            mHitRect.right = mRight;
            mHitRect.bottom = mBottom;

            return mHitRect;
        }
    }

    private enum ModeWall {SHOW, EDITE, MARKER}
}
