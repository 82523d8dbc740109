package com.lansatec.predictive;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Wall lookups here scan child views in child order, skip GONE views, and compare walls by id to
 * exclude the current wall.
 */
public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {
    private float centerX;
    private float centerY;
    private float mZoom;
    private PointPredictive startPoint;
    private ArrayList<PointPredictive> anchorsList;

    /**
     * This returns the first active, non-GONE wall view in child order, or null.
     */
    public WallView getWallViewActive() {
        WallView wallViewActive = null;
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (wallView != null && wallView.isActive()) {
                    wallViewActive = wallView;
                    break;
                }
            }
        }
        return wallViewActive;
    }

    /**
     * This collects every active, non-GONE wall view; an empty list means none is active.
     */
    public List<WallView> getArrayWallViewActive() {
        List<WallView> wallViews = new ArrayList<>();
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (wallView != null && wallView.isActive()) {
                    wallViews.add(wallView);
                }
            }
        }
        return wallViews;
    }

    public List<WallView> getVisibilityWallViews() {
        List<WallView> wallViews = new ArrayList<>();
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child instanceof WallView && child.getVisibility() != GONE) {
                wallViews.add((WallView) child);
            }
        }
        return wallViews;
    }

    /**
     * INVISIBLE wall views are included; only GONE ones are skipped.
     */
    public List<Wall> getVisibleWalls() {
        List<Wall> wallViews = new ArrayList<>();
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (wallView != null && wallView.getWall() != null) {
                    wallViews.add((wallView.getWall()));
                }
            }
        }
        return wallViews;
    }

    /**
     * This returns the first non-GONE wall view with isOnlyRhombus set, or null.
     */
    public WallView getWallViewActiveRhombus() {
        WallView wallViewActive = null;
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView) child;
                if (wallView != null && wallView.isOnlyRhombus()) {
                    wallViewActive = wallView;
                    break;
                }
            }
        }
        return wallViewActive;
    }

    /**
     * Views without a wall are not counted.
     */
    public int getCountWalls() {
        int countWalls = 0;
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView)child;
                if (wallView != null && wallView.getWall() != null){
                    countWalls++;
                }
            }
        }
        return countWalls;
    }

    private void addAnchorsList(Wall currentWall, MarkerEnum markerEnum) {
        if (anchorsList.isEmpty()) {
            // Anchors are computed once and reused until clearAnchorsList empties the list, so a
            // call with a non-empty list only reassigns it to currentWall. The visible window is
            // clamped to the smaller of screen and layout size, then converted to model units. For
            // example, screen width 1080, layout width 1200 and zoom 2 give widthScreen 540; with
            // centerX 1000, minX is 230 and maxX is 770.
            double widthScreen = (getScreenWidth() > getWidth() ? getWidth() : getScreenWidth()) / mZoom;
            float heightScreen = getScreenHeight() > getHeight() ? getHeight() : getScreenHeight();
            heightScreen = heightScreen / mZoom;

            double minX = centerX / mZoom - widthScreen / 2;
            double minY = centerY / mZoom - heightScreen / 2.0;
            double maxX = centerX / mZoom + widthScreen / 2;
            double maxY = centerY / mZoom + heightScreen / 2.0;
            // For FIRST both points are the start point; for SECOND and any other non-MIDDLE
            // marker both are the end point. An endpoint equal to either of them never becomes an
            // anchor.
            PointPredictive point1 =  markerEnum == MarkerEnum.FIRST ? currentWall.getStartPoint() : currentWall.getEndPoint();
            PointPredictive point2 =  markerEnum == MarkerEnum.FIRST ? currentWall.getStartPoint() : currentWall.getEndPoint();
            if (markerEnum == MarkerEnum.MIDDLE) {
                point1 = currentWall.getStartPoint();
                point2 = currentWall.getEndPoint();
            }

            // These are the ids of walls joined to currentWall at any point. Their endpoints
            // become anchors even when they lie outside the visible window.
            List<?> wallDownloaded = currentWall.getJoinWalls().values().stream()
                    .flatMap(Collection::stream)
                    .map(Wall::getIdWall)
                    .collect(Collectors.toList());

            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    Wall wall = wallView.getWall();
                    if (wall != null && wall.getIdWall() != currentWall.getIdWall()){
                        boolean isFirst =  minX <= wall.getStartPoint().getX() && maxX >= wall.getStartPoint().getX() &&
                                minY <= wall.getStartPoint().getY() && maxY >= wall.getStartPoint().getY();
                        if (!isFirst) {
                            isFirst = wallDownloaded.contains(wall.getIdWall());
                        }

                        // The contains check keeps anchors unique when several walls share an
                        // endpoint.
                        if (isFirst && !wall.getStartPoint().equals(point1) && !wall.getStartPoint().equals(point2) && !anchorsList.contains(wall.getStartPoint())) {
                            anchorsList.add(wall.getStartPoint());
                        }
                        boolean isSecond =  minX <= wall.getEndPoint().getX() && maxX >= wall.getEndPoint().getX() &&
                                minY <= wall.getEndPoint().getY() && maxY >= wall.getEndPoint().getY();
                        if (!isSecond) {
                            isSecond = wallDownloaded.contains(wall.getIdWall());
                        }
                        if (isSecond && !wall.getEndPoint().equals(point1) && !wall.getEndPoint().equals(point2) && !anchorsList.contains(wall.getEndPoint())) {
                            anchorsList.add(wall.getEndPoint());
                        }
                    }
                }
            }
        }
        // The same list instance is handed to every wall, so clearing it also empties the list a
        // wall already holds.
        currentWall.setAnchorsList(anchorsList);
    }

    /**
     * The next addAnchorsList call recomputes anchors from the current view.
     */
    private void clearAnchorsList(){
        anchorsList.clear();
    }

    /**
     * Checks run in a fixed order and the first match decides the strategy, so reordering them
     * changes which strategy wins when several apply. 0 is returned when nothing matches or the
     * marker is neither MIDDLE, FIRST nor SECOND.
     */
    private int getStrategySeparation(Wall currentwall, MarkerEnum markerEnum){
        /*
        0 - без варианта
        1 - перпендикуляр для окна или двери
        2 - Разделение по первой точке стены
        3 - Разделение по второй точке стены
        4 - Перекрывающиеся стены
        5 - По двум точкам
        6 - Стены с концом на оси текущей стены
        7 - Ark + Ark
        8 - Пересечение Ark + Ark
        9 - Перпендикуляр для любой другой
        10 - Ark + стена
        11 - Стена + Ark
         */
        int strategy = 0;
        if (markerEnum == MarkerEnum.MIDDLE) {
            // The window or door perpendicular case is tried only for a straight wall with no
            // joins at either endpoint.
            if ( currentwall.getBend() == 0 && currentwall.getJoinWalls().get(currentwall.getStartPoint()) == null &&  currentwall.getJoinWalls().get(currentwall.getEndPoint()) == null)  {
                PointPredictive startPoint = new PointPredictive();
                PointPredictive endPoint = new PointPredictive();
                Wall wall = getJoinWinDoorToWall(currentwall, startPoint, endPoint, markerEnum);
                // A zero coordinate is treated as "not found", so a valid result lying on an axis
                // (x or y equal to 0) is rejected.
                if (wall != null && startPoint.getX() != 0 && startPoint.getY() != 0 && endPoint.getX() != 0 && endPoint.getY() != 0) {
                    strategy = 1;
                }
            }
            if (strategy == 0) {
                FloatMathHelper.ResultDistance resultStartPoint = getResultDistanceForPoint(currentwall, currentwall.getStartPoint());
                FloatMathHelper.ResultDistance resultEndPoint = getResultDistanceForPoint(currentwall, currentwall.getEndPoint());
                if (resultStartPoint != null && resultEndPoint != null) {
                    // Distances are compared after rounding to two decimals. A tie splits by the
                    // start point (2).
                    if (FloatMathHelper.round(resultStartPoint.getDistance(), 2) > FloatMathHelper.round(resultEndPoint.getDistance(), 2)) {
                        strategy = 3;
                    } else {
                        strategy = 2;
                    }
                } else if (resultStartPoint != null) {
                    strategy = 2;
                } else if (resultEndPoint != null) {
                    strategy = 3;
                } else {
                    // The arc check that needs existing joins (8) runs before the general arc pair
                    // check (7). Both use the same endpoint test, so a joined arc pair always
                    // yields 8.
                    Wall arkWall = getArcWallJoinArcWall1(currentwall);
                    if (arkWall != null) {
                        strategy = 8;
                    } else {
                        arkWall = getArcWallJoinWall(currentwall);
                        if (arkWall != null) {
                            strategy = 10;
                        } else {
                            arkWall = getWallJoinArcWall(currentwall);
                            if (arkWall != null) {
                                strategy = 11;
                            } else {
                                arkWall = getArcWallJoinArcWall(currentwall);
                                if (arkWall != null) {
                                    strategy = 7;
                                } else {
                                    arkWall = getOneOverlappingStartEndWall(currentwall);
                                    if (arkWall != null) {
                                        strategy = 5;
                                    } else {
                                        List<Wall> listwall = getOverlappingWalls(currentwall);
                                        if (!listwall.isEmpty()) {
                                            strategy = 4;
                                        } else {
                                            arkWall = getJoinPerpendicularWall(currentwall);
                                            if (arkWall != null) {
                                                strategy = 9;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        } else if (markerEnum == MarkerEnum.FIRST || markerEnum == MarkerEnum.SECOND) {
            // A copy of the endpoint is passed, so the lookup cannot change the wall's own point.
            Wall wallpoint = getWallForPoint(currentwall, markerEnum == MarkerEnum.FIRST ? new PointPredictive(currentwall.getStartPoint().getX(), currentwall.getStartPoint().getY()) : new PointPredictive(currentwall.getEndPoint().getX(), currentwall.getEndPoint().getY()));
            if (wallpoint != null) {
                strategy = markerEnum == MarkerEnum.FIRST ? 2 : 3;
            } else {
                Wall  arkWall = getOneOverlappingStartEndWall(currentwall);
                if (arkWall != null) {
                    strategy = 5;
                } else {
                    List<Wall> listwall = getOverlappingWalls(currentwall);
                    if (!listwall.isEmpty()) {
                        strategy = 4;
                    } else {
                        List<Wall> listWalls = findWallsWithEndpointsOn(currentwall);
                        if (!listWalls.isEmpty()) {
                            strategy = 6;
                        }
                    }
                }
            }
        }
        return strategy;
    }

    /**
     * This returns the first match in child order. A match needs the same bend, both endpoints
     * coinciding with the current wall's ends in either order at precision 3, and at least one
     * join on the found wall. Rack walls are skipped.
     */
    private Wall getOneOverlappingStartEndWall(Wall currentWall) {
        Wall foundWall = null;
        for(int idx = 0; idx < getChildCount(); idx++)
        {
            View child = getChildAt(idx);
            if(child.getVisibility() != GONE &&  child instanceof WallView) {
                WallView wallView = (WallView)child;
                if(wallView.getWall() != null && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                    Wall wall = wallView.getWall();
                    if (wall.getType() != WallType.RACK && currentWall.getBend() == wall.getBend()) {
                        if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 3) || wall.getStartPoint().equals(currentWall.getEndPoint(),3)) &&
                                (wall.getEndPoint().equals(currentWall.getStartPoint(),3) || wall.getEndPoint().equals(currentWall.getEndPoint(),3))) {
                            if (!wall.getJoinWalls().isEmpty()) {
                                return wall;
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * Endpoints must match exactly, in either order. For a curved current wall, a wall bending the
     * opposite way is excluded, while a straight one is accepted. Results from getOverlapWall are
     * appended without duplicates.
     */
    private List<Wall> getOverlappingWalls(Wall currentWall) {
        List<Wall> foundWalls = new ArrayList<>();
        for(int idx = 0; idx < getChildCount(); idx++)
        {
            View child = getChildAt(idx);
            if(child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView)child;
                if(wallView.getWall() != null && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                    Wall wall = wallView.getWall();
                    if (wall.getType() != WallType.RACK && (wall.getStartPoint().equals(currentWall.getStartPoint()) || wall.getStartPoint().equals(currentWall.getEndPoint())) &&
                            (wall.getEndPoint().equals(currentWall.getStartPoint()) || wall.getEndPoint().equals(currentWall.getEndPoint()))) {
                        if (currentWall.getBend() == 0 || (!(wall.getBend() > 0 && currentWall.getBend() < 0) && !(wall.getBend() < 0 && currentWall.getBend() > 0))) {
                            foundWalls.add(wall);
                        }
                    }
                }
            }
        }
        List<Wall> overlappingWalls = getOverlapWall(currentWall);
        for (Wall wall : overlappingWalls) {
            if (!foundWalls.contains(wall)) {
                foundWalls.add(wall);
            }
        }
        return foundWalls;
    }

    /**
     * Only walls sharing no endpoint with currentWall are considered. Together, the two conditions
     * below require exactly one endpoint on the axis, not both.
     */
    private List<Wall> findWallsWithEndpointsOn(Wall currentWall) {
        List<Wall> foundWalls = new ArrayList<>();
        for (int idx = 0; idx < getChildCount(); idx++) {
            View child = getChildAt(idx);
            if (child.getVisibility() != GONE && child instanceof WallView) {
                WallView wallView = (WallView)child;
                if (wallView.getWall() != null && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                    Wall wall = wallView.getWall();
                    if (wall.getType() != WallType.RACK && !(wall.getStartPoint().equals(currentWall.getStartPoint()) ||
                            wall.getStartPoint().equals(currentWall.getEndPoint()) || wall.getEndPoint().equals(currentWall.getStartPoint()) ||
                            wall.getEndPoint().equals(currentWall.getEndPoint()))) {
                        boolean isFirst = currentWall.pointOnAxis(wall.getStartPoint().getX(), wall.getStartPoint().getY());
                        boolean isSecond = currentWall.pointOnAxis(wall.getEndPoint().getX(), wall.getEndPoint().getY());
                        if (!isFirst || !isSecond) {
                            // The angle is rounded to one decimal and its absolute value taken, so
                            // both 89.96 and -90.04 count as perpendicular.
                            double angle = FloatMathHelper.round(FloatMathHelper.getAngleBetweenSegments(
                                    currentWall.getStartPoint().getX(), currentWall.getStartPoint().getY(),
                                    currentWall.getEndPoint().getX(), currentWall.getEndPoint().getY(),
                                    wall.getStartPoint().getX(), wall.getStartPoint().getY(),
                                    wall.getEndPoint().getX(), wall.getEndPoint().getY()),1);
                            if (Math.abs(angle) == 90 && (isFirst || isSecond)) {
                                foundWalls.add(wall);
                            }
                        }
                    }
                }
            }
        }
        return foundWalls;
    }

    /**
     * This is the same search as getArcWallJoinArcWall, but it runs only when currentWall already
     * has a join at one of its endpoints.
     */
    private Wall getArcWallJoinArcWall1(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() != 0 && currentWall.getJoinWalls() != null && (currentWall.getJoinWalls().get(currentWall.getStartPoint()) != null || currentWall.getJoinWalls().get(currentWall.getEndPoint()) != null)) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    if (wallView.getWall() != null && wallView.getWall().getBend() != 0 && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            // With different bends the endpoints may coincide in either order.
                            // With equal bends only the reversed direction counts, start to end
                            // and end to start.
                            if (wall.getBend() != currentWall.getBend()) {
                                if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 2) || wall.getStartPoint().equals(currentWall.getEndPoint(), 2)) &&
                                        (wall.getEndPoint().equals(currentWall.getStartPoint(), 2) || wall.getEndPoint().equals(currentWall.getEndPoint(), 2))) {
                                    return wallView.getWall();
                                }
                            } else {
                                if (wall.getStartPoint().equals(currentWall.getEndPoint(), 2) &&
                                        wall.getEndPoint().equals(currentWall.getStartPoint(), 2)) {
                                    return wallView.getWall();
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    private Wall getArcWallJoinArcWall(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() != 0) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    if (wallView.getWall() != null && wallView.getWall().getBend() != 0 && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            if (wall.getBend() != currentWall.getBend()) {
                                if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 2) || wall.getStartPoint().equals(currentWall.getEndPoint(), 2)) &&
                                        (wall.getEndPoint().equals(currentWall.getStartPoint(), 2) || wall.getEndPoint().equals(currentWall.getEndPoint(), 2))) {
                                    return wallView.getWall();
                                }
                            } else {
                                if (wall.getStartPoint().equals(currentWall.getEndPoint(), 2) &&
                                        wall.getEndPoint().equals(currentWall.getStartPoint(), 2)) {
                                    return wallView.getWall();
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * A straight currentWall is paired with a curved wall that is not yet among its joins and has
     * both ends on currentWall's ends (precision 2).
     */
    private Wall getArcWallJoinWall(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() == 0) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    if (wallView.getWall() != null && wallView.getWall().getBend() != 0 && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            boolean isJoin = currentWall.getJoinWalls().values().stream().flatMap(Collection::stream).anyMatch(x -> x.getIdWall() == wall.getIdWall());
                            if (isJoin == false) {
                                if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 2) || wall.getStartPoint().equals(currentWall.getEndPoint(), 2)) &&
                                        (wall.getEndPoint().equals(currentWall.getStartPoint(), 2) || wall.getEndPoint().equals(currentWall.getEndPoint(), 2))) {
                                    return wallView.getWall();
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * This is the inverse of getArcWallJoinWall: a curved currentWall is paired with a straight,
     * not yet joined wall.
     */
    private Wall getWallJoinArcWall(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() != 0) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    if (wallView.getWall() != null && wallView.getWall().getBend() == 0 && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            boolean isJoin = currentWall.getJoinWalls().values().stream().flatMap(Collection::stream).anyMatch(x -> x.getIdWall() == wall.getIdWall());
                            if (isJoin == false) {
                                if ((wall.getStartPoint().equals(currentWall.getStartPoint(), 2) || wall.getStartPoint().equals(currentWall.getEndPoint(), 2)) &&
                                        (wall.getEndPoint().equals(currentWall.getStartPoint(), 2) || wall.getEndPoint().equals(currentWall.getEndPoint(), 2))) {
                                    return wallView.getWall();
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * The other wall must touch the current wall's line with at least one endpoint but share no
     * endpoint with it.
     */
    private Wall getJoinPerpendicularWall(Wall currentWall) {
        Wall foundWall = null;
        if (currentWall.getBend() == 0 && currentWall.getType() != WallType.RACK) {
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child.getVisibility() != GONE && child instanceof WallView) {
                    WallView wallView = (WallView) child;
                    if (wallView.getWall() != null && wallView.getWall().getIdWall() != currentWall.getIdWall()) {
                        Wall wall = wallView.getWall();
                        if (wall.getType() != WallType.RACK) {
                            if (FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getStartPoint()) ||
                                    FloatMathHelper.isContainsLinePoint(new Line(currentWall.getStartPoint(), currentWall.getEndPoint()), wall.getEndPoint())) {
                                if (!currentWall.getStartPoint().equals(wall.getStartPoint()) && !currentWall.getStartPoint().equals(wall.getEndPoint()) &&
                                        !currentWall.getEndPoint().equals(wall.getStartPoint()) && !currentWall.getEndPoint().equals(wall.getEndPoint())) {
                                    // Absolute angles fall in 0..180 degrees, so 0 against 90 and
                                    // 30 against 120 both give a difference of 90. An angle of -90
                                    // also becomes 90 here.
                                    float angle1 = (float) FloatMathHelper.round(Math.abs(Math.toDegrees(FloatMathHelper.getAngleAxisX(wall.getStartPoint(), wall.getEndPoint()))), 1);
                                    float angle2 = (float) FloatMathHelper.round(Math.abs(Math.toDegrees(FloatMathHelper.getAngleAxisX(currentWall.getStartPoint(), currentWall.getEndPoint()))), 1);
                                    if (FloatMathHelper.round(Math.abs(Math.abs(angle1) - Math.abs(angle2)), 1) == 90) {
                                        return wallView.getWall();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return foundWall;
    }

    /**
     * If there is no space, the whole input is returned. "Wall 12" gives "12", and a trailing
     * space gives "".
     */
    private String getCharactersAfterLastSpace(String input) {
        int lastSpaceIndex = input.lastIndexOf(' ');
        if (lastSpaceIndex != -1) {
            input = input.substring(lastSpaceIndex + 1);
        }
        return input;
    }

    /**
     * If there is no space, the whole input is returned. "Wall 12" gives "Wall", and a leading
     * space gives "".
     */
    private String getCharactersBeforeLastSpace(String input) {
        String result = input;
        int lastSpaceIndex = input.lastIndexOf(' ');
        if (lastSpaceIndex != -1) {
            result = input.substring(0, Math.max(0, lastSpaceIndex));
        }
        return result;
    }

    /**
     * Candidates start at startIndex + 1. For example, base "Door" with startIndex 5 tries "Door
     * 6", then "Door 7", and so on until no visible wall uses the name.
     */
    private String generateValidWallName(String baseName, int startIndex) {

        String wallName;
        int index = 0;
        boolean isValidName = false;
        // with no numeric suffix yet, any name that starts with the candidate counts as taken
        boolean isDecrement = startIndex == 0;
        do {
            index++;
            wallName = baseName + " " + (startIndex + index);
            isValidName = true;
            for (int idx = 0; idx < getChildCount(); idx++) {
                View child = getChildAt(idx);
                if (child instanceof WallView) {
                    WallView wallView = (WallView)child;
                    Wall wall = wallView.getWall();
                    // Only VISIBLE children are checked here. INVISIBLE walls, which the other
                    // lookups include, do not block a name.
                    if (wallView != null && wallView.getVisibility() == VISIBLE  && wall != null) {
                        // Prefix matching applies when startIndex is 0. In that case "Wall 1" is
                        // rejected if "Wall 10" exists.
                        if (isDecrement && wall.getName().startsWith(wallName) || (isDecrement == false && wall.getName().equals(wallName))) {
                            isValidName = false;
                            // Once the counter reaches 100000, the base name is returned without a
                            // suffix so the search always ends.
                            if (startIndex + index >= 100000) {
                                return baseName;
                            }
                            // This break leaves only the child loop. The do-while then tries the
                            // next index.
                            break;
                        }
                    }
                }
            }
        } while (!isValidName);

        return wallName;
    }

    /**
     * Without isDecrement, " 2" is appended with no uniqueness check. With it, the trailing number
     * is parsed and the next free name above it is searched.
     */
    private String generateWallNameWithSuffix(Wall currentWall, boolean isDecrement) {
        String wallName = currentWall.getName();
        int index = 2;
        if (!isDecrement) {
            wallName = wallName + " " + index;
        } else {
            // A name without a numeric last word, including one ending in a space, throws and is
            // returned unchanged.
            try {
                index = Integer.valueOf(getCharactersAfterLastSpace(currentWall.getName()));
            } catch (Exception ex) {
                return wallName;
            }
            wallName = getCharactersBeforeLastSpace(currentWall.getName());
            wallName = generateValidWallName(wallName, index);
        }
        return wallName;
    }
}
