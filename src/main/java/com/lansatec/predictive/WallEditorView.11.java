package com.lansatec.predictive;
import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class WallEditorView
        extends ViewGroup
        implements PredictiveLoader.ModelListener {

    /**
     * left, top, right and bottom hold the pixel bounds that onMeasure computes for each wall,
     * marker and router child.
     */
    public static class WallLayoutParams extends LayoutParams {
        public float marginX = 0, marginY = 0;
        public float offsetX, offsetY;
        public Float anchorX = null, anchorY = null;

        private float left = 0;
        private float top = 0;
        private float right = 0;
        private float bottom = 0;

        public WallLayoutParams(int width, int height, float _offsetX, float _offsetY) {
            super(width, height);
            offsetX = _offsetX;
            offsetY = _offsetY;
        }

        public WallLayoutParams(LayoutParams source) {
            super(source);
        }
    }

    public interface WallTapListener {
        void onWallTap(View wallView, float x, float y);
    }

    private enum EditMode {SHOW, EDITE, MARKER}

    ;

    static Point2D ORIGIN = new Point2D();

    private ObstacleType dragMode;
    private boolean dragging;
    private ListHistory editHistory;
    private boolean hasPendingTap;
    private boolean lineMode;
    private float centerX, centerY, maxScale, endX, endX2;
    private EditMode mode;
    private Context context;
    private Point2D lastPoint;

    private float scale;
    private PredictiveLoader controller;
    private Map attachPoints;
    private WallTapListener wallTapListener;
    private WallView activeWallView;
    private WallSegment selectedWall;

    private ArrayList captionRects;


    @Override
    protected void onMeasure(int parentWidth, int parentHeight) {
        measureChildren(parentWidth, parentHeight);  // Mesure les enfants en fonction de l'espace disponible

        // Contrainte pour la mise à jour de la position des enfants mais pas pour la taille
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                if (child instanceof WallView ||
                        child instanceof MarkerView ||
                        child instanceof RouterDiagramView) {

                    // This cast needs every wall, marker and router child to carry
                    // WallLayoutParams. generateLayoutParams converts any other params on add.
                    WallLayoutParams lp = (WallLayoutParams) child.getLayoutParams();
                    float virtualX = 0f, virtualY = 0f;
                    if (lp.anchorX != null) virtualX = lp.anchorX;
                    if (lp.anchorY != null) virtualY = lp.anchorY;

                    WallFootprint wallFootPrint = null;
                    float rayon = 0.0f;

                    if (child instanceof WallView) {
                        WallView wallView = (WallView) child;
                        WallSegment wall = wallView.getWall();
                        wallFootPrint = wall.getGeometry();
                        // The child bounds are model coordinates times scale. An outer start of
                        // (10, 20) at scale 2 gives a left of 20 and a top of 40.
                        lp.left = (float) wallFootPrint.getOuterStart().getX() * scale;
                        lp.top = (float) wallFootPrint.getOuterStart().getY() * scale;
                        lp.right = (float) wallFootPrint.getOuterEnd().getX() * scale;
                        lp.bottom = (float) wallFootPrint.getOuterEnd().getY() * scale;

                    } else if (child instanceof MarkerView) {
                        MarkerView markerView = (MarkerView) child;
                        if (markerView.getMarkerEnum() == MarkerType.MIDDLE) {
                            float x = markerView.getInitialX();
                            float y = markerView.getInitialY();
                            float fiftyDp = markerView.getScaledFiftyDp(context, scale);
                            WallSegment wall = markerView.getMarkerPoints().first().getWall();
                            if (wall.getCurveAngle() != 0.0) { // MIDDLE
                                Point2D point2D = GeometryUtils.midpoint(wall.getStart(), wall.getEnd());
                                rayon = (float) GeometryUtils.distanceBetween(new Point2D(x, y), point2D);
                                // On a curved wall the horizontal half extent is the mean of
                                // length and width. A length of 200 and a width of 20 give 110.
                                // The vertical half extent is the distance from the marker to the
                                // chord midpoint.
                                float diameter = (wall.getLength() + wall.getWidth()) / 2.0f;

                                lp.left = (x - diameter) * scale;
                                lp.top = (y - rayon) * scale;
                                lp.right = (x + diameter) * scale;
                                lp.bottom = (y + rayon) * scale;
                            } else {
                                // The half height starts at the scaled fifteen-dp value. It is
                                // replaced by half the wall width whenever the width exceeds that
                                // value.
                                float height = markerView.getScaledFifteenDp(context, scale);
                                if (wall.getWidth() > height)
                                    height = wall.getWidth() / 2.0f;
                                // The box width leaves room for an end marker at each side. For
                                // example, a length of 300 and a scaled fiftyDp of 50 give a half
                                // width of 100, so the box spans 200 around the middle marker.
                                float width = (wall.getLength() - fiftyDp * 2) / 2.0f;
                                lp.left = (x - width) * scale;
                                lp.top = (y - height) * scale;
                                lp.right = (x + width) * scale;
                                lp.bottom = (y + height) * scale;
                            }
                        } else {
                            // FIRST or SECOND
                            rayon = markerView.getScaledFiftyDp(context, scale);
                            float x = markerView.getInitialX();
                            float y = markerView.getInitialY();
                            lp.left = (x - rayon) * scale;
                            lp.top = (y - rayon) * scale;
                            lp.right = (x + rayon) * scale;
                            lp.bottom = (y + rayon) * scale;
                        }
                    } else if (child instanceof RouterDiagramView) {
                        RouterDiagramView routerDiagramView = (RouterDiagramView) child;
                        RouterInfo routerInfo = routerDiagramView.getRouter();
                        int width = child.getMeasuredWidth();
                        int height = child.getMeasuredHeight();
                        // The diagram centre is in model units and is scaled, but the radius is
                        // added unscaled. With a diagramX of 10, a scale of 3 and a radius of 15,
                        // the box spans 15 to 45.
                        lp.left = routerInfo.getDiagramX() * scale - routerDiagramView.getRadiusDiagram();
                        lp.top = routerInfo.getDiagramY() * scale - routerDiagramView.getRadiusDiagram();
                        lp.right = routerInfo.getDiagramX() * scale + routerDiagramView.getRadiusDiagram();
                        lp.bottom = routerInfo.getDiagramY() * scale + routerDiagramView.getRadiusDiagram();
                    }
                }
            }
        }
        // The view takes the full size the parent offers. The child bounds computed above never
        // change it.
        setMeasuredDimension(MeasureSpec.getSize(parentWidth), MeasureSpec.getSize(parentHeight));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Touches are not consumed here. Taps and drags arrive through onSingleTap and
        // handleWallEndTouch.
        return false;
    }

    public void onTouchDown(float x, float y) {}

    public void onSingleTap(float x, float y) {
        if (controller.getHost().isLocked() || mode == EditMode.EDITE) {
            return;
        }
        // Screen coordinates become model coordinates here, so scale must be non-zero. An x of 300
        // at scale 1.5 becomes 200.
        selectWallAt(x / scale, y / scale);
        // The mode follows whether a wall view is active after the tap: MARKER if one is, SHOW if
        // not.
        if ((activeWallView = getWallViewActive()) == null) {
            mode = EditMode.SHOW;
        } else {
            mode = EditMode.MARKER;
        }
        requestLayout();
    }


    public boolean redo2() {
        try {
            Set<WallSegment> listWalls = new HashSet<>();
            int code = 0;

            // This records whether a marker was being edited before the redo. The active wall is
            // deactivated first and only restored afterwards if it is still visible.
            if (mode == EditMode.MARKER) {
                code = 1;
            }

            if (editHistory.canRedo()) {
                endX2 = centerX;

                endX = centerY;

                WallView activeWall = null;
                List<WallSegment> action = editHistory.redo();
                if (mode == EditMode.MARKER) {
                    activeWall = getWallViewActive();
                    if (activeWall != null) {
                        // Désactivation du mur
                        deactivateWallView(activeWall);
                    }
                }
                listWalls = collectWalls(action, true);
                boolean res = applyWallSelection(new ArrayList(listWalls));

                // Le mur actif reste visible : le remettre en mode MARKER
                if (code == 1 && activeWall != null && activeWall.getVisibility() == View.VISIBLE) {
                    mode = EditMode.MARKER;
                    controller.getCache().add(activeWall);
                }

                // Render the new state
                requestLayout();

                return res;
            } else {
                return false;
            }

        } catch (Exception e) {
            // Any failure during redo is logged and reported as false.
            Log.e("Error redo()", e.getMessage(), e);
        }
        return false;
    }



    @Override
    public void removeView(View view) {
        super.removeView(view);
        // Removing any child returns the editor to SHOW mode.
        mode = EditMode.SHOW;
    }

    @Override
    protected WallLayoutParams generateDefaultLayoutParams() {
        return new WallLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0f, 0f);
    }


    public void onWallEndAction(MarkerType markerType, int action, float x, float y) {

        // On release the selection is cleared and the final marker position goes to the host.
        // Nothing else runs.
        if (action == MotionEvent.ACTION_UP) {
            clearSelection();

            getModel().getHost().onMarkerMoved(markerType, x, y);
            return;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            WallView wallActive = getWallViewActive();

            if (wallActive != null) {
                MarkerView middle = wallActive.getMarker(MarkerType.MIDDLE);
                MarkerView second = wallActive.getMarker(MarkerType.SECOND);
                MarkerView first = wallActive.getMarker(MarkerType.FIRST);

                // Un Marker du mur actif a été tapoté
                if (middle.getIsActiveTap() || second.getIsActiveTap() || first.getIsActiveTap()) {

                } else
                    getModel().getHost().onWallSelected(wallActive.getWall());
            }
        }
    }


    /**
     * This adds the increment to the current centre rather than replacing it.
     */
    public void setCenterX(float increment) {
        centerX += increment;
    }

    public void setCenterY(float increment) {
        centerY += increment;
    }

    public void setCopyWall(WallSegment wall) {
        selectedWall = wall;
    }


    public void setMaxZoom(float value) {
        maxScale = value;
    }

    public void setPredictiveCommand(PredictiveCommands.Command command) {
        command.apply(this);
    }

    public void setVerticalOrHorizontal(boolean vertical) {
        lineMode = vertical;
        if (vertical) {
            Toast.makeText(context, "is line", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(context, "no line", Toast.LENGTH_SHORT).show();
        }
    }


    public void setWallTapListener(WallTapListener listener) {
        this.wallTapListener = listener;
    }

    @Override
    protected WallLayoutParams generateLayoutParams(android.view.ViewGroup.LayoutParams p) {
        // Any incoming params become WallLayoutParams with the same width and height. The offsets
        // are zero and the anchors are null.
        return new WallLayoutParams(p);
    }


    public void handleWallEndTouch(final MarkerType markerType, boolean touchUp, float x, float y) {
        // All geometry below works in model units.
        x /= scale;
        y /= scale;

        // dragging stays true for the whole move and is cleared on release.
        dragging = !touchUp;
        WallView wallEdited = activeWallView;

        // While the wall's menu is active, every marker touch is ignored.
        if (wallEdited != null && wallEdited.getStatusView() == WallView.TouchStatus.ACTIVE_MENU) {
            return;
        }

        if (wallEdited != null) {

            if (wallEdited.getWall() != null) {
                // Le menu du mur est affiché : proposer le mur trouvé à l'extrémité
                if (wallEdited.getStatusView() == WallView.TouchStatus.SHOW_MENU) {
                    resetWallView(wallEdited);

                    Point2D start = new Point2D();
                    Point2D end = new Point2D();
                    WallSegment wallFounded = findWallAtPoint(wallEdited.getWall(), start, end, markerType);
                    List<WallSegment> listPredefinedWall = new ArrayList<>();
                    if (wallFounded != null) {
                        listPredefinedWall.add(wallFounded);
                    }
                    showWallMenu(wallEdited.getWall(), listPredefinedWall, markerType);
                    return;
                }

                Point2D point2D = new Point2D(x, y);
                WallSegment wallActive = wallEdited.getWall();

                // A wall whose length nearly equals the scale zone is only reset, and not edited.
                if (GeometryUtils.isNearlyOne(wallActive.getLength(), getScaleZonePx())) {
                    resetWallView(wallEdited);
                    return;
                }

                if (!touchUp) {
                    // A move that does not change the cached point is dropped.
                    if (!cacheChangedPoint(point2D, markerType))
                        return;

                    // Ignorer un déplacement du MIDDLE trop près du point de jonction
                    if (markerType == MarkerType.MIDDLE) {
                        Point2D startPoint = wallEdited.getPointOfJoin();
                        if (startPoint != null) {
                            // A middle drag within half the scaled sixteen-dp value of the join
                            // point is ignored.
                            float radius = MarkerView.getScaledSixteenDp(context, scale) / 2.0f;
                            double distance = GeometryUtils.distanceBetween(point2D, startPoint);
                            if (distance < radius)
                                return;
                        }
                    }

                    wallEdited.handleTouch(!touchUp, point2D, markerType);

                    collectSnapPoints(wallActive, markerType);

                    // On sait que les sommets du murs accrochent un autre mur ou pas
                    boolean _isWallAttachToActiveWall = wallEdited.hasWallsAt(markerType);

                    // The join state of both ends is captured before updateWall runs, so the
                    // checks below can detect a join that was just made or just lost by this move.
                    boolean isAttachedToPreviousFirst = false, isAttachedToPreviousSecond = false;
                    if (markerType == MarkerType.MIDDLE) {
                        // Si l'extrémité start s'acroche un mur
                        isAttachedToPreviousFirst = wallActive.getJoinedWalls().containsKey(wallActive.getStart());

                        // Si l'extrémité end s'acroche un mur
                        isAttachedToPreviousSecond = wallActive.getJoinedWalls().containsKey(wallActive.getEnd());
                    }

                    // Once an end has snapped, the rest of this move is skipped.
                    if (isEndSnapped(wallActive, markerType, point2D))
                        return;

                    // This copies the end position before the move. If the move shrinks the wall
                    // to the scale zone length, the copy is used to put the end back.
                    Point2D endPoint;
                    if (markerType == MarkerType.FIRST)
                        endPoint = new Point2D(wallActive.getStart().getX(), wallActive.getStart().getY());
                    else
                        endPoint = new Point2D(wallActive.getEnd().getX(), wallActive.getEnd().getY());

                    updateWall(wallActive, point2D, _isWallAttachToActiveWall, markerType, true);

                    // This is done only for FIRST and SECOND. The middle marker does not move an
                    // end directly.
                    if (markerType != MarkerType.MIDDLE) {
                        // Le endPoint est il très près du start
                        if (GeometryUtils.isNearlyOne(wallActive.getLength(), getScaleZonePx()))
                            updateWall(wallActive, endPoint, _isWallAttachToActiveWall, markerType, true);
                    }

                    Point2D activePoint = null;

                    if (markerType == MarkerType.FIRST)
                        activePoint = wallActive.getStart();
                    else if (markerType == MarkerType.SECOND)
                        activePoint = wallActive.getEnd();

                    // Mémoriser le point d'accroche tant que l'extrémité touche un autre mur
                    if (wallActive.getJoinedWalls() != null
                            && activePoint != null
                            && wallActive.getJoinedWalls().get(activePoint) != null
                            && ((ArrayList) wallActive.getJoinedWalls().get(activePoint)).size() > 0) {

                        // Only the first contact point is kept while the end stays joined. It is
                        // dropped as soon as the end no longer touches a wall.
                        if (!attachPoints.containsKey(markerType)) {
                            Point2D cacheEnd = new Point2D(point2D.getX(), point2D.getY());
                            attachPoints.put(markerType, cacheEnd);
                        }
                    } else if (attachPoints.containsKey(markerType))
                        attachPoints.remove(markerType);

                    if (markerType == MarkerType.MIDDLE) {

                        // These flags change only on a transition. They turn on when an end first
                        // touches a wall and off when it leaves one.
                        if (!wallEdited.isNewAttachedFirst()) {
                            if (!isAttachedToPreviousFirst
                                    && wallActive.getJoinedWalls().containsKey(wallActive.getStart()))
                                // La mi-barre vient de toucher un autre Wall
                                wallEdited.setNewAttachedFirst(true);
                        } else {
                            if (isAttachedToPreviousFirst
                                    && !wallActive.getJoinedWalls().containsKey(wallActive.getStart()))
                                // la mi-barre n'est PLUS engagée avec un autre Wall
                                wallEdited.setNewAttachedFirst(false);
                        }

                        if (!wallEdited.isNewAttachedSecond()) {
                            if (!isAttachedToPreviousSecond
                                    && wallActive.getJoinedWalls().containsKey(wallActive.getEnd()))
                                wallEdited.setNewAttachedSecond(true);
                        } else {
                            if (isAttachedToPreviousSecond
                                    && !wallActive.getJoinedWalls().containsKey(wallActive.getEnd()))
                                // la mi-barre n'est PLUS engagée avec un autre Wall
                                wallEdited.setNewAttachedSecond(false);
                        }
                    }

                    setWallViewSelected(wallEdited, false);
                }

                if (touchUp) {

                    // The attach point is kept only during a drag.
                    attachPoints.remove(markerType);

                    // A tap on an end, rather than a drag, leaves a pending tap. The next release
                    // that gets past this point is then handled as a MIDDLE move.
                    if (isEndActiveTapped(wallEdited, markerType)) {
                        hasPendingTap = true;
                        return;
                    }

                    editHistory.findItemById(wallActive.getUniqueId());

                    // The cached point is reset to the origin so that the first move of the next
                    // drag counts as a change.
                    cacheChangedPoint(new Point2D(), markerType);
                    clearWallHistory();

                    // Sortir du mode new engagement après déplacement
                    wallEdited.setNewAttachedFirst(false);
                    wallEdited.setNewAttachedSecond(false);
                    wallEdited.handleTouch(!touchUp, point2D, markerType);

                    // If the release did not end a move, the wall is only released and its end
                    // rhombi are cleared. No joining or history work is done in that case.
                    if (wallEdited.getStatusView() != WallView.TouchStatus.MOVE) {
                        resetWallView(wallEdited);
                        releaseEnd(wallEdited.getWall(), markerType);
                        wallEdited.setDrawEndRhombus(false);
                        wallEdited.setDrawStartRhombus(false);
                        return;
                    }

                    MarkerType tagId;
                    // The pending tap is used up here, so it affects only one release.
                    if (hasPendingTap) {
                        hasPendingTap = false;
                        tagId = MarkerType.MIDDLE;
                    } else
                        tagId = markerType;

                    ArrayList<WallSegment> listWallsAtEnds;
                    // Rack walls collect no end walls and no connected walls, so they are joined
                    // with an empty list.
                    if (wallActive.getType() == ObstacleType.RACK)
                        listWallsAtEnds = new ArrayList<>();
                    else {
                        if (wallActive.getCurveAngle() == 0.0)
                            listWallsAtEnds = collectWallsAtEnds(wallActive);
                        else
                            listWallsAtEnds = collectRackWalls(wallActive);
                    }

                    ArrayList<WallSegment> roomWallsJoined;
                    if (wallActive.getType() == ObstacleType.RACK)
                        roomWallsJoined = new ArrayList<>();
                    else
                        roomWallsJoined = collectConnectedWalls(wallActive, tagId);

                    if (!roomWallsJoined.isEmpty()) {
                        // Identifiants des murs dont une seule extrémité est sur le mur actif
                        // (négatif si c'est l'extrémité end)
                        ArrayList<Integer> wallsAligned = new ArrayList<>();
                        // The scan for walls resting on the active wall runs only when the active
                        // wall is straight.
                        if (wallActive.getCurveAngle() == 0) {

                            for (int i = 0; i < getChildCount(); i++) {
                                View child = getChildAt(i);
                                if (child.getVisibility() != View.GONE && child instanceof WallView) {
                                    WallView wall = (WallView) child;
                                    WallSegment element = wall.getWall();

                                    // Walls already joined at either end of the active wall are
                                    // skipped, because they are in roomWallsJoined already.
                                    if (wallActive.getJoinedWalls() != null
                                            && wallActive.getJoinedWalls().get(wallActive.getStart()) != null
                                            && ((ArrayList) wallActive.getJoinedWalls().get(wallActive.getStart())).contains(element))
                                        // C'est un segment joint au mur actif
                                        continue;
                                    if (wallActive.getJoinedWalls() != null
                                            && wallActive.getJoinedWalls().get(wallActive.getEnd()) != null
                                            && ((ArrayList) wallActive.getJoinedWalls().get(wallActive.getEnd())).contains(element))
                                        // C'est un segment joint au mur actif
                                        continue;

                                    if (element != null && element.getUniqueId() != wallActive.getUniqueId()) {

                                        // Mur déjà présent dans la liste touchée
                                        WallSegment existingElement = roomWallsJoined.stream()
                                                .filter(new SegmentTouchPredicate(element))
                                                .findAny()
                                                .orElse(null);

                                        if (existingElement == null) {
                                            boolean isSpecial1 = wallActive.isPointOnWall(  // Start SE TROUVE SUR NOTRE WALL
                                                    element.getStart().getX(),
                                                    element.getStart().getY()
                                            );

                                            boolean isSpecial2 = wallActive.isPointOnWall( // End SE TROUVE SUR NOTRE WALL
                                                    element.getEnd().getX(),
                                                    element.getEnd().getY()
                                            );

                                            // Only walls with exactly one end lying on the active
                                            // wall are kept. The sign of the stored id records
                                            // which end it is: positive for start, negative for
                                            // end, so an element with id 7 whose end lies on the
                                            // wall is stored as -7.
                                            if ((isSpecial1 && !isSpecial2)
                                                    ||
                                                    (!isSpecial1 && isSpecial2)) {

                                                int ang = 1;
                                                if (!isSpecial1 && isSpecial2) {
                                                    ang = -1;
                                                }
                                                wallsAligned.add(ang * element.getUniqueId());
                                            }
                                        }
                                    }
                                }
                            }
                        }


                        // Collect and scan all wall really attached to wallActive
                        for (int i : wallsAligned) {
                            // This decodes the signed id. A negative value is flipped back to the
                            // real id, and the connected walls are collected from that wall's
                            // SECOND end instead of its FIRST.
                            MarkerType marker = MarkerType.FIRST;
                            if (i < 0) {
                                i *= -1;
                                marker = MarkerType.SECOND;
                            }

                            WallSegment wallToAttach = getWallById(i);

                            // Collect all wall eventually touching wallToAttach
                            ArrayList<WallSegment> wallGroup = collectConnectedWalls(wallToAttach, marker);

                            // Merge
                            roomWallsJoined.addAll(wallGroup);
                        }
                    } else {
                        if (tagId == MarkerType.FIRST || tagId == MarkerType.SECOND) {
                            Point2D joinPoint;
                            if (tagId == MarkerType.FIRST)
                                joinPoint = wallActive.getStart();
                            else
                                joinPoint = wallActive.getEnd();
                            // The released end is joined again only if some wall lies at that
                            // point.
                            updateWall(wallActive, joinPoint, false, tagId, !findWallsAtPoint(joinPoint).isEmpty());
                        } else {
                            // For a middle drag, updateWall is re-run for each end that is still
                            // showing a rhombus.
                            if (wallEdited.getIsDrawStartRhombus())
                                updateWall(wallActive, wallActive.getStart(), false, MarkerType.FIRST, true);
                            if (wallEdited.getIsDrawEndRhombus())
                                updateWall(wallActive, wallActive.getEnd(), false, MarkerType.SECOND, true);
                        }
                    }

                    if (wallActive.getType() != ObstacleType.RACK) {
                        for (int i = 0; i < getChildCount(); i++) {
                            View child = getChildAt(i);
                            // Every other wall view loses its active background. The edited one
                            // keeps it.
                            if (child != null && child instanceof WallView && wallEdited != child) {
                                ((WallView) child).setActiveColorBackground(false);
                            }
                        }
                    }

                    if (tagId == MarkerType.MIDDLE) {
                        wallEdited.setPointOfJoin(null);
                    }



                    // Merger tous les segment d'un mur avec les autres murs sans duplications
                    Set<WallSegment> mergedWalls = new HashSet<>();
                    mergedWalls.addAll(roomWallsJoined);

                    // charge la liste des murs collés à wallActive
                    joinWallWith(
                            wallActive,
                            wallActive.getType() == ObstacleType.RACK ? new ArrayList<>() :
                                    new ArrayList<>(mergedWalls)
                    );

                    // When walls sit at the ends, the edited view is deactivated. Otherwise it
                    // stays selected.
                    if (!listWallsAtEnds.isEmpty()) {
                        deactivateWallView(wallEdited);
                    } else {
                        setWallViewSelected(wallEdited, true);
                    }

                    wallEdited.setDrawStartRhombus(false);
                    wallEdited.setDrawEndRhombus(false);

                    // Après déplacement, ne plus être en MOVE mais en attente de long Tap
                    wallEdited.setStatusView(WallView.TouchStatus.WAIT_LONG_TAP);

                    requestLayout();
                    dragging = false;
                }
            }
        }
    }

    // Create a copy wall
    public WallSegment createWallFromCopy(float x, float y) {

        // Without a wall to copy, nothing changes and null is returned.
        if (selectedWall == null)
            return null;

        WallView wallViewActive = getWallViewActive();
        if (wallViewActive != null)
            deactivateWallView(wallViewActive);

        double lengthScaleOrArc = 0.0;
        double[] radianValue = new double[2];

        // A straight wall needs one bearing, converted from degrees, and its length. A curved wall
        // needs bearings for start to midpoint and midpoint to end, plus the start to midpoint
        // distance.
        if (selectedWall.getCurveAngle() == 0.0) {
            radianValue[0] = Math.toRadians(selectedWall.getAngle());
            lengthScaleOrArc = selectedWall.getLength();
        } else {
            // Obtenir le midPoint
            Point2D point2D = selectedWall.getMidpoint();

            // Cas de deux segments arcAngle
            radianValue[0] = GeometryUtils.bearing(selectedWall.getStart(), point2D);
            radianValue[1] = GeometryUtils.bearing(point2D, selectedWall.getEnd());
            lengthScaleOrArc = GeometryUtils.distanceBetween(selectedWall.getStart(), point2D);
        }

        Point2D[] points = computeWallArcPoints(x,
                y,
                lengthScaleOrArc,
                getScale(),
                selectedWall.getCurveAngle(),
                radianValue);

        WallSegment copiedWall = selectedWall.copy();
        copiedWall.setEndpoints(points[0], points[1]);

        WallView view = new WallView(context, copiedWall, false, controller);
        // The copy is attached at its second point before its view is added.
        attachWallToPoint(copiedWall, points[1], false);

        addWallView(view);

        attachWall(copiedWall);
        controller.getCache().add(view);
        // The new copy becomes the active wall, in MARKER mode.
        activeWallView = view;

        mode = EditMode.MARKER;

        return copiedWall;
    }


    // Transmettre le tap au premier mur touché
    public void selectWallAt(float x, float y) {
        // x and y are in model units here.
        ArrayList<View> listViews = findViewsAt(x, y);

        // Prevent any action outside of wallView active
        WallView activeView = getWallViewActive();
        if (activeView != null) {
            // While a wall is active, taps outside it are ignored.
            if (!isTouchOnWall(activeView, x, y)) {
                return;
            }
        }

        for (View v : listViews) {
            if (v != null && v instanceof WallView && wallTapListener != null) {
                // A zero scale is replaced before the listener runs, so it never receives zero.
                if (scale == 0.0)
                    scale = 0.01f;

                wallTapListener.onWallTap(v, x, y);
                // Only the first wall view found receives the tap.
                break;
            }
        }
    }


}
