package com.lansatec.predictive;

import android.content.Context;
import android.graphics.RectF;
import android.view.ViewGroup;

public class PredictiveLayout extends ViewGroup implements Model.DataUpdateListener {

private Context mContext;
/**
 * Масштабирование
 */
private float mZoom;
private float centerX;
private float centerY;
/**
 * Хранение координат для построения следующей стены при ее рисовании
 */
private float centerYNextNewWall;
private float centerXNextNewWall;
/**
 * Модель данных
 */
private Model mModel;
private WallView mViewActive;
/**
 * Копируемая стена для вставки копии
 */
private Wall copyWall;
private ModeWall modeWall;

/**
 * Вычисление точек начала и конца стены на основе {@link #centerXNextNewWall}, {@link #centerYNextNewWall},
 * {@link WallParam}
 *
 * @param param          содержит параметры и возможные точки начала и конца стены
 * @param withLength     признак вычисления конечной точки и длины стены
 * @param changedNextWay true - сместить точку начала следующей стены
 * @return массив из двух точек: начало и конец стены
 */
private PointPredictive[] getStartEndNewWall(WallParam param, boolean withLength, boolean changedNextWay) {
    PointPredictive[] mCenterAndEndPointsWall = new PointPredictive[2];//начальная и конечная точка строящейся стены
    // depthMap is the zone's horizontal extent and widthMap its vertical extent, both in unzoomed
    // pixels. All clamping below works in this space, not in screen pixels.
    float depthMap = mModel.getZoneWidthMeters() * getScaleZonePx();//ширина зоны в пикселах на данных масштабах
    float widthMap = mModel.getZoneHeightMeters() * getScaleZonePx();//высота зоны в пикселах на данных масштабах
    // The visible prediction area converted to unzoomed pixels. For example, a view 1080 px wide
    // at zoom 2 gives 540.
    float zoneWidth = getPredictiveWidth() / mZoom;//ширина зоны предсказаний на данном масштабе
    float zoneHeight = getPredictiveHeight() / mZoom;//высота зоны предсказаний на данном масштабе
    //если для param есть id стены, то в коллекции он записан и мы его не создаем а берем из коллекции
    Wall wall = getWallById(param.idWall);
    // A wall already stored under this id keeps its endpoints. Only its end point is corrected.
    if (!wall.isEmpty()) {
        mCenterAndEndPointsWall[0] = wall.getStartPoint();
        mCenterAndEndPointsWall[1] = wall.getEndPoint();
        return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
    }
    float distanceBetweenWalls = getDistanceBetweenWalls();//расстояние между стенами
    float shiftDownWalls = getShiftDownWalls();//смещение следующей стены
    // A change of orientation resets the next-wall anchor before it is read below.
    if (param.changesOrientation) {
        initCenterNextNewWall();//определяем начальные координаты
    }
    //координаты центра новой стены
    float x;//абсцисса центра стены
    float y;//ордината центра стены
    if (param.orientation == WallParam.Orientation.HORIZONTAL) {
        x = centerX / mZoom;
        y = centerYNextNewWall;
        if (centerYNextNewWall != -1.0E7F && centerY == centerYNextNewWall) {
            y = centerY / mZoom;
        } else {
            x = centerXNextNewWall / mZoom;
        }
    } else if (param.orientation == WallParam.Orientation.VERTICAL) {
        x = centerXNextNewWall;
        y = centerY / mZoom;
        if (centerXNextNewWall != -1.0E7F && centerX == centerXNextNewWall) {
            x = centerX / mZoom;
        } else {
            y = centerYNextNewWall / mZoom;
        }
    } else {//взависимости от направлении рисования следующей стены
        if (centerYNextNewWall == -1.0E7F && centerY == centerYNextNewWall) {
            y = centerY / mZoom;
            x = centerX / mZoom;
        } else {
            x = centerXNextNewWall;
            y = centerYNextNewWall;
        }
    }
    //корректировка длины в соответсвии со скалой
    float lengthWallCm;//длина стены в px
    // getScaleZonePx is pixels per metre, so dividing by 100 gives pixels per centimetre. For
    // example, 250 px/m gives 2.5 px/cm, and a 300 cm wall becomes 750 px.
    float scale = FloatMathHelper.round(getScaleZonePx() / 100, 6);//скала в px на см
    lengthWallCm = param.lengthInCm * scale;
    // Only an exact angle of 0, 90 or 180 with a known orientation takes the axis-aligned path.
    // Any other angle, such as 45, or UNKNOWN orientation, takes the trigonometric path.
    if (param.orientation != WallParam.Orientation.UNKNOWN && (Math.abs(param.angle) == 0
            || Math.abs(param.angle) == 90 || Math.abs(param.angle) == 180)) {
        if (param.orientation == WallParam.Orientation.VERTICAL) {
            // The anchor moves right by the wall thickness plus the gap between walls, and down by
            // the shift. For example, 20 cm at 2.5 px/cm is 50 px plus 5 dp.
            if (changedNextWay) {
                centerXNextNewWall = x + param.widthInCm * scale + distanceBetweenWalls;
                centerYNextNewWall = centerYNextNewWall + shiftDownWalls;
            }
            float gap;//зазор от границы зоны
            // Doors and windows stay 1 dp off the zone border. Other walls may touch it.
            if (param.type == WallType.DOOR || param.type == WallType.WINDOW) {
                gap = Utils.dpToPx(getContext(), 1);
            } else {
                gap = 0;
            }
            float halfWidth = (param.widthInCm / 2 * scale);
            //исключение выхода за левую или правую границу
            if (x - halfWidth < 0) {
                x = gap + halfWidth;
            } else if (x + halfWidth > depthMap) {
                x = depthMap - halfWidth - gap;
            }
            boolean isWallTop;
            isWallTop = y > widthMap / 2;
            // Walls below the minimum length are stretched to the full visible height.
            if (FloatMathHelper.isMinLenWall(lengthWallCm, getScaleZonePx())) {
                lengthWallCm = zoneHeight;
            } else if (lengthWallCm > widthMap) {
                //длина стены ограничивается границами поля
                mCenterAndEndPointsWall[0] = new PointPredictive(x, 0);
                // The wall starts at the top edge, and its end is derived from the anchor and
                // clipped by correctionEndPoint.
                mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
                return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
            }
            // If neither branch matches, the start stays null. The caller then gets no end point
            // either.
            if (isWallTop) {
                if (lengthWallCm / 2 <= zoneHeight / 2 && y + lengthWallCm / 2 < widthMap) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x, y - lengthWallCm / 2);
                } else if (lengthWallCm / 2 <= zoneHeight / 2 && y + lengthWallCm / 2 > widthMap) {
                    float value = y - zoneHeight / 2;//начало стены
                    mCenterAndEndPointsWall[0] = new PointPredictive(x, value < 0 ? 0 : value);
                    lengthWallCm = (lengthWallCm > zoneHeight / 2) ? widthMap - value : lengthWallCm;
                    param.lengthInCm = lengthWallCm / scale;
                }
            } else {
                if (lengthWallCm / 2 <= zoneHeight / 2 && y - lengthWallCm / 2 > 0) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x, y - lengthWallCm / 2);
                } else if (lengthWallCm / 2 <= zoneHeight / 2 && y - lengthWallCm / 2 < 0) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x, 0);
                    lengthWallCm = (lengthWallCm > zoneHeight / 2) ? y + zoneHeight / 2 : lengthWallCm;
                    param.lengthInCm = lengthWallCm / scale;
                }
            }
        } else {
            float gap;//зазор относительно границ
            if (param.type == WallType.DOOR || param.type == WallType.WINDOW) {
                gap = Utils.dpToPx(getContext(), 1);
            } else {
                gap = 0;
            }
            if (y - (param.widthInCm / 2 * scale) < 0) {
                y = gap + (param.widthInCm / 2 * scale);
            } else if (y + (param.widthInCm / 2 * scale) > widthMap) {
                y = widthMap - (param.widthInCm / 2 * scale) - gap;
            }
            if (changedNextWay) {
                centerYNextNewWall = y + param.widthInCm * scale + distanceBetweenWalls;
                centerXNextNewWall = centerXNextNewWall + shiftDownWalls;
            }
            boolean isWallRight = x > depthMap / 2; //размещение стены - левая или правая часть поля
            // Walls below the minimum length are stretched to the full visible width.
            if (FloatMathHelper.isMinLenWall(lengthWallCm, getScaleZonePx())) {
                lengthWallCm = zoneWidth;
            } else if (lengthWallCm > depthMap) {
                //длина стены ограничивается границами поля
                mCenterAndEndPointsWall[0] = new PointPredictive(0, y);
                mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
                return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
            }
            if (isWallRight) {
                if (lengthWallCm / 2 <= zoneWidth / 2 && x + lengthWallCm / 2 < depthMap) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x - lengthWallCm / 2, y);
                } else if (depthMap - x + zoneWidth / 2 > lengthWallCm) {
                    // The wall is pinned to the right edge and extends left by its full length.
                    // For example, with depthMap 1000, x 900 and length 300: 150 > 100, so it runs
                    // from 700 to 1000.
                    if (lengthWallCm / 2 > (depthMap - x)) {
                        mCenterAndEndPointsWall[0] = new PointPredictive(x - (lengthWallCm - (depthMap - x)), y);
                        mCenterAndEndPointsWall[1] = new PointPredictive(depthMap, y);
                    } else {
                        mCenterAndEndPointsWall[0] = new PointPredictive(x - zoneWidth / 2, y);
                        mCenterAndEndPointsWall[1] = new PointPredictive(mCenterAndEndPointsWall[0].getX() + lengthWallCm, y);
                    }
                    // The caller's length is only overwritten when a length was requested.
                    if (withLength) {
                        param.lengthInCm = lengthWallCm / scale;
                    }
                } else {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x - zoneWidth / 2, y);
                    mCenterAndEndPointsWall[1] = new PointPredictive(depthMap, y);
                }
            } else {
                if (lengthWallCm / 2 <= zoneWidth / 2 && x - lengthWallCm / 2 > 0) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(x - lengthWallCm / 2, y);
                } else if (lengthWallCm / 2 <= zoneWidth / 2 && x - lengthWallCm / 2 < 0) {
                    mCenterAndEndPointsWall[0] = new PointPredictive(0, y);
                    lengthWallCm = (lengthWallCm > zoneWidth / 2) ? x + zoneWidth / 2 : lengthWallCm;
                    if (withLength) {
                        param.lengthInCm = lengthWallCm / scale;
                    }
                }
            }
        }
    } else {
        // Tests whether the start, half a length back from the centre along the angle, would fall
        // left of or above the zone.
        boolean outX = x - Math.cos(Math.toRadians(param.angle)) * lengthWallCm / 2 < 0;
        boolean outY = y - lengthWallCm * Math.sin(Math.toRadians(param.angle)) / 2 < 0;
        if (outX || outY) {
            // The angle is flipped by 180 to find the opposite end from the centre, and that end
            // becomes the start. The angle is restored before the second correction because param
            // belongs to the caller.
            mCenterAndEndPointsWall[0] = new PointPredictive(x, y);
            param.angle -= 180;
            mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
            mCenterAndEndPointsWall = correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
            mCenterAndEndPointsWall[0] = mCenterAndEndPointsWall[1];
            mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
            param.angle += 180;
            return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
        } else {
            x = (float) (x - lengthWallCm * Math.cos(Math.toRadians(param.angle)) / 2);
            y = (float) (y - lengthWallCm * Math.sin(Math.toRadians(param.angle)) / 2);
            if (changedNextWay) {
                // The anchor for the next wall moves by this wall's thickness along the same
                // angle.
                centerYNextNewWall = (float) (y + param.widthInCm * Math.sin(Math.toRadians(param.angle))
                        * scale);
                centerXNextNewWall = (float) (x + param.widthInCm * Math.cos(Math.toRadians(param.angle))
                        * scale);
            }
            mCenterAndEndPointsWall[0] = new PointPredictive(x, y);
            mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
            return correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
        }
    }
    // Without a length request, any computed end is discarded and rebuilt from the anchor below.
    if (!withLength) {
        mCenterAndEndPointsWall[1] = null;
    }
    if (mCenterAndEndPointsWall[0] != null && mCenterAndEndPointsWall[1] == null) {
        mCenterAndEndPointsWall[1] = new PointPredictive(centerXNextNewWall, centerYNextNewWall);
        mCenterAndEndPointsWall = correctionEndPoint(depthMap, widthMap, param, mCenterAndEndPointsWall);
    }
    return mCenterAndEndPointsWall;
}

/**
 * @return расстояние между стенами
 */
private float getDistanceBetweenWalls() {
    return Utils.dpToPx(getContext(), 5);
}

/**
 * @return смещение следующей стены
 */
private float getShiftDownWalls() {
    return Utils.dpToPx(mContext, 5);
}

/**
 * Устонавливаем значения в{@link WallParam}, по умолчанию
 *
 * @param oldWallParam через входной параметр передаем
 *                     старые данные
 * @return параметры стены
 */
public WallParam getDefaultWallParam(WallParam oldWallParam) {
    // The passed object is modified and returned. Null gives a new WALL parameter set.
    WallParam param = oldWallParam;
    if (param == null) {
        param = new WallParam();
        param.type = WallType.WALL;
    }
    param.bend = 0;
    param.angle = 0;
    param.widthInCm = Wall.getDefaultThickness(param.type) * 100;
    float maxLenWallCm;//максимальная длина стены в см
    float lengthWallCmVERTICAL = getFittedWallLength(param.type, WallParam.Orientation.VERTICAL);
    float lengthWallCmHORIZONTAL = getFittedWallLength(param.type, WallParam.Orientation.HORIZONTAL);
    // The shorter of the two fitted lengths is used. Orientation is only chosen when it is still
    // UNKNOWN.
    if (lengthWallCmVERTICAL < lengthWallCmHORIZONTAL) {
        maxLenWallCm = lengthWallCmVERTICAL;
        if (param.orientation == WallParam.Orientation.UNKNOWN) {
            param.orientation = WallParam.Orientation.VERTICAL;
        }
    } else {
        maxLenWallCm = lengthWallCmHORIZONTAL;
        if (param.orientation == WallParam.Orientation.UNKNOWN) {
            param.orientation = WallParam.Orientation.HORIZONTAL;
        }
    }
    param.lengthInCm = maxLenWallCm;
    // changedNextWay is false, so computing the default does not move the next-wall anchor.
    PointPredictive[] startEndNewWall = getStartEndNewWall(param, true, false);
    if (startEndNewWall != null && startEndNewWall.length == 2 && startEndNewWall[0] != null
            && startEndNewWall[1] != null) {
        // The placed length, measured back in centimetres and rounded to 4 decimals, only lowers
        // the requested length when placement clipped it.
        double lengthCm = FloatMathHelper.round(
                FloatMathHelper.getLengthLine(startEndNewWall[0], startEndNewWall[1]) / getScaleZonePx() * 100, 4);
        if (lengthCm < param.lengthInCm) {
            param.lengthInCm = (float) lengthCm;
        }
    }
    // The length never goes below 5 cm.
    if (param.lengthInCm < 5) {
        param.lengthInCm = 5;
    }
    return param;
}

/**
 * Достраивание длины стены в соответствии с ее типом и высотой или ширирной в видимой зоне
 *
 * @param wallType    тип стены
 * @param orientation ориентация стены
 * @return Возвращаем длину в см для стены данного типа на данном
 * увеличении, независимо от положения на поле, ориентируемся на ВИДИМУЮ ЗОНу
 */
private float getFittedWallLength(WallType wallType, WallParam.Orientation orientation) {
    float lengthWallCm;
    float factorWallType;
    // NONE uses the whole fitted extent, WALL uses 70% and every other type uses 30%.
    if (wallType == WallType.NONE) {
        factorWallType = 1;
    } else if (wallType == WallType.WALL) {
        factorWallType = 0.7f;
    } else {
        factorWallType = 0.3f;
    }
    if (orientation == WallParam.Orientation.VERTICAL) {
        float heightMap = mModel.getZoneHeightMeters() * getScaleZonePx() * mZoom;//высота в px на данных масштабах
        float heightPredictive = getPredictiveHeight();//высота зоны предсказаний
        float scale = FloatMathHelper.round(getScaleZonePx() / 100, 6);//скала в px на см
        // The smaller of the zone and the visible area limits the length. For example, a visible
        // height of 1600 px at zoom 2 with factor 0.7 and 2.5 px/cm gives 800 * 0.7 / 2.5 = 224
        // cm.
        if (heightMap > heightPredictive) {
            lengthWallCm = (heightPredictive / mZoom * factorWallType) / scale;
        } else {
            lengthWallCm = (heightMap / mZoom * factorWallType) / scale;
        }
    } else if (orientation == WallParam.Orientation.HORIZONTAL) {//для горизонтальной стены
        float depthMap = mModel.getZoneWidthMeters() * getScaleZonePx() * mZoom;//ширина в px на данных масштабах
        float widthPredictive = getPredictiveWidth();//ширина зоны предсказаний
        float scale = FloatMathHelper.round(getScaleZonePx() / 100, 6);//скала в px на см
        if (depthMap > widthPredictive) {
            lengthWallCm = (widthPredictive / mZoom * factorWallType) / scale;
        } else {
            lengthWallCm = (depthMap / mZoom * factorWallType) / scale;
        }
    } else {
        // UNKNOWN orientation yields 0, so the caller must supply a real orientation.
        lengthWallCm = 0;
    }
    return lengthWallCm;
}

/**
 * Вставка на карту сохраненной стены
 *
 * @param x абсцисса центра вставки
 * @param y ордината центра вставки
 * @return Новая вставленная стена или null
 */
public Wall pasteWall(final float x, final float y) {
    // Returns null when nothing has been copied.
    if (copyWall != null) {
        WallView viewWallActive = getWallViewActive();
        if (viewWallActive != null) {
            // Markers of the previous active wall are removed before the pasted wall becomes
            // active.
            removeMarkers(viewWallActive);
        }
        double angleB = 0;
        double angleC = 0;
        double lengthWall;
        // A straight wall is placed from its rotation and full length. A bent wall uses the angles
        // of its two halves and the length of the first half.
        if (copyWall.getBend() == 0) {
            angleB = Math.toRadians(copyWall.getRotate());
            lengthWall = copyWall.getLenWall();
        } else {
            PointPredictive middleWall = copyWall.getMiddlePoint();
            angleB = FloatMathHelper.getAngleAxisX(copyWall.getStartPoint(), middleWall);
            angleC = FloatMathHelper.getAngleAxisX(middleWall, copyWall.getEndPoint());
            lengthWall = FloatMathHelper.getLengthLine(copyWall.getStartPoint(), middleWall);
        }
        PointPredictive[] centerAndFinishPointsWall = calculateEndPointsFromCenterLengthAndAngle(x, y, lengthWall,
                getScale(), copyWall.getBend(), new double[]{angleB, angleC});

        Wall wall = copyWall.getCopy();
        wall.setPointPredictive(centerAndFinishPointsWall[0], centerAndFinishPointsWall[1]);
        WallView v = new WallView(mContext, wall, false, mModel);
        showWall(wall, centerAndFinishPointsWall[1], false);
        addWallOrRouter(v);
        addUndoAndSave(wall);
        mModel.getWallMarkersModel().addMarkers(v);
        // The pasted wall becomes the active one in marker mode.
        mViewActive = v;
        modeWall = ModeWall.MARKER;
        return wall;
    }
    return null;
}

/**
 * Дублирование стены со смещением рядом с исходной
 */
public void duplicateWall(Wall wall) {
    float distanceBetweenWalls = getDistanceBetweenWalls();
    float shiftDownWalls = getShiftDownWalls();
    // copyWall is borrowed to reuse pasteWall and restored at the end, so the user's copied wall
    // is unchanged.
    Wall copyWallTmp = copyWall;
    copyWall = wall.getCopy();
    double alpha = FloatMathHelper.getAngleAxisX(copyWall.getStartPoint(), copyWall.getEndPoint());
    // The offset is perpendicular to the wall, by its thickness plus 5 dp.
    double x = (copyWall.getWidth() + distanceBetweenWalls) * Math.sin(alpha);
    double y = (copyWall.getWidth() + distanceBetweenWalls) * Math.cos(alpha);
    PointPredictive startPointWall = copyWall.getStartPoint();
    PointPredictive middleWall = copyWall.getMiddlePoint();
    PointPredictive startShifted = FloatMathHelper.proportionOutOfSegment(startPointWall, middleWall, shiftDownWalls);
    PointPredictive endShifted = FloatMathHelper.proportionOutOfSegment(copyWall.getEndPoint(),
            copyWall.getMiddlePoint(), shiftDownWalls);
    //возможные позиции вставки по обе стороны от исходной стены
    PointPredictive posLeft = new PointPredictive(startShifted.getX() - x, startShifted.getY() + y);
    PointPredictive posRight = new PointPredictive(endShifted.getX() + x, endShifted.getY() - y);
    PointPredictive posPaste;
    if (copyWall.getBend() == 0) {
        boolean isRight = copyWall.getMiddlePoint().getX() - x > copyWall.getMiddlePoint().getX();
        posPaste = isRight ? posLeft : posRight;
    } else {
        // For bent walls the side depends on whether the arc stays within the view in unzoomed
        // coordinates, together with the sign of the bend.
        boolean isRight = FloatMathHelper.isArcWithinBounds(
                new RectF(0, 0, getWidth() / getScale(), getHeight() / getScale()), copyWall.getStartPoint(),
                copyWall.getEndPoint(), copyWall.getBend());
        posPaste = copyWall.getBend() > 0 ? (isRight ? posLeft : posRight)
                : (isRight ? posRight : posLeft);
    }
    // pasteWall takes zoomed view coordinates, hence the multiplication by mZoom.
    Wall wallpastCenter = pasteWall(posPaste.getFX() * mZoom, posPaste.getFY() * mZoom);
    // A middle point more than 1 away from the target means placement was adjusted. The copy is
    // then removed and pasted on the other side, and that second result is not checked.
    if (wallpastCenter != null &&
            !wallpastCenter.getMiddlePoint().equals(posPaste, 1)) {
        //стена не поместилась в выбранной позиции, вставляем с другой стороны
        delActiveWall(false);
        if (posPaste.equals(posLeft)) {
            posPaste = posRight;
        } else {
            posPaste = posLeft;
        }
        pasteWall(posPaste.getFX() * mZoom, posPaste.getFY() * mZoom);
    }
    copyWall = copyWallTmp;
}

/**
 * FIRST moves forward along the marker angle and SECOND moves backward. For a bent wall both
 * half-angle vectors are summed. Any other index returns a default point.
 */
public PointPredictive getPointFromLengthAndAngle(MarkerEnum index, double xMarkerInMeter, double yMarkerInMeter,
                                                  double lengthLineFromStart, double bend, double[] angleMarker) {
    if (index == MarkerEnum.FIRST) {
        double x1;
        double y1;
        if (bend == 0) {
            x1 = (float) (xMarkerInMeter + (Math.cos(angleMarker[0]) * lengthLineFromStart));
            y1 = (float) (yMarkerInMeter + (Math.sin(angleMarker[0]) * lengthLineFromStart));
        } else {
            x1 = (float) (xMarkerInMeter + ((Math.cos(angleMarker[0]) + Math.cos(angleMarker[1]))
                    * lengthLineFromStart));
            y1 = (float) (yMarkerInMeter + ((Math.sin(angleMarker[0]) + Math.sin(angleMarker[1]))
                    * lengthLineFromStart));
        }
        return new PointPredictive(x1, y1);
    } else if (index == MarkerEnum.SECOND) {
        double x1;
        double y1;
        if (bend == 0) {
            x1 = (float) (xMarkerInMeter - (Math.cos(angleMarker[0]) * lengthLineFromStart));
            y1 = (float) (yMarkerInMeter - (Math.sin(angleMarker[0]) * lengthLineFromStart));
        } else {
            x1 = (float) (xMarkerInMeter - ((Math.cos(angleMarker[1]) + Math.cos(angleMarker[0]))
                    * lengthLineFromStart));
            y1 = (float) (yMarkerInMeter - ((Math.sin(angleMarker[1]) + Math.sin(angleMarker[0]))
                    * lengthLineFromStart));
        }
        return new PointPredictive(x1, y1);
    } else {
        PointPredictive predictive = new PointPredictive();
        return predictive;
    }
}

/**
 * SHOW, EDITE and MARKER are the states of the active wall. Pasting switches to MARKER.
 */
private enum ModeWall {SHOW, EDITE, MARKER}

}
