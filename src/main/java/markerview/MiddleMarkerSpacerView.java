package markerview;

import app.map.overlay.AttrIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

import com.lansatec.netspot.R;

/**
 * A view that draws nothing of its own and serves as a sized placeholder. Built with
 * useMiddleMarker and a DistanceLayerView, it measures to the label box that view last drew;
 * otherwise it is a square of minSize read from a style.
 */
public class MiddleMarkerSpacerView extends View {
    private int minSize;
    private int strokeColor = Color.BLUE;
    private Paint fillPaint;
    private Paint strokePaint;
    private boolean useMiddleMarker = false;
    private DistanceLayerView markerLayer;

    public MiddleMarkerSpacerView(Context context) {
        super(context);
        this.useMiddleMarker = false;
        initAttributes(context);
    }

    public MiddleMarkerSpacerView(Context context, boolean useMiddleMarker, DistanceLayerView markerLayer) {
        super(context);
        this.useMiddleMarker = useMiddleMarker;
        this.markerLayer = markerLayer;
        initAttributes(context);
    }

    private void initAttributes(Context context) {
        // Reads indices 1 and 2 of AttrIds.attrIds51 from the distance_style style, falling back
        // to 200 px and blue; the TypedArray must be recycled after reading.
        TypedArray a = context.obtainStyledAttributes(R.style.distance_style, AttrIds.attrIds51);
        minSize = a.getDimensionPixelSize(1, 200);
        strokeColor = a.getColor(2, strokeColor);
        a.recycle();

        fillPaint = new Paint();
        fillPaint.setColor(strokeColor);
        fillPaint.setAntiAlias(true);

        strokePaint = new Paint();
        strokePaint.setColor(Color.LTGRAY);
        strokePaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

    // Takes the size of the distance label box when it is known
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // Falls back to the minSize square when the flag is off, no layer is given, or the layer
        // has not drawn a label box yet. The measure specs are ignored, so parent limits do not
        // shrink the result. A 145.6 by 35 px label box gives 145 by 35.
        if (useMiddleMarker) {
            if (this.markerLayer != null) {
                // The box changes only inside DistanceLayerView.onDraw, so this size follows it
                // only when a later measure pass runs.
                RectF bounds = this.markerLayer.getMiddleMarkerRect();
                if (bounds != null) {
                    setMeasuredDimension((int) bounds.width(), (int) bounds.height());
                } else {
                    setMeasuredDimension(minSize, minSize);
                }
            } else {
                setMeasuredDimension(minSize, minSize);
            }
        } else {
            setMeasuredDimension(minSize, minSize);
        }
    }
}
