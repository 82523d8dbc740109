/*
 * Lets the user set a map's scale by typing the real length of a measured line. setMeasurement
 * stores the map and the line length, fills the input with that length under the current ratio and
 * tells the DistanceListener. Each edit, unit switch or Enter runs validateDistance, which shows
 * the allowed range and takes a new ratio when the typed value falls inside it. The unit comes
 * from the AppState setting: 0 is metres, and any other value switches the range and bounds to
 * feet. The flow ends with checkRoomSize and finishCalibration, and a distance of 0 marks that no
 * measurement is pending.
 */
package com.lansatec.netspot.menu.mapview.components;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import app.resources.ColorIds;
import resources.LayoutIds;
import resources.StringIds;
import app.resources.ViewIds;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import com.lansatec.netspot.menu.mapview.MapOverlays;
import com.lansatec.netspot.menu.mapview.MapOverlays.DistanceListener;
import com.lansatec.netspot.core.map.Map;

public class CalibrationOverlay extends RelativeLayout implements MapViewFragment.MapViewListener, MapOverlays.Overlay
{
	/**
	 * Scale factor applied to measured lengths. It starts at 1 and goes back to 1 on a reset
	 * request or on unparsable input; getPx2centimeterRatio and checkRoomSize read it.
	 */
	private float pxToCmRatio = 1;

	/**
	 * Static, so every instance shares it; validateDistance sets the rounding mode before each
	 * use, so the mode left by an earlier call never matters.
	 */
	private static DecimalFormat distanceFormat = new DecimalFormat("#.##");

	private EditText input;
		private DistanceListener distanceListener;
	private TextView rangeText;

	public CalibrationOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		// Field initialisers run before this body, so oneDecimalFormat already exists here even
		// though it is declared further down.
		oneDecimalFormat.setMinimumFractionDigits(1);
		oneDecimalFormat.setMaximumFractionDigits(1);
		plainFormat = NumberFormat.getNumberInstance();
		feetLabel = context.getString(StringIds.unit_feet);
		metersLabel = context.getString(StringIds.unit_meters);
		kmLabel = context.getString(StringIds.unit_km);
		mLabel = context.getString(StringIds.unit_m);
		// initViews must run before any other method, since input and both unit buttons are looked
		// up there.
		initViews(context);
	}

	/**
	 * Builds the error message for the same bounds checkRoomSize enforces: 2 m and 2000 m in
	 * metric mode, 6 ft and 6561 ft otherwise, each padded with a space on one side to fill the
	 * four format slots.
	 */
	private String getRoomSizeError()
	{
		String roomSizeError;
		
			if (AppState.INSTANCE.getSettings().getMorF() == 0)
			{
				roomSizeError = String.format((String) getResources().getText(StringIds.room_size_error),
							"2m ", " 2m", "2000m ", " 2000m");
			}
			else
			{
				roomSizeError = String.format((String) getResources().getText(StringIds.room_size_error),
						String.valueOf(6) + "ft ", " " + String.valueOf(6) + "ft ",
						" " + String.valueOf(6561) + "ft ", " " + String.valueOf(6561) + " ft");
			}

		return roomSizeError;
	}


	// Shows the allowed length range and, if the entered length fits it, takes the new ratio
	private boolean validateDistance()
	{
			// Both bounds come from the map's longer side: ratio scales that side to 200 units and
			// ratio2 to 200000. In feet mode both are multiplied by 3.28084, the metres-to-feet
			// factor.
			float maxSide = Math.max(mapData.getWidthPx(), mapData.getHeightPx());
			float ratio = 200.0f / maxSide;
			AppState appState = AppState.INSTANCE;
			if (appState.getSettings().getMorF() != 0)
				ratio *= 3.28084f;
			float ratio2 = 200000.0f / maxSide;
			if (appState.getSettings().getMorF() != 0)
				ratio2 *= 3.28084f;

			rangeText = (TextView) findViewById(ViewIds.range_text);

			String result1;
			String result2;


			// Example: longer side 1000 px, metric, distance 500 gives ratio 0.2 and ratio2 200,
			// so val1 = 500 * 0.2 / 100 = 1 and val2 = 1000. Because val2 > 3, the text reads
			// "(2-999 m)".
			float val1 = distance * ratio / 100f;
			float val2 = distance * ratio2 / 100f;
			distanceFormat.setRoundingMode(RoundingMode.UP);
			// Wide ranges show whole numbers moved one step inward at each end, so both printed
			// ends lie inside the accepted interval. Narrow ranges keep two decimals, rounded up
			// at the low end and down at the high end.
			if (val2 > 3f)
			result1 = String.valueOf(((int)(val1) + 1));
			else result1 = distanceFormat.format(val1);
			distanceFormat.setRoundingMode(RoundingMode.DOWN);
			if (val2 > 3f)
			result2 = String.valueOf(((int)(val2) - 1));
			else result2 = distanceFormat.format(val2);

			 rangeText.setText(getResources().getText(StringIds.calibration_range)
					+ " (" + result1
					+ "-" + result2 + (appState.getSettings().getMorF() == 0 ? " m" : " ft") + ")");

		String val = MiscUtils.normalizeSeparators(input.getText() + "");
		float value;
		try
		{
			value = Float.parseFloat(val);
		}
		catch(Exception ex)
	{
		// Writing "0" fires the text watcher, which calls this method again. "0" parses, gives a
		// ratio of 0 below the lower bound and so returns false without going round again.
		setInputText("0");
		input.setSelection(0, input.getText().toString().length());
		pxToCmRatio = 1;
		input.setTextColor(-65536);
		return false;
	}
		// Continuing the example, typing 10 gives 10 * 100 / 500 = 2, inside [0.2, 200], so
		// pxToCmRatio becomes 2. A value outside the range keeps the old ratio and only recolours
		// the text.
		float newRatio = value * 100f / distance;
		if (newRatio >= ratio && newRatio <= ratio2)
		{
			input.setTextColor(MiscUtils.getThemeColor(android.R.attr.textColorPrimary));
			pxToCmRatio = newRatio;
			return true;
		}
		input.setTextColor(-65536);
		return false;
		}

	/**
	 * Length of the current measurement as passed to setMeasurement. It is 0 at first and after
	 * finishCalibration, and checkRoomSize then skips validation.
	 */
	float distance = 0;
	private NumberFormat oneDecimalFormat = NumberFormat.getNumberInstance();
	private NumberFormat plainFormat;
	private final String feetLabel;
	private final String metersLabel;
	private final String kmLabel;
	private final String mLabel;

	/**
	 * Uses two fraction digits and no grouping so the text can be parsed back after separator
	 * normalisation. It must set these on every call because formatDistanceLabel changes the same
	 * plainFormat.
	 */
	private String formatDistance(float distanceCms)
	{
		plainFormat.setMaximumFractionDigits(2);
		plainFormat.setGroupingUsed(false);
		String toRet = plainFormat.format(distanceCms);
		return toRet;
	}

			
	private void initViews(Context context)
	{
		inflate(context, LayoutIds.calibration_overlay, this);
		metricButton = (TextView) findViewById(ViewIds.metric_button);
			metricButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppState appState = AppState.INSTANCE;
					// Acts only when the unit really changes; validateDistance then redraws the
					// range in the new unit and may take a new ratio for the unchanged number.
					if (appState.getSettings().getMorF() != 0)
					{
						appState.getSettings().saveMorF(0);
						updateUnitButtons();
						String val = input.getText() + "";
			try
			{
				float value = Float.parseFloat(val);
		}
			catch(Exception ex)
		{
		}
		validateDistance();
		input.setSelection(0, input.getText().toString().length());
		resetInputState();
		}
	}
});
		feetButton = (TextView) findViewById(ViewIds.feet_button);
			feetButton.setOnClickListener(new OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					AppState appState = AppState.INSTANCE;
					// Same steps as the metric handler, switching the setting to feet (1).
					if (appState.getSettings().getMorF() == 0)
					{
						appState.getSettings().saveMorF(1);
						updateUnitButtons();
						String val = input.getText() + "";
			try
			{
				float value = Float.parseFloat(val);
		}
			catch(Exception ex)
		{
		}
		validateDistance();
		input.setSelection(0, input.getText().toString().length());
		resetInputState();
		}
	}
});
		updateUnitButtons();
		
		input = (EditText) findViewById(ViewIds.distance_input);
		resetInputState();
		input.addTextChangedListener(new TextWatcher()
			{
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Every edit revalidates, so pxToCmRatio follows the text as the user types; text
				// set in code through setInputText passes through here too.
				if (s != null)
				{
					try
					{
						validateDistance();
					}
					catch (NumberFormatException e)
					{
					}
				}
				
			}
		});
					
		input.setOnKeyListener(new OnKeyListener()
			{
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event)
				{
					// Consumes Enter on key-down whether or not calibration ends: a positive
					// number inside the range finishes it, and anything else reselects the text
					// for retyping.
					if ((event.getAction() == 0) && (keyCode == KeyEvent.KEYCODE_ENTER))
					{
						if (hasValidInput() && validateDistance())
						{
							finishCalibration();
						}
						else 
						{
							input.setSelection(0, input.getText().toString().length());
						}
						
						return true;
					}
					return false;
				}
			});
	}

	private void resetInputState()
	{
	}
	
	@Override
	public boolean isActive()
	{
		return shown;
	}

	@Override
	public void hide()
	{
		// Clears the flag and hides the input but, unlike setShown(false), does not hide the
		// keyboard.
		shown = false;
		input.setVisibility(View.GONE);

		updateVisibility();
	}

	private void setInputText(String string)
	{
			String val = MiscUtils.normalizeSeparators(string);
			// Looks the input up if it is not yet bound before writing the normalised text.
			if (input == null)
				input = (EditText) findViewById(ViewIds.distance_input);
			if (input != null)
				input.setText(val);
	}
			
	@Override
	public void setMeasurement(float distanceCm, MapOverlays.Measurement measurement, DistanceListener listener, boolean resetRatio, Map mapData)
	{
		// mapData and distance are stored before the text is set, because setting the text
		// triggers validateDistance, which reads both.
		this.mapData = mapData;
		final String label = measurement == null ? formatDistanceLabel(distanceCm) : null;
		// True only for the first measurement since construction or since finishCalibration set
		// distance to 0.
		final boolean firstTime = (int)(distance) == 0;
		if (resetRatio)
		pxToCmRatio = 1;
		distance = distanceCm;
		// The input shows the length under the current ratio; for example, distance 500 with ratio
		// 2 gives 500 * 2 / 100 = "10".
		String formattedDistance = formatDistance(distanceCm * pxToCmRatio / 100f);
		setInputText(formattedDistance);
		input.setSelection(0, input.getText().toString().length());
		distanceListener = listener;
			String val = AppState.INSTANCE.getSettings().getMorF() == 0 ? (formattedDistance + "m")
							: (formattedDistance + "ft");
		// The listener is kept for finishCalibration, which clears its distance layer.
		distanceListener.onDistanceChanged(val, firstTime);
	}
			
	@Override
	public void setShown(boolean toShow)
	{
		updateUnitButtons();
			// Changes nothing but the button styling when the requested state equals the current
			// one.
			if (shown != toShow)
		{
			shown = toShow;
			if (! shown)
			{
				MiscUtils.hideKeyboard();
			}
			input.setVisibility(shown ? View.VISIBLE : View.GONE);
			updateVisibility();
				if (toShow)
			{
				// After 400 ms the runnable selects the whole text, refocuses the input and asks
				// for the soft keyboard, so the first keystroke replaces the value.
				input.postDelayed(new Runnable()
				{
					
					@Override
					public void run()
					{
						input.clearFocus();
						if (input.getText().toString().length() > 0)
							input.setSelection(0, input.getText().toString().length());
						input.requestFocus();
						((InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(input,
								InputMethodManager.SHOW_IMPLICIT);
						
						}
				}, 400);
			}
		}
		}
					
	/**
	 * Example: 1500 gives "1.5 km" and 250.6 gives "251 m". Both branches set the digit count
	 * because plainFormat is shared with formatDistance.
	 */
	private String formatDistanceLabel(float distanceCms)
	{
		String toRet;
		if (distanceCms >= 1000f)
		{
			plainFormat.setMaximumFractionDigits(3);
			toRet = plainFormat.format(distanceCms / 1000f) + " " + kmLabel;
		}
		else
		{
			plainFormat.setMaximumFractionDigits(0);
			toRet = plainFormat.format(distanceCms) + " " + mLabel;
		}
			return toRet;
	}

	private void updateVisibility()
	{
		setVisibility(shown ? View.VISIBLE : View.GONE);
	}

	private boolean shown = false;
		private TextView metricButton;
		private TextView feetButton;
		private void updateUnitButtons()
	{
		// Setting 1 marks feet and 0 marks metres as active with the theme's primary colour and
		// bold; the other button gets the inactive colour and a normal weight.
		feetButton.setTextColor(AppState.INSTANCE.getSettings().getMorF() == 1 ? MiscUtils.getThemeColor(android.R.attr.textColorPrimary) : AppState.INSTANCE.getActivity().getColor(ColorIds.unit_inactive));
		metricButton.setTextColor(AppState.INSTANCE.getSettings().getMorF() == 0 ? MiscUtils.getThemeColor(android.R.attr.textColorPrimary) : AppState.INSTANCE.getActivity().getColor(ColorIds.unit_inactive));
		feetButton.setTypeface(null, AppState.INSTANCE.getSettings().getMorF() == 1 ? Typeface.BOLD : Typeface.NORMAL);
		metricButton.setTypeface(null, AppState.INSTANCE.getSettings().getMorF() == 0 ? Typeface.BOLD : Typeface.NORMAL);
	}
				
	public float getPx2centimeterRatio()
	{
		return pxToCmRatio;
	}

	/**
	 * Accepts only a non-empty, parsable, positive number; unlike validateDistance it checks no
	 * range and changes no state.
	 */
	public boolean hasValidInput()
	{
		String text = MiscUtils.normalizeSeparators(input.getText().toString());
		
		if (text.length() == 0)
			return false;
		
		float value;
		try
		{
			value = Float.parseFloat(text);
		}
		catch (NumberFormatException e)
		{
			return false;
		}
		
		return value > 0;
	}
		private Map mapData;

		public boolean checkRoomSize()
	{
		// The shorter map side, scaled by the ratio, must lie between 200 and 200000 (times
		// 3.28084 in feet mode).
		if (mapData == null)
		return false;
			float minDistance = Math.min(mapData.getWidthPx(), mapData.getHeightPx());

		boolean valid = true;

			minDistance *= pxToCmRatio;

		if (!(minDistance >= (AppState.INSTANCE.getSettings().getMorF() == 0 ? 1f : 3.28084f) * 200f))
			valid = false;
			if (!(minDistance <= (AppState.INSTANCE.getSettings().getMorF() == 0 ? 1f : 3.28084f) * 200000f))
			valid = false;	
		final String roomSizeError = getRoomSizeError();
		// validateDistance runs only when the bounds passed. They were checked with the old ratio,
		// and this call may replace pxToCmRatio. After finishCalibration (distance 0) the ratio
		// taken stands.
		valid = valid && (distance == 0 || validateDistance());
			if (!valid)
			AppState.INSTANCE.getActivity().showSnackbar(roomSizeError, 10000, true, false);
			return valid;
	}
	
	public void finishCalibration()
	{
		// Setting distance to 0 makes the next setMeasurement report firstTime and lets
		// checkRoomSize skip validation; distanceListener comes from the last setMeasurement call.
		MiscUtils.hideKeyboard();
		setShown(false);
		distance = 0;
		distanceListener.getDistanceLayer().clear();
	}

	/**
	 * Callback type for calibration results; its parameters include the map and the float ratio.
	 */
	public static interface CalibrationListener
	{
		void onCalibrated(Map mapData, int rMin, float ratio, int userRatio, String ratioLabel,
				String note, String name, int selectedColor);
	}	
}
