/*
 * Spinner that calls its item-selected listener even when the chosen position is already the
 * selected one, a case the base AdapterView does not report.
 */
package com.lansatec.netspot;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.AdapterView;

import androidx.appcompat.widget.AppCompatSpinner;

/**
 * A spinner that reports a selection also when the item picked is the one already selected.
 */
public class AlwaysClickedSpinner extends AppCompatSpinner {
    public AlwaysClickedSpinner(Context context) {
        super(context);
    }

    public AlwaysClickedSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setSelection(int position) {
        // Taken before super.setSelection, because afterwards the position always matches.
        boolean same = position == getSelectedItemPosition();
        super.setSelection(position);
        if (same) {
            AdapterView.OnItemSelectedListener listener = getOnItemSelectedListener();
            if (listener != null) {
                // Called directly here; a changed position is left to the base class to report.
                listener.onItemSelected(this, getSelectedView(), position, getSelectedItemId());
            }
        }
    }
}
