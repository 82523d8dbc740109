/*
 * View that draws its superclass content rotated by the most recent RotationInfo delivered through
 * onResult, but only while rotation is enabled in the activity.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Canvas;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.o_2;

import app.gesture.ResultCallback;
import app.gesture.RotationInfo;
import com.lansatec.netspot.AppState;

/**
 * App compat view with rotation support.
 */
public class RotatableAppCompatView extends o_2 implements ResultCallback {
    private RotationInfo rotation;

    public RotatableAppCompatView(@NonNull Context context) {
        super(context);
    }

    @Override
    public void onResult(RotationInfo rotation) {
        // The info is stored even when rotation is disabled, so the next draw after rotation is
        // enabled uses it.
        this.rotation = rotation;
        if (AppState.INSTANCE.getActivity().isRotationEnabled())
            invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (rotation != null && rotation.isActive() && AppState.INSTANCE.getActivity().isRotationEnabled()) {
            // The pivot is a fraction of the canvas size; for example pivot 0.5, 0.5 on a 200 by
            // 100 canvas rotates about (100, 50).
            canvas.rotate(rotation.getAngle(),
                    canvas.getWidth() * rotation.getPivotX(),
                    canvas.getHeight() * rotation.getPivotY());
        }
        super.onDraw(canvas);
    }
}
