/*
 * Connects the views for one enum filter to an EnumFilterAdapter. A subclass passes a map from
 * enum constants to view ids. The constructor visits every key and finds its view in either a
 * Dialog or a LinearLayout. Each view that is found gets a click handler and is drawn from the
 * adapter's current state. A click toggles that constant in the adapter and redraws the view. For
 * one specific view class it then notifies the Callback, which reapplies the filters.
 */
package app.ui.wifi;

import android.app.Dialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lansatec.netspot.AlwaysClickedSpinner;
import com.lansatec.netspot.AppState;

import app.resources.ResourceIds;

import com.lansatec.netspot.wifi.filter.adapter.EnumFilterAdapter;
import com.lansatec.netspot.wifi.model.Strength;
import org.apache.commons.collections4.Closure;
import org.apache.commons.collections4.IterableUtils;

import java.util.ArrayList;
import java.util.Map;

abstract class EnumBinder {
    private ArrayList items = new ArrayList();
    private boolean enabled = false;
    /**
     * Filter state shared by all bound views; written by toggle in ClickHandler and read by
     * updateView.
     */
    private final EnumFilterAdapter model;
    private final Class modelClass;
    private final AlwaysClickedSpinner spinner;
    private Callback listener;

    /**
     * Implemented by WifiDialogController, whose onAction reapplies the filters and refreshes the
     * list.
     */
    public interface Callback {
        void onAction();
    }

    /**
     * One instance per bound view; it remembers which enum constant that view stands for.
     */
    private class ClickHandler implements View.OnClickListener {
        private final Enum value;

        ClickHandler(Enum value) {
            this.value = value;
        }

        @Override
        public void onClick(View view) {
            // The toggle must come before updateView, which reads the state back from the model,
            // so the view shows the new value.
            EnumBinder.this.model.toggle(this.value);
            EnumBinder.this.updateView(view, this.value);
            // Only a view whose runtime class name equals this exact string triggers the callback;
            // other views toggle and redraw without notifying it.
            if (view.getClass().getName().equals("androidx.appcompat.widget.o") && EnumBinder.this.listener != null) {
                EnumBinder.this.listener.onAction();
            }
        }
    }

    /**
     * Closure applied to each map key; exactly one of dialog and layout is non-null, and it names
     * where the views are looked up.
     */
    private class MapListener implements Closure {
        private final Map map;
        private final Dialog dialog;
        private final AlwaysClickedSpinner spinner;
        private final LinearLayout layout;

        private MapListener(Map map, Dialog dialog, AlwaysClickedSpinner alwaysClickedSpinner, LinearLayout linearLayout) {
            this.map = map;
            this.dialog = dialog;
            this.spinner = alwaysClickedSpinner;
            this.layout = linearLayout;
        }

        @Override
        public void execute(Object obj) {
            dispatch((Enum) obj);
        }

        public void dispatch(Enum value) {
            // The map value is unboxed as an Integer view id, so every key must map to an Integer.
            EnumBinder.this.bindView(this.dialog, this.spinner, ((Integer) this.map.get(value)).intValue(), value, this.layout);
        }
    }

    /**
     * Binds views found in the dialog, then makes the filter group visible if it exists (0 is
     * View.VISIBLE).
     */
    EnumBinder(Map map, EnumFilterAdapter enumSettings, Dialog dialog, int i, Callback callback) {
        this.model = enumSettings;
        this.modelClass = enumSettings.getEnumClass();
        this.spinner = null;
        this.listener = callback;
        // TreeMap keys are enums, so iteration follows ordinal order, e.g. NONE before WPS before
        // WEP for security.
        IterableUtils.forEach(map.keySet(), new MapListener(map, dialog, null, null));
        View findViewById = dialog.findViewById(i);
        if (findViewById != null) {
            findViewById.setVisibility(0);
        }
    }

    /**
     * Binds views found in the layout; unlike the dialog constructor, it does not check the group
     * view for null.
     */
    EnumBinder(Map map, EnumFilterAdapter enumSettings, LinearLayout linearLayout, int i, Callback callback) {
        this.model = enumSettings;
        this.modelClass = enumSettings.getEnumClass();
        this.spinner = null;
        this.listener = callback;
        IterableUtils.forEach(map.keySet(), new MapListener(map, null, null, linearLayout));
        linearLayout.findViewById(i).setVisibility(0);
    }

    /**
     * Redraws one view from the model state: a text view is checked only when the state is 1, and
     * an image view gets the off drawable when the state is 0 and the on drawable otherwise.
     */
    private void updateView(View view, Enum value) {
        if (view instanceof TextView) {
            ((CheckBox) view).setChecked(this.model.getState(value) == 1);
            return;
        }
        // Only the five Strength constants have drawables; an image view bound to any other
        // constant keeps its current image.
        if (view instanceof ImageView) {
            int g = this.model.getState(value);
            if (value == Strength.ZERO) {
                if (g == 0) {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_zero_off));
                } else {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_zero_on));
                }
            }
            if (value == Strength.ONE) {
                if (g == 0) {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_one_off));
                } else {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_one_on));
                }
            }
            if (value == Strength.TWO) {
                if (g == 0) {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_two_off));
                } else {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_two_on));
                }
            }
            if (value == Strength.THREE) {
                if (g == 0) {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_three_off));
                } else {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_three_on));
                }
            }
            if (value == Strength.FOUR) {
                if (g == 0) {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_four_off));
                } else {
                    ((ImageView) view).setImageDrawable(AppState.INSTANCE.getActivity().getResources().getDrawable(ResourceIds.mode_four_on));
                }
            }
        }
    }

    /**
     * When both containers are given, the dialog lookup overrides the layout one; if the id is not
     * found, the constant is silently left unbound.
     */
    private void bindView(Dialog dialog, AlwaysClickedSpinner alwaysClickedSpinner, int i, Enum value, LinearLayout linearLayout) {
        if (linearLayout != null || dialog != null) {
            View findViewById = linearLayout != null ? linearLayout.findViewById(i) : null;
            if (dialog != null) {
                findViewById = dialog.findViewById(i);
            }
            if (findViewById != null) {
                findViewById.setOnClickListener(new ClickHandler(value));
                updateView(findViewById, value);
            }
        }
    }
}
