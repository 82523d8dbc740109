/*
 * Holds a snapshot of one wall's start, end and midpoint coordinates for its markers and answers
 * which marker a point falls on. The constructor copies the wall's end points once and registers
 * itself on the WallView. After that only updateMidpoint refreshes anything, and it refreshes the
 * midpoint alone, so the first and second fields keep their construction values.
 */
package com.lansatec.predictive;

/** <h1>MarkerPoints</h1>
 * <P>Stores the first, second and midpoint coordinates of a WallView's markers.
 */
public class MarkerPoints{
    private float firstX;
    private float firstY;
    private float secondX;
    private float secondY;
    private float midX;
    private float midY;
    private WallView wallView;

    public MarkerPoints(WallView w2){
        super();
        // With no view or no wall the object is never registered: wallView stays null, every
        // coordinate stays 0, and updateMidpoint does nothing.
        if (w2 == null || w2.getWall() == null){
            return;
        }
        this.wallView = w2;
        this.firstX = w2.getWall().getStart().getFloatX();
        this.firstY = w2.getWall().getStart().getFloatY();
        this.secondX = w2.getWall().getEnd().getFloatX();
        this.secondY = w2.getWall().getEnd().getFloatY();
        this.updateMidpoint();
        // Registering back lets code holding a MarkerView reach the wall through
        // getMarkerPoints().getWallView().
        w2.setMarkerPoints(this);
    }

    /** hitTestMarker
     * <p> Returns the marker lying within one scaled marker size of x, y,
     * checking first, second and middle in that order.
     * */
    public MarkerType hitTestMarker(float x, float y){
        // The radius is one scaled 16 dp marker and the test is inclusive, so a point exactly that
        // far away counts as a hit; where two markers overlap, the earlier check wins.
        if (GeometryUtils.distance(firstX, firstY, x, y) <=
                (MarkerView.getScaledSixteenDp(wallView.getmContext(), wallView.getScale()))){
            return MarkerType.FIRST;
        }else if (GeometryUtils.distance(secondX, secondY, x, y) <=
                (MarkerView.getScaledSixteenDp(wallView.getmContext(), wallView.getScale()))){
            return MarkerType.SECOND;
        }else if (GeometryUtils.distance(midX, midY, x, y) <=
                (MarkerView.getScaledSixteenDp(wallView.getmContext(), wallView.getScale()))){
            return MarkerType.MIDDLE;
        }
        return MarkerType.NOMARKER;
    }

    public float getFirstX(){
        return this.firstX;
    }

    public float getFirstY(){
        return this.firstY;
    }

    public float getSecondX(){
        return this.secondX;
    }

    public float getSecondY(){
        return this.secondY;
    }

    public float getMidX(){
        return this.midX;
    }

    public float getMidY(){
        return this.midY;
    }

    public void updateMidpoint(){
        if (this.wallView == null){
            return;
        }
        final Point3 mid = this.wallView.getWall().getMidpoint();

        this.midX = mid.getFloatX();
        this.midY = mid.getFloatY();
    }

    public final WallView getWallView(){
        return this.wallView;
    }
}
