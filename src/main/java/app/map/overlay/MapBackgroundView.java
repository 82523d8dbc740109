/*
 * Fills the whole view with a theme background color when the assigned map's survey flag and mode
 * call for it, and otherwise adds nothing of its own. setMap works out that flag once, and onDraw
 * reads it on each repaint.
 */
package app.map.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.R;

// overlay map layer for background color drawing
public class MapBackgroundView extends View {

    private Context context;


    Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;


    private Map map;

    private Paint paint = new Paint();



    /**
     * Starts false, so nothing is filled until setMap has run for a map whose mode asks for the
     * background.
     */
    private boolean showBackground = false;


    public MapBackgroundView(Context context) {
        super(context);


        // needed to call onDraw()
        setWillNotDraw(false);

        this.context = context;

        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
    }


    public void redraw(){
        invalidate(); // invalidate is for UI thread
    }


    @Override
    public void onDraw(Canvas canvas) {
            // draw solid background rectangle
            if (showBackground) {
                // The fill color is read from the current theme on every draw, so a theme change
                // shows on the next repaint.
                Paint pMask = new Paint();
                pMask.setStyle(Paint.Style.FILL);
                pMask.setColor(MiscUtils.getThemeColor(R.attr.NSBlackBackgroundColor));
                canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), pMask);
            }
        super.onDraw(canvas);
    }


    public void setMap(Map map) {
        this.map = map;
        // Survey maps show the background in mode 1 or 2, other maps only in mode 1: a survey map
        // in mode 2 is filled, a non-survey map in mode 2 is not. setMap does not repaint, so call
        // redraw afterwards for the change to appear.
        showBackground = map.isSurvey() ? (map.getMode() == 1) || (map.getMode() == 2) : map.getMode() == 1;
    }

}
