/*
 * Options screen that runs in one of four modes passed in its arguments: mode 1 highlights the row
 * matching the selected network and shows the device name, modes 2 and 4 build an expandable list
 * of scanned access points grouped by SSID, and mode 3 shows heatmap and marker settings through
 * linked sliders, text fields, switches and popup menus. Edits only change fields and a dirty
 * flag. Nothing reaches the settings until validateAndApply checks the inputs and sendResult hands
 * this fragment to a ResultPoller, which reads its package-visible fields and saves them. The
 * fragment registers itself as the MiscUtils filter, so a call to accept while changes are unsaved
 * submits them first and answers false. The Done, Reset and Delete menu items lead into the same
 * submit path.
 */
package com.lansatec.netspot;

import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import session.MapData;

import app.map.markers.ApListAdapter;
import app.map.markers.MarkerSizeType;
import app.map.markers.MarkerVisibilityType;
import app.map.markers.SignalMetric;
import app.map.markers.WifiItem;
import app.map.overlay.HeatmapOverlay;

import com.lansatec.netspot.menu.mapview.MapViewFragment;

import wifi.ChannelWidth;

public class VisualizationOptionsFragment extends Fragment implements MiscUtils.Filter {
    private static final String ARG_PARAM0 = "param0";
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Mode string from the arguments. Layout, menu, submit and filter decisions branch on it being
     * 1, 2, 3 or 4, and several methods call equals on it without a null check, so it must be set
     * by onCreate.
     */
    private String mode;
    private String contextName;
    private View rootView;
    private MenuItem actionItem;
    /**
     * Set by validateAndApply before a result is sent, so a second Done press or filter call does
     * not start another ResultPoller. It is cleared only when mode 3 input fails validation.
     */
    private boolean submitting = false;
    /**
     * True while setupViews wires and presets the controls. The listeners fired by those presets
     * check it, so they neither mark the screen dirty nor apply the min/max clamp.
     */
    private boolean initializing = true;
    /**
     * Unsaved-change flag read by accept. Any control change sets it, and sendResult clears it.
     */
    private boolean dirty = false;
    /**
     * Taken from the scan session in onCreate. When false, several detail rows are hidden in modes
     * 1 and 3, and the AP list shows vendor names instead of blanks.
     */
    private boolean detailsEnabled = true;

    /**
     * The bars and option fields left package-private here are read by ResultPoller when it saves
     * the result, so they must keep matching what the screen shows at submit time.
     */
    SeekBar signalSeekBar;
    private EditText signalInput;
    private TextView unitLabel;
    private TextView descriptionLabel;
    SeekBar minSeekBar;
    SeekBar maxSeekBar;
    private EditText minInput;
    private EditText maxInput;
    /**
     * Range object taken from the map fragment in onCreate. Its limits scale the min and max bars,
     * legends and labels, and ResultPoller writes the chosen min and max values back into it.
     */
    SignalMetric signalRange;
    /**
     * Heatmap gradient style 1, 2 or 3, matching the tiles type1 to type3 and the three legend
     * bitmaps.
     */
    int heatmapType;
    private TextView markersVisibleLabel;
    MarkerVisibilityType markersVisibleType;
    private TextView markersSizeLabel;
    MarkerSizeType markersSizeType;
    boolean underlyingMap;
    boolean showPath;
    boolean greyOutEnabled;
    boolean showApTitles;
    boolean apPlacementSelected;
    String selectedNetwork;

    /**
     * Registers the new instance with MiscUtils as its filter, so accept can be called on it from
     * construction on.
     */
    public VisualizationOptionsFragment() {
        MiscUtils.getInstance().setFilter(this, false);
    }

    /**
     * Maps a bar's 0..100 progress linearly onto a value. Progress 0 gives the metric's
     * getMaxLimit and 100 gives its getMinLimit, using SignalMetric.SIGNAL for the detection bar
     * and signalRange for the min and max bars. For example, if those limits were -100 and -20,
     * progress 40 gives -100 + 40 * 80 / 100 = -68. setSeekBarValue is the inverse.
     */
    final int progressToValue(SeekBar seekBar) {
        float minP = 0, maxP = 100;
        float minV = seekBar == signalSeekBar ? SignalMetric.SIGNAL.getMaxLimit() : signalRange.getMaxLimit();
        float maxV = seekBar == signalSeekBar ? SignalMetric.SIGNAL.getMinLimit() : signalRange.getMinLimit();
        float delta = (seekBar.getProgress() - minP) * (maxV - minV) / (maxP - minP);
        return Math.round(minV + delta);
    }

    // Method to get selected (checked) items
    final List getCheckedItems() {
        // Reads the selection from the adapter's child items, which are the copies built in
        // onCreateView, not the map fragment's list. Group headers are never children, so they are
        // never returned. When the layout has no expandableListView the list is empty.
        List selectedItems = new ArrayList<>();
        ExpandableListView expandableListView = rootView.findViewById(R.id.expandableListView);
        if (expandableListView != null) {
            ApListAdapter expandableListAdapter = (ApListAdapter) expandableListView.getExpandableListAdapter();
            for (int groupPosition = 0; groupPosition < expandableListAdapter.getGroupCount(); groupPosition++) {
                int childCount = expandableListAdapter.getChildrenCount(groupPosition);
                for (int childPosition = 0; childPosition < childCount; childPosition++) {
                    WifiItem child = (WifiItem) expandableListAdapter.getChild(groupPosition, childPosition);
                    if (child.isSelected()) {
                        selectedItems.add(child);
                    }
                }
            }
        }
        return selectedItems;
    }

    // Helper method to count checked items in a list
    private int countChecked(List items) {
        // Used for group headers: a group is pre-ticked when this count equals its size, and
        // pre-expanded when the count is above zero.
        int count = 0;
        for (WifiItem item : (List<WifiItem>) items) {
            if (item.isSelected())
                count++;
        }
        return count;
    }

    /**
     * Stores the three values as fragment arguments rather than fields, so they come back with a
     * recreated fragment and are read in onCreate.
     */
    public static VisualizationOptionsFragment newInstance(String mode, String selectedNetwork, String contextName) {
        VisualizationOptionsFragment fragment = new VisualizationOptionsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM0, mode);
        args.putString(ARG_PARAM1, selectedNetwork);
        args.putString(ARG_PARAM2, contextName);
        fragment.setArguments(args);
        return fragment;
    }

    private void setupViews() {
        // Builds the mode 3 controls from the saved settings and signalRange. Reset runs it again,
        // so every listener is reattached and every value reloaded. initializing stays true until
        // the last line, so the presets below do not count as user edits.
        initializing = true;
        final View.OnClickListener viewClickListenerMarkersVisible = new View.OnClickListener() {
            public void onClick(final View v) {
                LinearLayout anchorLl = rootView.findViewById(R.id.markers_visible_anchor);
                if (anchorLl != null) {
                    // The row click marks the screen dirty before the menu opens, so opening and
                    // dismissing the menu without choosing still counts as a change. The size row
                    // below works the same way.
                    markDirty(true, "markersVisibleType");
                    showMarkersVisibleMenu(anchorLl);
                }
            }
        };
        final View.OnClickListener viewClickListenerMarkersSize = new View.OnClickListener() {
            public void onClick(final View v) {
                LinearLayout anchorLl = rootView.findViewById(R.id.markers_size_anchor);
                if (anchorLl != null) {
                    markDirty(true, "viewClickListenerMarkersSize");
                    showMarkersSizeMenu(anchorLl);
                }
            }
        };

        ImageView legend1 = rootView.findViewById(R.id.legend1);
        if (legend1 != null) {
            // One legend bitmap per gradient type, each built from signalRange, so each tile
            // previews what its type would draw.
            Bitmap gradientBitmap = HeatmapOverlay.createLegendBitmap(1, signalRange); // Create the legend bitmap
            legend1.setImageBitmap(gradientBitmap);     // Set the bitmap as the source of the image view
        }
        ImageView legend2 = rootView.findViewById(R.id.legend2);
        if (legend2 != null) {
            Bitmap gradientBitmap = HeatmapOverlay.createLegendBitmap(2, signalRange); // Create the legend bitmap
            legend2.setImageBitmap(gradientBitmap);     // Set the bitmap as the source of the image view
        }
        ImageView legend3 = rootView.findViewById(R.id.legend3);
        if (legend3 != null) {
            Bitmap gradientBitmap = HeatmapOverlay.createLegendBitmap(3, signalRange); // Create the legend bitmap
            legend3.setImageBitmap(gradientBitmap);     // Set the bitmap as the source of the image view
        }

        heatmapType = AppState.INSTANCE.getSettings().getHeatmapType();
        // silent is true so restoring the saved type does not mark the screen dirty. This call
        // also attaches the click listeners of the three tiles.
        setGradientType(heatmapType, true);

        LinearLayout top = rootView.findViewById(R.id.top);
        // The top block, the marker visibility row and the legend labels below are hidden when
        // details are disabled.
        if (top != null) top.setVisibility(detailsEnabled ? View.VISIBLE : View.GONE);
        LinearLayout markers_visible = rootView.findViewById(R.id.markers_visible);
        if (markers_visible != null) {
            markers_visible.setVisibility(detailsEnabled ? View.VISIBLE : View.GONE);
            markers_visible.setOnClickListener(viewClickListenerMarkersVisible);
        }
        LinearLayout markers_size = rootView.findViewById(R.id.markers_size);
        if (markers_size != null) {
            markers_size.setOnClickListener(viewClickListenerMarkersSize);
        }
        LinearLayout l_min = rootView.findViewById(R.id.heatmap_legend_label_min);
        if (l_min != null) l_min.setVisibility(detailsEnabled ? View.VISIBLE : View.GONE);
        LinearLayout l_max = rootView.findViewById(R.id.heatmap_legend_label_max);
        if (l_max != null) l_max.setVisibility(detailsEnabled ? View.VISIBLE : View.GONE);

        // The listeners and apply helpers use these six views without null checks, so the mode 3
        // layout must contain all of them.
        signalSeekBar = rootView.findViewById(R.id.seekBar);
        signalInput = rootView.findViewById(R.id.number_edittext);
        minSeekBar = rootView.findViewById(R.id.seekBarMin);
        maxSeekBar = rootView.findViewById(R.id.seekBarMax);
        minInput = rootView.findViewById(R.id.min_number_edittext);
        maxInput = rootView.findViewById(R.id.max_number_edittext);

        TextView legendValueXMin = rootView.findViewById(R.id.legendValueXMin);
        TextView legendValueYMin = rootView.findViewById(R.id.legendValueYMin);
        if (legendValueXMin != null && legendValueYMin != null) {
            // The labels follow the bar direction: the low end shows getMaxLimit and the high end
            // shows getMinLimit, as in progressToValue.
            legendValueXMin.setText(String.valueOf(signalRange.getMaxLimit()));
            legendValueYMin.setText(String.valueOf(signalRange.getMaxLimit()));
        }
        TextView legendValueXMax = rootView.findViewById(R.id.legendValueXMax);
        TextView legendValueYMax = rootView.findViewById(R.id.legendValueYMax);
        if (legendValueXMax != null && legendValueYMax != null) {
            legendValueXMax.setText(String.valueOf(signalRange.getMinLimit()));
            legendValueYMax.setText(String.valueOf(signalRange.getMinLimit()));
        }
        unitLabel = rootView.findViewById(R.id.unit_label);
        if (unitLabel != null) unitLabel.setText(signalRange.getShortLabel());
        descriptionLabel = rootView.findViewById(R.id.heatmap_description);
        if (descriptionLabel != null) descriptionLabel.setText(signalRange.getLabel());

        TextWatcher editTextWatcher = new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable arg0) {
                String txt = toText(arg0);

                // Text written by the bar listeners during setup also arrives here, hence the
                // initializing check.
                if (!initializing) markDirty(true, "afterTextChanged");
                // One watcher serves all three fields and finds the edited one by comparing
                // hashCodes of the Editables. refreshUI is false, so typing only recolours the
                // field and never moves a bar or hides the keyboard mid-edit.
                if (signalInput.getText().hashCode() == arg0.hashCode()) {
                    applySignalValue(txt, false);
                }
                if (minInput.getText().hashCode() == arg0.hashCode()) {
                    applyRangeValue(txt, true, false);
                }
                if (maxInput.getText().hashCode() == arg0.hashCode()) {
                    applyRangeValue(txt, false, false);
                }
            }

            private String toText(Editable editable) {
                return editable.toString();
            }
        };

        signalInput.addTextChangedListener(editTextWatcher);

        signalInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter commits the typed value and moves the bar. The apply result is returned,
                // so a valid value consumes the key and an invalid one lets default key handling
                // run. The min and max fields behave the same way.
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String txt = String.valueOf(signalInput.getText());
                    return applySignalValue(txt, true);
                }
                return false;
            }
        });
        signalInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                // Losing focus commits as well, so a value typed without Enter still reaches the
                // bar.
                if (!focused) {
                    String txt = String.valueOf(signalInput.getText());
                    applySignalValue(txt, true);
                }
            }
        });

        minInput.addTextChangedListener(editTextWatcher);

        minInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String txt = String.valueOf(minInput.getText());
                    return applyRangeValue(txt, true, true);
                }
                return false;
            }
        });
        minInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (!focused) {
                    String txt = String.valueOf(minInput.getText());
                    applyRangeValue(txt, true, true);
                }
            }
        });

        maxInput.addTextChangedListener(editTextWatcher);

        maxInput.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String txt = String.valueOf(maxInput.getText());
                    return applyRangeValue(txt, false, true);
                }
                return false;
            }
        });
        maxInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean focused) {
                if (!focused) {
                    String txt = String.valueOf(maxInput.getText());
                    applyRangeValue(txt, false, true);
                }
            }
        });

        signalSeekBar.setPadding((int) MiscUtils.dpToPx(10), 0, (int) MiscUtils.dpToPx(10), 0);
        SeekBar.OnSeekBarChangeListener singleSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                if (!initializing) {
                    markDirty(true, "слайдер AP Detection");
                }
                // Writing the text fires the watcher, which only checks it. The refresh call then
                // moves the bar to the parsed value. setSeekBarValue changes progress only when it
                // differs, so the nested callback settles. For example, with a span of 80,
                // progress 2 gives minV + 1.6, rounded to minV + 2, which maps back to 2.5 and
                // rounds to 3. At 3 the value is again minV + 2, so nothing moves.
                if (signalInput != null)
                    signalInput.setText(String.valueOf(progressToValue(signalSeekBar)));
                applySignalValue(String.valueOf(signalInput.getText()), true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        signalSeekBar.setOnSeekBarChangeListener(singleSeekBarListener);

        minSeekBar.setPadding((int) MiscUtils.dpToPx(10), 0, (int) MiscUtils.dpToPx(10), 0);
        SeekBar.OnSeekBarChangeListener minSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                if (!initializing) {
                    markDirty(true, "слайдер минимального сигнала");
                    // Keeps min strictly below max. If a drag makes min reach or pass max, the min
                    // bar is pushed one unit under it: with max at -50 and min dragged to -50, min
                    // is set to -51. This setSeekBarValue call re-enters this listener with the
                    // new progress.
                    if (progressToValue(seekBar) >= progressToValue(maxSeekBar)) {
                        setSeekBarValue(seekBar, progressToValue(maxSeekBar) - 1);
                    }
                }
                if (minInput != null)
                    minInput.setText(String.valueOf(progressToValue(minSeekBar)));
                // Both fields are rechecked after any min or max move, because each field's
                // validity depends on the other bar's value.
                applyRangeValue(String.valueOf(minInput.getText()), true, true);
                applyRangeValue(String.valueOf(maxInput.getText()), false, true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        minSeekBar.setOnSeekBarChangeListener(minSeekBarListener);

        maxSeekBar.setPadding((int) MiscUtils.dpToPx(10), 0, (int) MiscUtils.dpToPx(10), 0);
        SeekBar.OnSeekBarChangeListener maxSeekBarListener = new SeekBar.OnSeekBarChangeListener() {
            public void onProgressChanged(SeekBar seekBar, int progresValue, boolean fromUser) {
                if (!initializing) {
                    markDirty(true, "слайдер максимального сигнала");
                    // Mirror of the min clamp: max is pushed one unit above min whenever it
                    // reaches or falls below it, for example to -79 when min sits at -80.
                    if (progressToValue(seekBar) <= progressToValue(minSeekBar)) {
                        setSeekBarValue(seekBar, progressToValue(minSeekBar) + 1);
                    }
                }
                if (maxInput != null)
                    maxInput.setText(String.valueOf(progressToValue(maxSeekBar)));
                applyRangeValue(String.valueOf(minInput.getText()), true, true);
                applyRangeValue(String.valueOf(maxInput.getText()), false, true);
            }

            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        };
        maxSeekBar.setOnSeekBarChangeListener(maxSeekBarListener);

        // Each setProgress that changes a bar runs the listeners above, which fill the text fields
        // from the bar values. The fixed start of 40 is applied first and then replaced by the
        // stored detection signal and the range's min and max values.
        signalSeekBar.setProgress(40);
        minSeekBar.setProgress(40);
        maxSeekBar.setProgress(40);
        setSeekBarValue(signalSeekBar, AppState.INSTANCE.getSettings().getVisAPDetectionSignal());
        setSeekBarValue(minSeekBar, signalRange.getMinValue());
        setSeekBarValue(maxSeekBar, signalRange.getMaxValue());

        Switch switchUnderlyingMap = rootView.findViewById(R.id.switchUnderlyingMap);
        // Each switch is loaded from a setting stored as 1 or 0. Its listener only updates the
        // field and marks dirty. Where present, the row click toggles the switch and so goes
        // through that same listener.
        underlyingMap = AppState.INSTANCE.getSettings().getVisUnderlyingMap() == 1;
        if (switchUnderlyingMap != null) {
            switchUnderlyingMap.setChecked(underlyingMap);
            switchUnderlyingMap.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    markDirty(true, "switchUnderlyingMap");
                    underlyingMap = isChecked;
                }
            });
            LinearLayout viewUnderlyingMap = rootView.findViewById(R.id.underlying_map);
            if (viewUnderlyingMap != null) {
                viewUnderlyingMap.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchUnderlyingMap.setChecked(!switchUnderlyingMap.isChecked());
                    }
                });
            }
        }

        Switch switchPath = rootView.findViewById(R.id.switchPath);
        showPath = AppState.INSTANCE.getSettings().getVisPath() == 1;
        if (switchPath != null) {
            switchPath.setChecked(showPath);
            switchPath.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    markDirty(true, "switchPath");
                    showPath = isChecked;
                }
            });
            LinearLayout viewPath = rootView.findViewById(R.id.path);
            if (viewPath != null) {
                // The path and grey-out rows are also hidden when details are disabled, but their
                // fields are still loaded from settings and saved on submit.
                viewPath.setVisibility(detailsEnabled ? View.VISIBLE : View.GONE);
                viewPath.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchPath.setChecked(!switchPath.isChecked());
                    }
                });
            }
        }

        Switch switchGreyOut = rootView.findViewById(R.id.switchGreyOut);
        greyOutEnabled = AppState.INSTANCE.getSettings().getVisGreyOut() == 1;
        if (switchGreyOut != null) {
            switchGreyOut.setChecked(greyOutEnabled);
            switchGreyOut.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    markDirty(true, "switchGreyOut");
                    greyOutEnabled = isChecked;
                }
            });
            LinearLayout viewGreyOut = rootView.findViewById(R.id.grey_out);
            if (viewGreyOut != null) {
                viewGreyOut.setVisibility(detailsEnabled ? View.VISIBLE : View.GONE);
                viewGreyOut.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchGreyOut.setChecked(!switchGreyOut.isChecked());
                    }
                });
            }
        }

        Switch switchAPTitles = rootView.findViewById(R.id.switchAPTitles);
        showApTitles = AppState.INSTANCE.getSettings().getVisAPTitles() == 1;
        if (switchAPTitles != null) {
            switchAPTitles.setChecked(showApTitles);
            switchAPTitles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    markDirty(true, "switchAPTitles");
                    showApTitles = isChecked;
                }
            });
            LinearLayout viewAPTitles = rootView.findViewById(R.id.ap_titles);
            if (viewAPTitles != null) {
                viewAPTitles.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchAPTitles.setChecked(!switchAPTitles.isChecked());
                    }
                });
            }
        }

        // Unlike the other switches, AP placement has no row click handler, so only the switch
        // itself toggles it.
        Switch switchAPPlacement = rootView.findViewById(R.id.switchAPPlacement);
        apPlacementSelected = AppState.INSTANCE.getSettings().getVisAPPlacement() == 1;
        if (switchAPPlacement != null) {
            switchAPPlacement.setChecked(apPlacementSelected);
            switchAPPlacement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    markDirty(true, "switchAPPlacementSelected");
                    apPlacementSelected = isChecked;
                }
            });
        }

        markersVisibleType = AppState.INSTANCE.getSettings().getMarkersVisibleType();
        // A label is set only when a saved type exists. With a null type the layout's own text
        // stays, and the label field stays null.
        if (markersVisibleType != null) {
            markersVisibleLabel = rootView.findViewById(R.id.markers_visible_value);
            if (markersVisibleLabel != null) markersVisibleLabel.setText(markersVisibleType.getLabelRes());
        }

        markersSizeType = AppState.INSTANCE.getSettings().getMarkersSizeType();
        if (markersSizeType != null) {
            markersSizeLabel = rootView.findViewById(R.id.markers_size_value);
            if (markersSizeLabel != null) markersSizeLabel.setText(markersSizeType.getLabelRes());
        }

        initializing = false;
    }

    /**
     * Colours the min or max field as an error or as normal theme text, and passes ok through so
     * callers can return straight from it.
     */
    private boolean applyMinMaxColor(boolean ok, boolean min) {
        if (min) {
            minInput.setTextColor(!ok ? AppState.INSTANCE.getActivity().getColor(R.color.insta_background) : MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
        } else {
            maxInput.setTextColor(!ok ? AppState.INSTANCE.getActivity().getColor(R.color.insta_background) : MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
        }
        return ok;
    }

    private boolean applySignalColor(boolean ok) {
        signalInput.setTextColor(!ok ? AppState.INSTANCE.getActivity().getColor(R.color.insta_background) : MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
        return ok;
    }

    /**
     * Uses reflection to find the field named mPopup among the runtime PopupMenu class's own
     * declared fields, then calls setForceShowIcon(true) on the helper it holds, so the checked
     * and unchecked icons set on items are drawn. Any failure is swallowed, and the menu then
     * shows without icons.
     */
    public static void forceShowPopupIcons(PopupMenu popupMenu) {
        try {
            Field[] fields = popupMenu.getClass().getDeclaredFields();
            for (Field field : fields) {
                if ("mPopup".equals(field.getName())) {
                    field.setAccessible(true);
                    Object menuPopupHelper = field.get(popupMenu);
                    Class<?> classPopupHelper = Class.forName(menuPopupHelper.getClass().getName());
                    Method setForceIcons = classPopupHelper.getMethod("setForceShowIcon", boolean.class);
                    setForceIcons.invoke(menuPopupHelper, true);
                    break;
                }
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Inverse of progressToValue: progress = round((value - minV) * 100 / (maxV - minV)). With
     * limits -100 and -20, value -68 gives 32 * 100 / 80 = 40. Setting progress fires the bar's
     * listener, so the equal-progress guard is what stops the listeners from calling each other
     * forever.
     */
    private void setSeekBarValue(SeekBar seekBar, int value) {
        float minP = 0, maxP = 100;
        float minV = seekBar == signalSeekBar ? SignalMetric.SIGNAL.getMaxLimit() : signalRange.getMaxLimit();
        float maxV = seekBar == signalSeekBar ? SignalMetric.SIGNAL.getMinLimit() : signalRange.getMinLimit();
        int progresValue = Math.round((value - minV) * (maxP - minP) / (maxV - minV));
        if (seekBar.getProgress() != progresValue) {
            seekBar.setProgress(progresValue);
        }
    }

    /**
     * Submits once. Modes 2 and 4 send at once. Mode 3 first hides the keyboard and validates the
     * signal, min and max fields in that order. It returns true even when no validator is
     * registered; in that case nothing is sent. After a send, submitting stays true, so later
     * calls return false.
     */
    private boolean validateAndApply() {
        if (submitting)
            return false;
        submitting = true;
        if (MiscUtils.getInstance().getValidator() != null) {
            if (mode.equals("2") || mode.equals("4")) {
                sendResult(mode);
            }
            if (mode.equals("3")) {
                MiscUtils.hideKeyboard();
                boolean allOk = true;
                // Each check runs only if the previous one passed, so exactly one failing field
                // gets focus, and its colour shows the error.
                allOk = allOk && applySignalValue(String.valueOf(signalInput.getText()), true);
                if (allOk) {
                    allOk = allOk && applyRangeValue(String.valueOf(minInput.getText()), true, true);
                    if (allOk) {
                        allOk = allOk && applyRangeValue(String.valueOf(maxInput.getText()), false, true);
                        if (!allOk)
                            maxInput.requestFocus();
                    } else
                        minInput.requestFocus();
                } else
                    signalInput.requestFocus();
                if (!allOk) {
                    submitting = false;
                    return false;
                }
                sendResult(mode);
            }
        }
        return true;
    }

    /**
     * Clears dirty first, so accept stops intercepting. With no map fragment nothing is sent.
     * Otherwise a ResultPoller starts 10 ms later and waits for the router before saving.
     */
    private void sendResult(String action) {
        markDirty(false,"setResultInt");
        MapViewFragment mapFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
        MiscUtils.Validator validator = MiscUtils.getInstance().getValidator();
        if (mapFragment != null) {
            AppState.INSTANCE.getActivity().log("setResult() 2");
            // If the router is hidden, the map fragment is stopped now, and restore is passed as
            // true so the validator can switch back to the last page.
            boolean switchBackToLastPage = !mapFragment.isRouterVisible("setResultInt");
            if (switchBackToLastPage)
                mapFragment.setStopped(true,"setResultInt");
            Handler handler = new Handler();
            handler.postDelayed(new ResultPoller(this, mapFragment, action, validator, switchBackToLastPage, handler), 10);
        }
    }

    private void showMarkersSizeMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchorView);
        popupMenu.inflate(R.menu.marker_size_menu);
        MarkerSizeType currentValue = markersSizeType;
        final MenuItem itemS = popupMenu.getMenu().findItem(R.id.markers_size_small);
        final MenuItem itemM = popupMenu.getMenu().findItem(R.id.markers_size_medium);
        final MenuItem itemL = popupMenu.getMenu().findItem(R.id.markers_size_large);
        itemS.setIcon(R.drawable.ic_menu_checked_off);
        itemM.setIcon(R.drawable.ic_menu_checked_off);
        itemL.setIcon(R.drawable.ic_menu_checked_off);
        // The icons act as radio marks: all three are set off, then the one matching the current
        // size is set on.
        if (currentValue == MarkerSizeType.SMALL)
            itemS.setIcon(R.drawable.ic_menu_checked_on);
        if (currentValue == MarkerSizeType.MEDIUM)
            itemM.setIcon(R.drawable.ic_menu_checked_on);
        if (currentValue == MarkerSizeType.LARGE)
            itemL.setIcon(R.drawable.ic_menu_checked_on);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                // A choice only sets the field. The label is refreshed in the dismiss listener,
                // which also runs when a click closes the menu.
                if (id == R.id.markers_size_small) {
                    markersSizeType = MarkerSizeType.SMALL;
                    return true;
                }
                if (id == R.id.markers_size_medium) {
                    markersSizeType = MarkerSizeType.MEDIUM;
                    return true;
                }
                if (id == R.id.markers_size_large) {
                    markersSizeType = MarkerSizeType.LARGE;
                    return true;
                }
                return false;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                // Looks the label up again when setupViews never assigned it, which happens when
                // no saved size type existed.
                if (markersSizeLabel == null) markersSizeLabel = rootView.findViewById(R.id.markers_size_value);
                if (markersSizeType != null && markersSizeLabel != null) {
                    markersSizeLabel.setText(markersSizeType.getLabelRes());
                }
            }
        });
        try {
            forceShowPopupIcons(popupMenu);
        } catch (Exception ignored) {
        }
        popupMenu.show();
    }

    private void showMarkersVisibleMenu(View anchorView) {
        PopupMenu popupMenu = new PopupMenu(getContext(), anchorView);
        popupMenu.inflate(R.menu.marker_visibility_menu);
        MarkerVisibilityType currentValue = markersVisibleType;
        final MenuItem itemN = popupMenu.getMenu().findItem(R.id.markers_off);
        final MenuItem itemS = popupMenu.getMenu().findItem(R.id.markers_minimal);
        final MenuItem itemF = popupMenu.getMenu().findItem(R.id.markers_full);
        itemN.setIcon(R.drawable.ic_menu_checked_off);
        itemS.setIcon(R.drawable.ic_menu_checked_off);
        itemF.setIcon(R.drawable.ic_menu_checked_off);
        if (currentValue == MarkerVisibilityType.NONE)
            itemN.setIcon(R.drawable.ic_menu_checked_on);
        if (currentValue == MarkerVisibilityType.SIMPLE)
            itemS.setIcon(R.drawable.ic_menu_checked_on);
        if (currentValue == MarkerVisibilityType.DETAILED)
            itemF.setIcon(R.drawable.ic_menu_checked_on);

        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                int id = item.getItemId();
                if (id == R.id.markers_off) {
                    markersVisibleType = MarkerVisibilityType.NONE;
                    return true;
                }
                if (id == R.id.markers_minimal) {
                    markersVisibleType = MarkerVisibilityType.SIMPLE;
                    return true;
                }
                if (id == R.id.markers_full) {
                    markersVisibleType = MarkerVisibilityType.DETAILED;
                    return true;
                }
                return false;
            }
        });
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                if (markersVisibleLabel != null) {
                    markersVisibleLabel.setText(markersVisibleType.getLabelRes());
                }
            }
        });
        try {
            forceShowPopupIcons(popupMenu);
        } catch (Exception ignored) {
        }
        popupMenu.show();
    }

    /**
     * Highlights the tile for type and reattaches click listeners to all three tiles. A tile click
     * stores its type and calls back with silent false, which marks dirty and redraws the
     * highlights. Setup passes silent true.
     */
    private void setGradientType(int type, boolean silent) {
        if (!silent)
            markDirty(true, "updateGradientType");
        LinearLayout buttonLayout1 = rootView.findViewById(R.id.type1);
        if (buttonLayout1 != null) {
            buttonLayout1.setBackgroundResource(type == 1 ? R.drawable.borders_shadow_on : R.drawable.borders_shadow_off);
            buttonLayout1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    heatmapType = 1;
                    setGradientType(heatmapType, false);
                }
            });
        }
        LinearLayout buttonLayout2 = rootView.findViewById(R.id.type2);
        if (buttonLayout2 != null) {
            buttonLayout2.setBackgroundResource(type == 2 ? R.drawable.borders_shadow_on : R.drawable.borders_shadow_off);
            buttonLayout2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    heatmapType = 2;
                    setGradientType(heatmapType, false);
                }
            });
        }
        LinearLayout buttonLayout3 = rootView.findViewById(R.id.type3);
        if (buttonLayout3 != null) {
            buttonLayout3.setBackgroundResource(type == 3 ? R.drawable.borders_shadow_on : R.drawable.borders_shadow_off);
            buttonLayout3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    heatmapType = 3;
                    setGradientType(heatmapType, false);
                }
            });
        }
    }

    /**
     * Accepts an integer between SignalMetric.SIGNAL's getMaxLimit and getMinLimit inclusive.
     * Anything else, including empty or non-numeric text, fails and is coloured as an error. Only
     * with refreshUI does a valid value hide the keyboard and move the detection bar.
     */
    private boolean applySignalValue(String txt, boolean refreshUI) {
        try {
            int val = Integer.parseInt(txt);
            int min = SignalMetric.SIGNAL.getMaxLimit();
            int max = SignalMetric.SIGNAL.getMinLimit();
            if (val < min)
                return applySignalColor(false);
            if (val > max)
                return applySignalColor(false);
        } catch (NumberFormatException nfe) {
            return applySignalColor(false);
        }
        if (refreshUI) {
            MiscUtils.hideKeyboard();
            setSeekBarValue(signalSeekBar, Integer.parseInt(txt));
        }
        return applySignalColor(true);
    }

    /**
     * Checks a min or max entry against signalRange's limits and against the other bar's current
     * value: a min must be below the max bar, and a max above the min bar. For example, with the
     * min bar at -80, typing -80 into max fails and -79 passes. Only with refreshUI does a valid
     * value move its own bar.
     */
    private boolean applyRangeValue(String txt, boolean min, boolean refreshUI) {
        try {
            int val = Integer.parseInt(txt);
            int segmentMin = signalRange.getMaxLimit();
            int segmentMax = signalRange.getMinLimit();
            int thisMinVal = progressToValue(minSeekBar);
            int thisMaxVal = progressToValue(maxSeekBar);

            if (val < segmentMin)
                return applyMinMaxColor(false, min);
            if (val > segmentMax)
                return applyMinMaxColor(false, min);
            if (min) {
                if (val >= thisMaxVal)
                    return applyMinMaxColor(false, min);
            } else {
                if (val <= thisMinVal)
                    return applyMinMaxColor(false, min);
            }
        } catch (NumberFormatException nfe) {
            return applyMinMaxColor(false, min);
        }
        if (refreshUI) {
            MiscUtils.hideKeyboard();
            if (min) {
                setSeekBarValue(minSeekBar, Integer.parseInt(txt));
            } else {
                setSeekBarValue(maxSeekBar, Integer.parseInt(txt));
            }
        }
        return applyMinMaxColor(true, min);
    }

    /**
     * Gate used by Reset, Delete and accept. In modes 2 and 4 an empty selection shows a short
     * warning and returns false without submitting. Otherwise it submits through validateAndApply
     * and returns that result.
     */
    private boolean confirmOrWarn() {
        if ((mode.equals("2") || mode.equals("4")) && getCheckedItems().size() == 0) {
            AppState.INSTANCE.getActivity().showMessage(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.warning_mark_access_points)), Toast.LENGTH_SHORT, true, true);
            return false;
        } else {
            return validateAndApply();
        }
    }

    /**
     * Stores the flag that accept consults.
     */
    public void markDirty(boolean dirty, String caller) {
        this.dirty = dirty;
    }

    public void refreshContent() {
    }

    @Override
    public void onConfigurationChanged(Configuration config) {
        super.onConfigurationChanged(config);
        // Reapplies tablet padding and, while the fragment is shown, asks the activity to rebuild
        // this screen by name.
        AppState.INSTANCE.getActivity().updateWindowPaddingForTablet(rootView);
        if (this.isVisible()) AppState.INSTANCE.getActivity().refreshFragment("VisualizationOptionsFragment");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Arguments are read only when present. When the map fragment exists, the fragment takes
        // its range object and the session's details flag. Without a map fragment signalRange
        // stays null, and mode 3 uses it throughout setupViews.
        if (getArguments() != null) {
            mode = getArguments().getString(ARG_PARAM0);
            selectedNetwork = getArguments().getString(ARG_PARAM1);
            contextName = getArguments().getString(ARG_PARAM2);
            MapViewFragment mapFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
            if (mapFragment != null) {
                signalRange = mapFragment.getVisualizationType();
                MapData mapData = mapFragment.getScanSession();
                if (mapData != null)
                    detailsEnabled = mapData.isDetailsEnabled();
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.network_menu, menu);

        final MenuItem itemDone = menu.findItem(R.id.action_done);
        // Done is shown only while the activity's current name is non-empty.
        itemDone.setVisible(AppState.INSTANCE.getActivity().getCurrentName().length() > 0);
        // Each item gets a custom action view, and clicks on such a view do not go through the
        // menu callback, so the listener forwards them to onOptionsItemSelected.
        itemDone.setActionView(R.layout.action_layout_done);
        MenuItemCompat.getActionView(itemDone).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisualizationOptionsFragment.this.onOptionsItemSelected(itemDone);
            }
        });

        final MenuItem itemReset = menu.findItem(R.id.action_reset);
        // Reset is hidden in modes 1, 2 and 4.
        itemReset.setVisible(!mode.equals("1") && !mode.equals("2") && !mode.equals("4"));
        itemReset.setActionView(R.layout.action_layout_reset);
        MenuItemCompat.getActionView(itemReset).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisualizationOptionsFragment.this.onOptionsItemSelected(itemReset);
            }
        });

        actionItem = menu.findItem(R.id.action_delete);
        actionItem.setActionView(R.layout.action_layout_trash);
        if (mode.equals("1"))
            actionItem.setVisible(false);
        // The delete item ends up hidden in every mode. Its click, when reached, still forwards to
        // confirmOrWarn.
        actionItem.setVisible(false);
        MenuItemCompat.getActionView(actionItem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VisualizationOptionsFragment.this.onOptionsItemSelected(actionItem);
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Modes 1 and 3 disable the activity's navigation while shown. accept turns it back on.
        if (mode.equals("1") || mode.equals("3")) {
            AppState.INSTANCE.getActivity().setNavigationEnabled(false);
        }
        if (mode.equals("1")) {
            rootView = inflater.inflate(R.layout.selected_place, container, false);

            LinearLayout ll1 = rootView.findViewById(R.id.wifi1line);
            TextView tv1 = rootView.findViewById(R.id.wifi1title);
            ImageView iv1 = rootView.findViewById(R.id.wifi1image);
            if (ll1 != null) {
                ll1.setVisibility(detailsEnabled ? View.VISIBLE : View.GONE);
                // Highlights and shows the mark image on each of the three rows whose title equals
                // the selected network. Only the first row is also hidden when details are
                // disabled.
                if (tv1.getText().equals(selectedNetwork)) {
                    ll1.setBackgroundColor(MiscUtils.getThemeColor(R.attr.color_background_invert));
                    iv1.setVisibility(View.VISIBLE);
                }
            }
            LinearLayout ll2 = rootView.findViewById(R.id.wifi2line);
            TextView tv2 = rootView.findViewById(R.id.wifi2title);
            ImageView iv2 = rootView.findViewById(R.id.wifi2image);
            if (ll2 != null) {
                if (tv2.getText().equals(selectedNetwork)) {
                    ll2.setBackgroundColor(MiscUtils.getThemeColor(R.attr.color_background_invert));
                    iv2.setVisibility(View.VISIBLE);
                }
            }
            LinearLayout ll3 = rootView.findViewById(R.id.wifi3line);
            TextView tv3 = rootView.findViewById(R.id.wifi3title);
            ImageView iv3 = rootView.findViewById(R.id.wifi3image);
            if (ll3 != null) {
                if (tv3.getText().equals(selectedNetwork)) {
                    ll3.setBackgroundColor(MiscUtils.getThemeColor(R.attr.color_background_invert));
                    iv3.setVisibility(View.VISIBLE);
                }
            }

            TextView tv4 = rootView.findViewById(R.id.wifi_vendor);
            // Device line: manufacturer and model in upper case.
            if (tv4 != null) tv4.setText((Build.MANUFACTURER + " " + Build.MODEL).toUpperCase());
            TextView tv5 = rootView.findViewById(R.id.os_version);
            if (tv5 != null) tv5.setText(((String) getResources().getText(R.string.android)).toUpperCase());

            LinearLayout llwd = rootView.findViewById(R.id.wifi_detected);
            // Exactly one of the detected and not-detected blocks is shown, chosen by
            // detailsEnabled.
            if (llwd != null) llwd.setVisibility(detailsEnabled ? View.VISIBLE : View.GONE);
            LinearLayout llwn = rootView.findViewById(R.id.wifi_nodetected);
            if (llwn != null) llwn.setVisibility(detailsEnabled ? View.GONE : View.VISIBLE);
        }

        if (mode.equals("2") || mode.equals("4")) {
            rootView = inflater.inflate(R.layout.selected_aps, container, false);

            ExpandableListView expandableListView = rootView.findViewById(R.id.expandableListView);
            // preparing list data
            HashMap<WifiItem, List<WifiItem>> listDataChild = new HashMap<>();
            List<WifiItem> listDataHeader = new ArrayList<>();
            List<Integer> listGroupExpand = new ArrayList<>();
            // MAC of the entry with the highest getNoiseLevel across the whole list. It picks a
            // group to expand when no entry is ticked.
            String maxMac = "";

            MapViewFragment mapFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
            if (mapFragment != null) {
                List<WifiItem> listData;
                if ((listData = mapFragment.getAccessPoints()) != null) {
                    if (listData.size() > 0) {
                        // Groups consecutive entries with the same SSID; a repeat that is not
                        // adjacent starts a new run. For example, with SSIDs A, A, B, C, C: at B
                        // the A run of two becomes group "A (2)"; at the first C the single B
                        // moves to UNGROUPED; the C run is flushed after the loop as "C (2)", and
                        // "UNGROUPED (1)" is added last.
                        String wlanPrev = listData.get(0).getSsid();
                        // strongest level seen so far, starting from a fixed floor
                        int signalHeader = -96;
                        List listChild = new ArrayList();
                        List listConnectives = new ArrayList();
                        for (int i = 0; i < listData.size(); i++) {
                            if (listData.get(i).getSsid().equals(wlanPrev)) {
                                int signalLevel = listData.get(i).getNoiseLevel();
                                // The comparison is strictly greater, so ties keep the earlier
                                // entry. If no level exceeds -96, maxMac stays empty.
                                if (signalHeader < signalLevel) {
                                    maxMac = listData.get(i).getMac();
                                    signalHeader = signalLevel;
                                }
                                // Each entry is copied into a new WifiItem, with the vendor
                                // blanked when details are enabled and getNoiseLevel as the last
                                // value, so the list works on copies rather than the map
                                // fragment's items.
                                listChild.add(new WifiItem(
                                        listData.get(i).getMac(),
                                        listData.get(i).getSsid(),
                                        listData.get(i).getChannel(),
                                        listData.get(i).getSignalLevel(),
                                        listData.get(i).getBandwidth(),
                                        detailsEnabled ? "" : listData.get(i).getVendor(),
                                        listData.get(i).getSecurity(),
                                        listData.get(i).isSelected(),
                                        signalLevel));
                            } else {
                                // A run of one entry goes to the UNGROUPED list instead of getting
                                // its own group.
                                if (listChild.size() < 2) {
                                    listConnectives.add((WifiItem) listChild.get(0));
                                } else {
                                    // The header shows the SSID and the run length, and is
                                    // pre-ticked when every child is ticked. The children are
                                    // copied because listChild is cleared and reused for the next
                                    // run.
                                    listDataHeader.add(new WifiItem("", wlanPrev + " (" + listChild.size() + ")", 0, 0, ChannelWidth.MHZ_20, "", "", false, 0));
                                    List listChildCopy = new ArrayList(listChild.size());
                                    listChildCopy.addAll(listChild);
                                    int checkedNum = countChecked(listChildCopy);
                                    if (checkedNum == listChildCopy.size()) {
                                        listDataHeader.get(listDataHeader.size() - 1).setSelected(true);
                                    }
                                    listDataChild.put(listDataHeader.get(listDataHeader.size() - 1), listChildCopy);
                                    // listDataChild.size() - 1 equals the new group's position in
                                    // listDataHeader, as long as each put adds a new key.
                                    if (checkedNum > 0)
                                        listGroupExpand.add(listDataChild.size() - 1);
                                }
                                listChild.clear();
                                int signalLevel = listData.get(i).getNoiseLevel();
                                if (signalHeader < signalLevel) {
                                    maxMac = listData.get(i).getMac();
                                    signalHeader = signalLevel;
                                }
                                listChild.add(new WifiItem(
                                        listData.get(i).getMac(),
                                        listData.get(i).getSsid(),
                                        listData.get(i).getChannel(),
                                        listData.get(i).getSignalLevel(),
                                        listData.get(i).getBandwidth(),
                                        detailsEnabled ? "" : listData.get(i).getVendor(),
                                        listData.get(i).getSecurity(),
                                        listData.get(i).isSelected(),
                                        signalLevel));
                                wlanPrev = listData.get(i).getSsid();
                            }
                        }
                        // Flushes the last run, which the loop flushes only on an SSID change.
                        // listChild holds at least one entry here, because the list is non-empty.
                        if (listChild.size() < 2) {
                            listConnectives.add((WifiItem) listChild.get(0));
                        } else {
                            listDataHeader.add(new WifiItem("", wlanPrev + " (" + listChild.size() + ")", 0, 0, ChannelWidth.MHZ_20, "", "", false, 0));
                            List listChildCopy = new ArrayList(listChild.size());
                            listChildCopy.addAll(listChild);
                            int checkedNum = countChecked(listChildCopy);
                            if (checkedNum == listChildCopy.size()) {
                                listDataHeader.get(listDataHeader.size() - 1).setSelected(true);
                            }
                            listDataChild.put(listDataHeader.get(listDataHeader.size() - 1), listChildCopy);
                            if (checkedNum > 0)
                                listGroupExpand.add(listDataChild.size() - 1);
                        }

                        // UNGROUPED comes last. It is pre-ticked only when it has ticked entries
                        // and all of them are ticked.
                        int checkedNum = countChecked(listConnectives);
                        if (listConnectives.size() > 0) {
                            listDataHeader.add(new WifiItem("", "UNGROUPED (" + listConnectives.size() + ")", 0, 0, ChannelWidth.MHZ_20, "", "", false, 0));
                            if (checkedNum > 0 && checkedNum == listConnectives.size()) {
                                listDataHeader.get(listDataHeader.size() - 1).setSelected(true);
                            }
                            listDataChild.put(listDataHeader.get(listDataHeader.size() - 1), listConnectives);
                            if (checkedNum > 0)
                                listGroupExpand.add(listDataChild.size() - 1);
                        }
                    }
                }
            }

            final ApListAdapter expandableListAdapter = new ApListAdapter(this.getActivity(), listDataHeader, listDataChild, this);
            if (expandableListView != null) {
                expandableListView.setAdapter(expandableListAdapter);

                // handling group click to expand and collapse explicitly
                expandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
                    public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                        // Toggles the group itself and returns true, so the list's own expand
                        // handling does not also run.
                        if (parent.isGroupExpanded(groupPosition)) {
                            parent.collapseGroup(groupPosition);
                        } else {
                            parent.expandGroup(groupPosition);
                        }
                        return true;
                    }
                });
            }
            // Expands each group that holds ticked entries. If none do, it expands every group
            // that contains maxMac; the break only leaves the inner loop.
            if (listGroupExpand.size() > 0) {
                for (int i = 0; i < listGroupExpand.size(); i++) {
                    expandableListView.expandGroup(listGroupExpand.get(i));
                }
            } else {
                // Expand the group where maxMac is located
                for (int groupPosition = 0; groupPosition < expandableListAdapter.getGroupCount(); groupPosition++) {
                    int childCount = expandableListAdapter.getChildrenCount(groupPosition);
                    for (int childPosition = 0; childPosition < childCount; childPosition++) {
                        WifiItem child = (WifiItem) expandableListAdapter.getChild(groupPosition, childPosition);
                        if (child.getMac().equals(maxMac)) {
                            expandableListView.expandGroup(groupPosition);
                            break;
                        }
                    }
                }
            }
        }

        if (mode.equals("3")) {
            // setupViews looks everything up in rootView, so the layout must be inflated first.
            rootView = inflater.inflate(R.layout.select_aps_view, container, false);
            setupViews();
        }
        rootView.setNestedScrollingEnabled(false);

        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_done) {
            // Done clears the title field, then submits through validateAndApply directly, without
            // confirmOrWarn's empty-selection check.
            EditText nameText = getView().findViewById(R.id.title);
            nameText.setText("");
            validateAndApply();
            return true;
        } else if (id == R.id.action_reset) {
            AlertDialog dialog = new AlertDialog.Builder(AppState.INSTANCE.getActivity(), AppState.INSTANCE.getActivity().getDialogTheme())
                    .setMessage(R.string.action_question_reset)
                    .setPositiveButton(R.string.action_accept, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            MapViewFragment mapFragment = AppState.INSTANCE.getActivity().getMapViewFragment();
                            // After confirmation the map resets its visualization, the controls
                            // are reloaded from settings, and the result is submitted at once.
                            if (mapFragment != null) mapFragment.resetVisualization();
                            setupViews();
                            confirmOrWarn();
                        }
                    })
                    .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    })
                    .show();
            // The shown dialog is handed to the activity as its active dialog.
            AppState.INSTANCE.getActivity().setActiveDialog(dialog);
            return true;
        } else if (id == R.id.action_delete) {
            return confirmOrWarn();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // rootView is the view onCreateView returned, so tablet padding goes onto the same view
        // passed in here.
        AppState.INSTANCE.getActivity().updateWindowPaddingForTablet(rootView);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public boolean accept(String feature) {
        // Answers the MiscUtils filter. While the fragment is visible, modes 1 and 3 get
        // navigation back, and unsaved changes outside mode 1 are submitted or warned about, with
        // false returned. When the fragment is hidden or clean it returns true.
        if (this.isVisible()) {
            if (mode.equals("1") || mode.equals("3")) {
                AppState.INSTANCE.getActivity().setNavigationEnabled(true);
            }
            if (dirty && !mode.equals("1")) {
                confirmOrWarn();
                return false;
            }
        }
        return true;
    }
}
