/*
 * Window-insets listener bound to one activity and window; every insets dispatch is handed to
 * MainActivity.applyWindowInsets, and whatever that returns goes back to the framework as this
 * listener's result.
 */
package app.map.overlay;

import android.view.View;
import android.view.Window;

import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.WindowInsetsCompat;

import com.lansatec.netspot.MainActivity;

public final class InsetsListener implements OnApplyWindowInsetsListener {
    public final MainActivity activity;
    public final Window window;

    public InsetsListener(MainActivity mainActivity, Window window) {
        this.activity = mainActivity;
        this.window = window;
    }

    @Override
    public final WindowInsetsCompat onApplyWindowInsets(View view, WindowInsetsCompat insets) {
        return MainActivity.applyWindowInsets(this.activity, this.window, view, insets);
    }
}
