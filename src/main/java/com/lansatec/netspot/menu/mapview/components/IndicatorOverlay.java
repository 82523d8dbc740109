/*
 * Shows the length of the current measurement as a text label over the map. The overlay stays
 * visible while either active, set through setActive, or shown, set through setShown, is true.
 * hide and setShown also toggle the distance text. setMeasurement writes a km or m label only when
 * no Measurement object is passed and clears the text otherwise; it ignores its other arguments.
 */
package com.lansatec.netspot.menu.mapview.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansatec.netspot.menu.mapview.MapViewFragment;

import resources.LayoutIds;
import resources.StringIds;
import app.resources.StyleableIds;
import app.resources.ViewIds;

import java.text.NumberFormat;

import com.lansatec.netspot.menu.mapview.MapOverlays;
import com.lansatec.netspot.menu.mapview.MapOverlays.DistanceListener;
import com.lansatec.netspot.core.map.Map;

public class IndicatorOverlay extends RelativeLayout implements MapViewFragment.MapViewListener, MapOverlays.Overlay
{	
	public IndicatorOverlay(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		TypedArray styledAttributes = context.getTheme().obtainStyledAttributes(attrs, StyleableIds.IndicatorOverlay, 0, 0);
		try
		{
			// The background comes from the IndicatorOverlay styled attribute, with 0x22FFFFFF
			// when the layout sets none; the array is recycled in finally even if reading throws.
			this.setBackgroundColor(styledAttributes.getColor(StyleableIds.IndicatorOverlay_backgroundColor, 0x22FFFFFF));
		}
		finally
		{
			styledAttributes.recycle();
		}
		
				decimalFormat = NumberFormat.getNumberInstance();
		decimalFormat.setMinimumFractionDigits(1);
		decimalFormat.setMaximumFractionDigits(1);
		plainFormat = NumberFormat.getNumberInstance();
		kmLabel = context.getString(StringIds.unit_km);
		mLabel = context.getString(StringIds.unit_m);
		initViews(context);
	}
	
	@Override
	public boolean isActive()
	{
		return active;
		}

	public void setActive(boolean active)
	{
		this.active = active;
		updateVisibility();
		}

	@Override
	public void hide()
	{
		shown = false;
		distanceText.setVisibility(View.GONE);
		
		updateVisibility();
	}

	private NumberFormat decimalFormat;
	private NumberFormat plainFormat;
	private final String kmLabel;
	private final String mLabel;
	
	/**
	 * Lengths of 1000 or more are divided by 1000 and shown with up to three decimals and the km
	 * label; smaller ones are rounded to a whole number with the m label. For example, 2345 gives
	 * "2.345 km" and 87.4 gives "87 m". Both branches set the digit count because they share
	 * plainFormat.
	 */
	private String formatDistance(float distanceCms)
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

	@Override
	public void setMeasurement(float distanceCms, MapOverlays.Measurement measurement, DistanceListener distanceListener, boolean resetRatio, Map mapData)
	{
		String wallLabel = null;
				if (measurement == null)
		{
			wallLabel = formatDistance(distanceCms);
			}
		// A null label clears the text rather than keeping the previous length.
		distanceText.setText(wallLabel);
	}
	
	private boolean active = false;
	private boolean shown = false;
	
	private void initViews(Context context)
	{
		inflate(context, LayoutIds.indicator_overlay, this);
		
		labelText = (TextView) findViewById(ViewIds.label_text);
		distanceText = (TextView) findViewById(ViewIds.distance_text);
		
		}

	@Override
	public void setShown(boolean toShow)
	{
		shown = toShow;
		distanceText.setVisibility(toShow ? View.VISIBLE : View.GONE);
		updateVisibility();
		}
	
	private void updateVisibility()
	{
		// hide leaves active untouched, so an active overlay stays visible with only its distance
		// text gone.
		setVisibility(active || shown ? View.VISIBLE : View.GONE);
		}
	
	private TextView labelText;
	private TextView distanceText;
}
