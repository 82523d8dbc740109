package com.lansatec.predictive;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class WallEditorView extends ViewGroup implements PredictiveLoader.ModelListener {

    private Context context;
    private float centerY;

    private PredictiveLoader controller;

    private ListHistory editHistory;

    private enum EditMode {SHOW, EDITE, MARKER};

    private ArrayList captionRects;

    private Point3 lastPoint;

    /**
     * Returns the walls touched while resolving how this wall joins its neighbours, recursing into
     * neighbouring walls with the endpoint marker that touches it. The same wall can appear more
     * than once. Only the situation 6 and situation 4 paths skip walls already collected. Walls
     * whose views are GONE are removed at the end.
     */
    private ArrayList<WallSegment> collectConnectedWalls(WallSegment ws, MarkerType nowType){
    ArrayList<WallSegment> points = new ArrayList<>(2);
    try {
        int wallTopologySituation = classifyWallJoin(ws, nowType);

        if (wallTopologySituation == 0 && ws.getConnectedWalls() != null){
            if(nowType == MarkerType.FIRST || nowType == MarkerType.SECOND){
                WallPlanDatabase.WallSnapshot wallInEditor = editHistory.findItemById(ws.getId());
                // A FIRST or SECOND endpoint is re-attached only when the editHistory snapshot for
                // this wall records that endpoint as attached. With no snapshot, nothing is
                // re-attached and the code stays 0.
                if(wallInEditor != null && ((wallInEditor.firstAttached && nowType == MarkerType.FIRST) || (nowType == MarkerType.SECOND && wallInEditor.secondAttached))) {
                    attachWallToPoint(ws, ws.getEnd(), true);
                    wallTopologySituation = classifyWallJoin(ws, nowType);
                }
            }else if(nowType == MarkerType.MIDDLE){
                // The middle point is updated first. Then only neighbours at the end classified 4
                // recurse with SECOND, and only neighbours at the start classified 4 recurse with
                // FIRST.
                updateWall(ws, ws.getMiddlePoint(), true, nowType, true);
                if (ws.getConnectedWalls() != null && ws.getConnectedWalls().get(ws.getEnd()) != null) {
                    for (Integer id : (List<Integer>) ((ArrayList) ws.getConnectedWalls().get(ws.getEnd())).stream().filter(new WallIdFilter(ws)).map(new ItemResultFunction()).collect(Collectors.toList())) {
                        WallSegment wallWithSamePoint = getWallById(id);
                        if(classifyWallJoin(wallWithSamePoint, MarkerType.SECOND) == 4) {
                            points.addAll(collectConnectedWalls(wallWithSamePoint, MarkerType.SECOND));
                        }
                    }
                    for (Integer id : (List<Integer>) ((ArrayList) ws.getConnectedWalls().get(ws.getStart())).stream().filter(new WallEndpointFilter(ws)).map(new ItemResultFunction()).collect(Collectors.toList())) {
                        WallSegment wallWithSamePoint = getWallById(id);
                        if(classifyWallJoin(wallWithSamePoint, MarkerType.FIRST) == 4) {
                            points.addAll(collectConnectedWalls(wallWithSamePoint, MarkerType.FIRST));
                        }
                    }
                }
            }
        }
        WallSegment wallWithNearPoint = null;
        if(wallTopologySituation == 1){
            WallSegment newWallSegment = findWallAtPoint(ws, new Point3(), new Point3(), nowType);
            WallSegment oldWallSegment = ws;

            Point3 curWallPointStart = null;
            Point3 curWallPointEnd = null;
            Point3 wallPointStart = oldWallSegment.getStart();
            Point3 wallPointEnd = oldWallSegment.getEnd();
            // The nearest wall is cut at whichever endpoint of this wall is nearer its start.
            // Example: with its start at (0,0), this wall's start at (10,0) and end at (4,0), 10 >
            // 4, so it is cut at (4,0).
            if(GeometryUtils.distanceBetween(newWallSegment.getStart(), wallPointStart) > GeometryUtils.distanceBetween(newWallSegment.getStart(), wallPointEnd)){
                curWallPointStart = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                Point3 intersectionPoint = wallPointEnd;
                curWallPointEnd = new Point3(curWallPointStart.getX(), curWallPointStart.getY());
                WallSegment wall = oldWallSegment;

                // Returns before any coordinates or connections in this branch are changed when
                // GeometryUtils.isNearlyOne holds for either candidate length against the scale,
                // so no split is made.
                if(GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(wallPointStart, curWallPointEnd), getScaleZonePx()) || GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(newWallSegment.getStart(), intersectionPoint), getScaleZonePx())){
                    return points;
                }

                newWallSegment.setCoordinates(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), intersectionPoint.getX(), intersectionPoint.getY());
                newWallSegment.addConnection(intersectionPoint, wall);
                newWallSegment.setEndPointId(wall.getEndPointId());
                wall.addConnection(intersectionPoint, newWallSegment);
            }else{
                curWallPointStart = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                curWallPointEnd = new Point3(curWallPointStart.getX(), curWallPointStart.getY());
                if(GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(wallPointEnd, curWallPointEnd), getScaleZonePx()) || GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(newWallSegment.getStart(), wallPointStart), getScaleZonePx())){
                    return points;
                }

                newWallSegment.setCoordinates(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), wallPointStart.getX(), wallPointStart.getY());
                newWallSegment.addConnection(wallPointStart, oldWallSegment);
                newWallSegment.setEndPointId(oldWallSegment.getStartPointId());
                oldWallSegment.addConnection(wallPointStart, newWallSegment);
                wallPointStart = wallPointEnd;
            }
            newWallSegment.setName(makeCopyName(newWallSegment, false));
            attachWallToPoint(newWallSegment, newWallSegment.getEnd(), true);

            points.add(newWallSegment);

            WallProperties wallProperties = new WallProperties();
            wallProperties.type = newWallSegment.getType();
            if(newWallSegment.getMaterial() instanceof WallMaterials.CustomMaterial){
                wallProperties.material = WallMaterials.toCustomMaterial(newWallSegment.getMaterial());
            }else{
                wallProperties.material = newWallSegment.getMaterial();
            }
            // offsetStart is stored as a percentage of the scale. Example: an offset of 25 px with
            // a scale of 50 px gives 50.
            wallProperties.offsetStart = newWallSegment.getOffsetStart()/getScaleZonePx()*100f;
            WallSegment addcurrentWallSegment = new WallSegment(wallPointStart, curWallPointEnd, wallProperties, getScaleZonePx());
            addcurrentWallSegment.setName(makeCopyName(newWallSegment, true));
            addWallView(new WallView(context, addcurrentWallSegment, false, controller));

            // The new piece is linked to this wall at whichever of this wall's endpoints it shares
            // exactly (Point3.equals). It copies that endpoint's id onto its own matching end. If
            // it shares neither, no link is made.
            if(oldWallSegment.getStart().equals(addcurrentWallSegment.getStart()) || oldWallSegment.getStart().equals(addcurrentWallSegment.getEnd())){
                addcurrentWallSegment.addConnection(oldWallSegment.getStart() , oldWallSegment);
                if(oldWallSegment.getStart().equals(addcurrentWallSegment.getStart())){
                    addcurrentWallSegment.setStartPointId(oldWallSegment.getStartPointId());
                }else{
                    addcurrentWallSegment.setEndPointId(oldWallSegment.getStartPointId());
                }
                oldWallSegment.addConnection(oldWallSegment.getStart(), addcurrentWallSegment);
            }else {
                if (oldWallSegment.getEnd().equals(addcurrentWallSegment.getStart()) || oldWallSegment.getEnd().equals(addcurrentWallSegment.getEnd())) {
                    addcurrentWallSegment.addConnection(oldWallSegment.getEnd(), oldWallSegment);
                    if (oldWallSegment.getEnd().equals(addcurrentWallSegment.getStart())) {
                        addcurrentWallSegment.setStartPointId(oldWallSegment.getEndPointId());
                    }else {
                        addcurrentWallSegment.setEndPointId(oldWallSegment.getEndPointId());
                    }

                    oldWallSegment.addConnection(oldWallSegment.getEnd(), addcurrentWallSegment);
                }
            }

            updateWall(addcurrentWallSegment, curWallPointEnd, false, MarkerType.NOMARKER, true);
            points.add(addcurrentWallSegment);

            removeWallFromNeighbors(addcurrentWallSegment, newWallSegment);
        }
        if(wallTopologySituation == 2){
            WallSegment nearestWallSegment = snapToNearestWall(ws, new Point3(ws.getStart().getX(), ws.getStart().getY()));
            wallWithNearPoint = nearestWallSegment;
            if(nearestWallSegment != null){
                WallSegment oldWallSegment = ws;
                WallSegment newWallSegment = nearestWallSegment;

                Point3 curWallPointEnd = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                long wallPointEndId = newWallSegment.getEndPointId();
                boolean isConnectedNew = newWallSegment.getConnectedWalls() != null && newWallSegment.getConnectedWalls().get(newWallSegment.getEnd()) != null;
                if(!oldWallSegment.getStart().equals(curWallPointEnd)){

                    if(newWallSegment.getAngle() == oldWallSegment.getAngle() && (newWallSegment.getStart().equals(oldWallSegment.getEnd()) || newWallSegment.getEnd().equals(oldWallSegment.getEnd()))){
                        Point3 wallPointStart = new Point3(oldWallSegment.getStart().getX(), oldWallSegment.getStart().getY());
                        if(newWallSegment.getStart().equals(oldWallSegment.getEnd())) {
                            curWallPointEnd = new Point3(newWallSegment.getStart().getX(), newWallSegment.getStart().getY());
                            newWallSegment.setCoordinates(wallPointStart.getX(), wallPointStart.getY(), newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                            newWallSegment.setStartPointId(oldWallSegment.getStartPointId());
                        } else{
                            curWallPointEnd = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                            newWallSegment.setCoordinates(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), wallPointStart.getX(), wallPointStart.getY());
                            newWallSegment.setEndPointId(oldWallSegment.getStartPointId());
                        }
                        // The link is moved from the old shared point to this wall's start. It is
                        // removed at curWallPointEnd before being added at wallPointStart, so
                        // neither wall keeps it at the old point.
                        newWallSegment.removeConnection(curWallPointEnd, oldWallSegment);
                        oldWallSegment.removeConnection(curWallPointEnd, newWallSegment);

                        newWallSegment.addConnection(wallPointStart, oldWallSegment);
                        oldWallSegment.addConnection(wallPointStart, newWallSegment);

                        attachWallToPoint(newWallSegment, newWallSegment.getEnd(), true);
                        points.add(newWallSegment);
                    }else{
                        newWallSegment.setCoordinates(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), oldWallSegment.getStart().getX(), oldWallSegment.getStart().getY());
                        newWallSegment.addConnection(oldWallSegment.getStart(), oldWallSegment);
                        newWallSegment.setEndPointId(oldWallSegment.getStartPointId());
                        oldWallSegment.addConnection(oldWallSegment.getStart(), newWallSegment);

                        oldWallSegment.refresh();
                        newWallSegment.refresh();

                        attachWallToPoint(newWallSegment, newWallSegment.getEnd(), true);
                        newWallSegment.setName(makeCopyName(newWallSegment, false));
                        points.add(newWallSegment);

                        WallProperties wallProperties = new WallProperties();
                        wallProperties.type = newWallSegment.getType();
                        if(newWallSegment.getMaterial() instanceof WallMaterials.CustomMaterial){
                            wallProperties.material = WallMaterials.toCustomMaterial(newWallSegment.getMaterial());
                        }else{
                            wallProperties.material = newWallSegment.getMaterial();
                        }
                        wallProperties.offsetStart = newWallSegment.getOffsetStart()/getScaleZonePx()*100f;
                        if(!oldWallSegment.getStart().equals(curWallPointEnd)) {
                            WallSegment addNewWallSegment = new WallSegment(oldWallSegment.getStart(), curWallPointEnd, wallProperties, getScaleZonePx());
                            addNewWallSegment.setName(makeCopyName(newWallSegment, true));
                            // No piece is added when GeometryUtils.isNearlyOne holds for its
                            // length against the scale.
                            if(!GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(addNewWallSegment.getStart(), addNewWallSegment.getEnd()), getScaleZonePx())){
                                addWallView(new WallView(context, addNewWallSegment, false, controller));
                                if(addNewWallSegment.getStart().equals(oldWallSegment.getStart())){
                                    addNewWallSegment.addConnection(addNewWallSegment.getStart(), oldWallSegment);
                                    oldWallSegment.addConnection(oldWallSegment.getStart(), addNewWallSegment);
                                    // The connection list is copied before refresh() runs on each
                                    // wall. That way, changes refresh() makes to this wall's
                                    // connection list do not disturb the loop.
                                    ArrayList connectedWalls = new ArrayList<>((Collection) oldWallSegment.getConnectedWalls().get(oldWallSegment.getStart()));
                                    for(Object addItem : connectedWalls){
                                        ((WallSegment)addItem).refresh();
                                    }
                                    addNewWallSegment.setStartPointId(oldWallSegment.getStartPointId());
                                    addNewWallSegment.setEndPointId(wallPointEndId);
                                }

                                for(Object addItem : ((ArrayList) oldWallSegment.getConnectedWalls().get(oldWallSegment.getStart()))) {
                                    WallSegment assentWallSegment = (WallSegment) addItem;
                                    for(Object innerAddItem : ((ArrayList) oldWallSegment.getConnectedWalls().get(oldWallSegment.getStart()))) {
                                        WallSegment endwallWallSegment = (WallSegment) innerAddItem;
                                        if((assentWallSegment.getId() != endwallWallSegment.getId()) && (endwallWallSegment.getId() != oldWallSegment.getId())) {
                                            assentWallSegment.addConnection(oldWallSegment.getStart(), endwallWallSegment);
                                        }
                                    }
                                }
                                attachWallToPoint(addNewWallSegment, addNewWallSegment.getEnd(), isConnectedNew);
                                points.add(addNewWallSegment);
                                removeWallFromNeighbors(addNewWallSegment, newWallSegment);
                                WallSegment jWallSegment = null;
                                // If the added piece itself classifies as 5, it is taken out of
                                // the result and its joinable wall is recursed instead. Otherwise
                                // the nearest wall is tested the same way.
                                if(classifyWallJoin(addNewWallSegment, MarkerType.FIRST) == 5){
                                    points.remove(addNewWallSegment);
                                    jWallSegment = findJoinableWall(addNewWallSegment);
                                }else if(classifyWallJoin(newWallSegment, MarkerType.FIRST) == 5){
                                    jWallSegment = findJoinableWall(newWallSegment);
                                }
                                if(jWallSegment != null){
                                    points.addAll(collectConnectedWalls(jWallSegment, MarkerType.FIRST));
                                }
                            }
                        }
                    }
                }else{
                    // The nearest wall's end already coincides with this wall's start, so it is
                    // only attached there and no split is made.
                    attachWallToPoint(newWallSegment, ws.getStart(), true);
                }
            }
            // For a MIDDLE drag, the opposite endpoint is checked too. A projection within 0.001
            // recurses with SECOND. Otherwise a non-zero FIRST classification recurses with FIRST.
            if(nearestWallSegment != null && nowType == MarkerType.MIDDLE){
                GeometryUtils.ProjectionResult projectionResult = findNearestProjection(ws, ws.getEnd());
                if(projectionResult != null && projectionResult.getDistance() <= 0.001f) {
                    points.addAll(collectConnectedWalls(ws, MarkerType.SECOND));
                }else if(classifyWallJoin(ws, MarkerType.FIRST) != 0){
                    points.addAll(collectConnectedWalls(ws, MarkerType.FIRST));
                }
            }
        }
        // This mirrors situation 2 with start and end swapped and FIRST and SECOND swapped,
        // snapping this wall's end instead of its start.
        if(wallTopologySituation == 3){
            WallSegment nearestWallSegment = snapToNearestWall(ws, new Point3(ws.getEnd().getX(), ws.getEnd().getY()));
            wallWithNearPoint = nearestWallSegment;
            if(nearestWallSegment != null){
                WallSegment oldWallSegment = ws;
                WallSegment newWallSegment = nearestWallSegment;

                Point3 curWallPointEnd = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                long wallPointEndId = newWallSegment.getEndPointId();
                boolean isConnectedNew = newWallSegment.getConnectedWalls() != null && newWallSegment.getConnectedWalls().get(newWallSegment.getEnd()) != null;
                if(!oldWallSegment.getEnd().equals(curWallPointEnd)) {

                    if(newWallSegment.getAngle() == oldWallSegment.getAngle() && (newWallSegment.getStart().equals(oldWallSegment.getStart()) || newWallSegment.getEnd().equals(oldWallSegment.getStart()))){
                        Point3 wallPointStart = new Point3(oldWallSegment.getEnd().getX(), oldWallSegment.getEnd().getY());
                        if(newWallSegment.getStart().equals(oldWallSegment.getStart())) {
                            curWallPointEnd = new Point3(newWallSegment.getStart().getX(), newWallSegment.getStart().getY());
                            newWallSegment.setCoordinates(wallPointStart.getX(), wallPointStart.getY(), newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                            newWallSegment.setStartPointId(oldWallSegment.getEndPointId());
                        } else{
                            curWallPointEnd = new Point3(newWallSegment.getEnd().getX(), newWallSegment.getEnd().getY());
                            newWallSegment.setCoordinates(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), wallPointStart.getX(), wallPointStart.getY());
                            newWallSegment.setEndPointId(oldWallSegment.getEndPointId());
                        }
                        newWallSegment.removeConnection(curWallPointEnd, oldWallSegment);
                        oldWallSegment.removeConnection(curWallPointEnd, newWallSegment);

                        newWallSegment.addConnection(wallPointStart, oldWallSegment);
                        oldWallSegment.addConnection(wallPointStart, newWallSegment);

                        attachWallToPoint(newWallSegment, newWallSegment.getEnd(), true);
                        points.add(newWallSegment);
                    }else{
                        newWallSegment.setCoordinates(newWallSegment.getStart().getX(), newWallSegment.getStart().getY(), oldWallSegment.getEnd().getX(), oldWallSegment.getEnd().getY());
                        newWallSegment.addConnection(oldWallSegment.getEnd(), oldWallSegment);
                        newWallSegment.setEndPointId(oldWallSegment.getEndPointId());
                        oldWallSegment.addConnection(oldWallSegment.getEnd(), newWallSegment);

                        oldWallSegment.refresh();
                        newWallSegment.refresh();

                        attachWallToPoint(newWallSegment, oldWallSegment.getEnd(), true);
                        newWallSegment.setName(makeCopyName(newWallSegment, false));
                        points.add(newWallSegment);

                        WallProperties wallProperties = new WallProperties();
                        wallProperties.type = newWallSegment.getType();
                        if(newWallSegment.getMaterial() instanceof WallMaterials.CustomMaterial){
                            wallProperties.material = WallMaterials.toCustomMaterial(newWallSegment.getMaterial());
                        }else{
                            wallProperties.material = newWallSegment.getMaterial();
                        }
                        wallProperties.offsetStart = newWallSegment.getOffsetStart()/getScaleZonePx()*100f;
                        if(!oldWallSegment.getEnd().equals(curWallPointEnd)) {
                            WallSegment addNewWallSegment = new WallSegment(oldWallSegment.getEnd(), curWallPointEnd, wallProperties, getScaleZonePx());
                            addNewWallSegment.setName(makeCopyName(newWallSegment, true));
                            if(!GeometryUtils.isNearlyOne((float)GeometryUtils.distanceBetween(addNewWallSegment.getStart(), addNewWallSegment.getEnd()), getScaleZonePx())){
                                addWallView(new WallView(context, addNewWallSegment, false, controller));
                                if(addNewWallSegment.getStart().equals(oldWallSegment.getEnd())){
                                    addNewWallSegment.addConnection(oldWallSegment.getEnd(), oldWallSegment);
                                    oldWallSegment.addConnection(oldWallSegment.getEnd(), addNewWallSegment);
                                    ArrayList connectedWalls = new ArrayList<>((Collection) oldWallSegment.getConnectedWalls().get(oldWallSegment.getEnd()));
                                    for(Object addItem : connectedWalls){
                                        ((WallSegment)addItem).refresh();
                                    }
                                    addNewWallSegment.setStartPointId(oldWallSegment.getEndPointId());
                                    addNewWallSegment.setEndPointId(wallPointEndId);
                                }

                                for(Object addItem : ((ArrayList) oldWallSegment.getConnectedWalls().get(oldWallSegment.getEnd()))) {
                                    WallSegment assentWallSegment = (WallSegment) addItem;
                                    for(Object innerAddItem : ((ArrayList) oldWallSegment.getConnectedWalls().get(oldWallSegment.getEnd()))) {
                                        WallSegment endwallWallSegment = (WallSegment) innerAddItem;
                                        if((assentWallSegment.getId() != endwallWallSegment.getId()) && (endwallWallSegment.getId() != oldWallSegment.getId())) {
                                            assentWallSegment.addConnection(oldWallSegment.getEnd(), endwallWallSegment);
                                        }
                                    }
                                }

                                attachWallToPoint(addNewWallSegment, addNewWallSegment.getEnd(), isConnectedNew);
                                points.add(addNewWallSegment);
                                removeWallFromNeighbors(addNewWallSegment, newWallSegment);
                                WallSegment jWallSegment = null;
                                if(classifyWallJoin(addNewWallSegment, MarkerType.SECOND) == 5){
                                    points.remove(addNewWallSegment);
                                    jWallSegment = findJoinableWall(addNewWallSegment);
                                }else if(classifyWallJoin(newWallSegment, MarkerType.SECOND) == 5){
                                    jWallSegment = findJoinableWall(newWallSegment);
                                }
                                if(jWallSegment != null){
                                    points.addAll(collectConnectedWalls(jWallSegment, MarkerType.SECOND));
                                }
                            }
                        }
                    }
                }else{
                    attachWallToPoint(newWallSegment, ws.getEnd(), true);
                }
            }
            if(nearestWallSegment != null && nowType == MarkerType.MIDDLE){
                GeometryUtils.ProjectionResult projectionResult = findNearestProjection(ws, ws.getStart());
                if(projectionResult != null && projectionResult.getDistance() <= 0.001f) {
                    points.addAll(collectConnectedWalls(ws, MarkerType.SECOND));
                }else if(classifyWallJoin(ws, MarkerType.FIRST) != 0){
                    points.addAll(collectConnectedWalls(ws, MarkerType.FIRST));
                }
            }
        }
        if(wallTopologySituation == 4){
            // Only the first connected wall other than this one is detached. It also becomes the
            // wall that enables the blocked-wall pass below.
            for(Object item : collectConnectedWalls2(ws)){
                WallSegment wallSegment = (WallSegment) item;
                if (wallSegment.getId() != ws.getId()) {
                    removeWallFromNeighbors(wallSegment, ws);
                    wallWithNearPoint = wallSegment;
                    break;
                }
            }
        }
        WallSegment jWall = null;
        if(wallTopologySituation == 5){
            jWall = findJoinableWall(ws);
            if(jWall != null) {
                Point3 jWallP1 = new Point3(jWall.getStart().getX(), jWall.getStart().getY());
                Point3 jWallP2 = new Point3(jWall.getEnd().getX(), jWall.getEnd().getY());

                WallPlanDatabase wallsDeletedDB = new WallPlanDatabase(controller.getHost());
                ArrayList<WallSegment> wallsToDelDB = new ArrayList<>(Arrays.asList(jWall));
                if(wallsDeletedDB.deleteWalls(wallsToDelDB, controller.getGridColumns())) {
                    refreshWalls(new ArrayList<>(Arrays.asList(jWall)), null, false);
                    // 8 is View.GONE. The view is hidden only when the database delete succeeds,
                    // and hidden walls are then dropped by the loop at the end.
                    findWallViewById(jWall.getId()).setVisibility(8);
                }
                Point3 epRemove = jWallP2;
                Point3 epKeep  = jWallP1;
                // Each endpoint of this wall takes the joinable wall's endpoint nearer to it.
                // Example: with P1 at (0,0), P2 at (10,0), this wall's start at (9,0) and end at
                // (1,0), 9 > 1, so FIRST goes to P2 and SECOND to P1.
                if(GeometryUtils.distanceBetween(jWallP1, ws.getStart()) > GeometryUtils.distanceBetween(jWallP1, ws.getEnd())) {
                    epRemove = jWallP1;
                    epKeep = jWallP2;
                }
                // The third argument is true only when the endpoint being updated has a non-empty
                // connection list.
                updateWall(ws, epKeep,ws.getConnectedWalls() != null && ws.getConnectedWalls().get(ws.getStart()) != null && !((ArrayList)ws.getConnectedWalls().get(ws.getStart())).isEmpty(), MarkerType.FIRST, true);
                updateWall(ws, epRemove,ws.getConnectedWalls() != null && ws.getConnectedWalls().get(ws.getEnd()) != null && !((ArrayList)ws.getConnectedWalls().get(ws.getEnd())).isEmpty(), MarkerType.SECOND, true);
            }
        }
        if(wallTopologySituation == 6){
            Map<WallSegment, MarkerType> pendingList = new HashMap<>();
            for(WallSegment wallSegment : (List<WallSegment>) findCrossingWalls(ws)){
                // Walls WallDuplicateFilter matches against those already collected are skipped.
                WallSegment el = points.stream().filter(new WallDuplicateFilter(wallSegment)).findAny().orElse(null);
                if(el != null){
                    continue;
                }

                // A crossing wall whose start lies on this wall is queued as FIRST even if its end
                // also lies on it. SECOND is used only when just the end lies on it. Walls with
                // neither are not queued.
                boolean isFirst = ws.containsPoint(wallSegment.getStart().getX(), wallSegment.getStart().getY());
                boolean isSecond = ws.containsPoint(wallSegment.getEnd().getX(), wallSegment.getEnd().getY());

                if(isFirst){
                    pendingList.put(wallSegment, MarkerType.FIRST);
                    continue;
                }
                if(isSecond){
                    pendingList.put(wallSegment, MarkerType.SECOND);
                }
            }
            // Walls are queued first and recursed afterwards. HashMap gives no fixed order for the
            // recursion.
            for(Map.Entry<WallSegment, MarkerType> itemPending : pendingList.entrySet()){
                // Walls whose views are not VISIBLE are not recursed.
                if(itemPending.getKey().getView().getVisibility() == VISIBLE) {
                    points.addAll(collectConnectedWalls(itemPending.getKey(), itemPending.getValue()));
                }
            }
        }
        if(wallTopologySituation == 7){
            WallSegment wallSegment = findConnectedWall(ws);
            Point3 jWallP1 = new Point3(wallSegment.getStart().getX(), wallSegment.getStart().getY());
            Point3 jWallP2 = new Point3(wallSegment.getEnd().getX(), wallSegment.getEnd().getY());

            Point3 epFirst = jWallP1;
            Point3 epSecond  = jWallP2;

            if(GeometryUtils.distanceBetween(jWallP1, ws.getStart()) > GeometryUtils.distanceBetween(jWallP1, ws.getEnd())) {
                epFirst = jWallP2;
                epSecond = jWallP1;
            }
            updateWall(ws, epFirst,ws.getConnectedWalls() != null && ws.getConnectedWalls().get(ws.getStart()) != null && !((ArrayList)ws.getConnectedWalls().get(ws.getStart())).isEmpty(), MarkerType.FIRST, true);
            updateWall(ws, epSecond,ws.getConnectedWalls() != null && ws.getConnectedWalls().get(ws.getEnd()) != null && !((ArrayList)ws.getConnectedWalls().get(ws.getEnd())).isEmpty(), MarkerType.SECOND, true);
        }
        if(wallTopologySituation == 8){
            boolean isFirstConnected = ws.getConnectedWalls() != null && ws.getConnectedWalls().get(ws.getStart()) != null && !((ArrayList)ws.getConnectedWalls().get(ws.getStart())).isEmpty();

            if(isFirstConnected){
                // The same distance 3 is used both to find nearby walls and to decide which of
                // their endpoints is snapped onto this wall's start.
                ArrayList<WallSegment> wallPoint = new ArrayList<>(findWallsWithinDistance(ws.getStart(),3));
                for(WallSegment withinWallSegment : wallPoint){
                    if(withinWallSegment.getId() == ws.getId()){
                        continue;
                    }
                    if(withinWallSegment.getStart().isNear(ws.getStart(), 3)){
                        withinWallSegment.setPoints(ws.getStart(),withinWallSegment.getEnd());

                        withinWallSegment.addConnection(ws.getStart(), ws);
                        withinWallSegment.setStartPointId(ws.getStartPointId());

                        ws.addConnection(ws.getStart(), withinWallSegment);
                        ws.refresh();
                        for(WallSegment wallSegment : wallPoint){
                            if(withinWallSegment.getId() == ws.getId()){
                                continue;
                            }
                            if(withinWallSegment.getId() == wallSegment.getId()){
                                continue;
                            }
                            withinWallSegment.addConnection(ws.getStart(), wallSegment);
                        }
                        withinWallSegment.refresh();

                    }else  if(withinWallSegment.getEnd().isNear(ws.getStart(), 3)){

                        withinWallSegment.setPoints(withinWallSegment.getStart(), ws.getStart());

                        withinWallSegment.addConnection(ws.getStart(), ws);
                        withinWallSegment.setStartPointId(ws.getStartPointId());

                        ws.addConnection(ws.getStart(), withinWallSegment);
                        ws.refresh();

                        for(WallSegment wallSegment : wallPoint){
                            if(withinWallSegment.getId() == ws.getId()){
                                continue;
                            }
                            if(withinWallSegment.getId() == wallSegment.getId()){
                                continue;
                            }
                            withinWallSegment.addConnection(ws.getStart(), wallSegment);
                        }
                        withinWallSegment.refresh();

                    }
                }
            }
            // The first endpoint is applied before the second endpoint's connection state is read
            // at the next line, so that state includes any changes made here.
            applyWallUpdate(ws, ws.getStart(), isFirstConnected,  MarkerType.FIRST, true,false, false);
            // second point
            boolean isSecondConnected = ws.getConnectedWalls() != null && ws.getConnectedWalls().get(ws.getEnd()) != null && !((ArrayList)ws.getConnectedWalls().get(ws.getEnd())).isEmpty();
            if(isSecondConnected){
                ArrayList<WallSegment> wallPoint = new ArrayList<>(findWallsWithinDistance(ws.getEnd(),3));

                for(WallSegment withinWallSegment : wallPoint){
                    if(withinWallSegment.getId() == ws.getId()){
                        continue;
                    }
                    if(withinWallSegment.getStart().isNear(ws.getEnd(), 3)){

                        withinWallSegment.setPoints(ws.getEnd(), withinWallSegment.getEnd());

                        withinWallSegment.addConnection(ws.getEnd(), ws);
                        withinWallSegment.setStartPointId(ws.getEndPointId());

                        ws.addConnection(ws.getEnd(), withinWallSegment);
                        ws.refresh();

                        for(WallSegment wallSegment : wallPoint){
                            if(withinWallSegment.getId() == ws.getId()){
                                continue;
                            }
                            if(withinWallSegment.getId() == wallSegment.getId()){
                                continue;
                            }
                            withinWallSegment.addConnection(ws.getEnd(), wallSegment);
                        }
                        withinWallSegment.refresh();

                    }else  if(withinWallSegment.getEnd().isNear(ws.getEnd(), 3)){


                        withinWallSegment.setPoints(withinWallSegment.getStart(), ws.getEnd());

                        withinWallSegment.addConnection(ws.getEnd(), ws);
                        withinWallSegment.setStartPointId(ws.getEndPointId());

                        ws.addConnection(ws.getEnd(), withinWallSegment);
                        ws.refresh();

                        for(WallSegment wallSegment : wallPoint){
                            if(withinWallSegment.getId() == ws.getId()){
                                continue;
                            }
                            if(withinWallSegment.getId() == wallSegment.getId()){
                                continue;
                            }
                            withinWallSegment.addConnection(ws.getEnd(), wallSegment);
                        }
                        withinWallSegment.refresh();
                    }
                }
            }
            applyWallUpdate(ws, ws.getEnd(), isSecondConnected,  MarkerType.SECOND, true,false, false);
        }
        if(wallTopologySituation == 9){
            WallSegment crossingWallSegment = findPerpendicularWall(ws);
            if(crossingWallSegment != null){
                // If the perpendicular wall's start lies on this wall, only FIRST is recursed.
                // SECOND is recursed only when just its end does.
                boolean end1 = GeometryUtils.isOnSegment(new LineSegment(ws.getStart(), ws.getEnd()), crossingWallSegment.getStart());
                boolean end2 = GeometryUtils.isOnSegment(new LineSegment(ws.getStart(), ws.getEnd()), crossingWallSegment.getEnd());
                if(end1){
                    points.addAll(collectConnectedWalls(crossingWallSegment, MarkerType.FIRST));
                }else if(end2){
                    points.addAll(collectConnectedWalls(crossingWallSegment, MarkerType.SECOND));
                }
            }
        }
        if(wallTopologySituation == 10){
            // Situations 10 and 11 apply both endpoints with false as the connection flag, FIRST
            // before SECOND.
            applyWallUpdate(ws, ws.getStart(), false,  MarkerType.FIRST, true,false, false);

            applyWallUpdate(ws, ws.getEnd(), false,  MarkerType.SECOND, true,false, false);

        }
        if(wallTopologySituation == 11){
            applyWallUpdate(ws, ws.getStart(), false,  MarkerType.FIRST, true,false, false);

            applyWallUpdate(ws, ws.getEnd(), false,  MarkerType.SECOND, true,false, false);
        }

        if(wallWithNearPoint != null){
            ArrayList<WallSegment> blockedWalls = collectRackWalls(ws);
            // Blocked walls are extended only when this wall's angle is exactly 0. Visible walls
            // with a non-zero angle and an endpoint lying on this wall are added.
            if(ws.getAngle() == 0){
                int count = getChildCount();
                for (int i = 0; i < count; i++) {
                    View view = getChildAt(i);
                    if(view.getVisibility() == View.GONE) {
                        continue;
                    }
                    if(view instanceof WallView) {
                        WallView wallView = ((WallView) view);
                        if(wallView.getWall() == null || wallView.getWall().getId() == ws.getId()){
                            continue;
                        }
                        WallSegment curWall = wallView.getWall();
                        if(curWall.getAngle() != 0 && (ws.containsPoint(curWall.getStart().getX(), curWall.getStart().getY()) || ws.containsPoint(curWall.getEnd().getX(), curWall.getEnd().getY()))){
                            blockedWalls.add(curWall);
                        }
                    }
                }
            }
            // The blocked-wall list is recursed only for situation 4. A wall with both endpoints
            // on this wall is recursed once for each marker.
            if(wallTopologySituation == 4){
                for(WallSegment wallSegment : blockedWalls){
                    WallSegment el = points.stream().filter(new ItemFilterZ(wallSegment)).findAny().orElse(null);
                    if(el != null){
                        continue;
                    }

                    boolean isFirst = ws.containsPoint(wallSegment.getStart().getX(), wallSegment.getStart().getY());
                    boolean isSecond = ws.containsPoint(wallSegment.getEnd().getX(), wallSegment.getEnd().getY());

                    if(isFirst){
                        points.addAll(collectConnectedWalls(wallSegment, MarkerType.FIRST));
                    }
                    if(isSecond){
                        points.addAll(collectConnectedWalls(wallSegment, MarkerType.SECOND));
                    }
                }
            }
        }

        // drop walls whose views are hidden
        for(int i = 0; i < points.size(); i++) {
            WallSegment addItem = points.get(i);
            if(findWallViewById(addItem.getId()).getVisibility()==View.GONE){
                points.remove(i);
                i--;
            }
        }
    }catch(Exception e){
        Log.e("Error separationWall ", e.getMessage(), e);
        return new ArrayList<>();
    }
    return points;
}
}
