/*
 * Shows and removes the three drag markers (first, second and middle) on a wall inside a
 * WallEditorView. A tap calls showMarkers, which does nothing while any visible wall in the same
 * parent is already active. That keeps markers on only one wall at a time. The marker views are
 * kept and reused until removeMarkers or clearMarkers drops them.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.view.View;

import java.util.LinkedList;

public class MarkerManager implements WallEditorView.WallTapListener {
	private MarkerView firstMarker;
	private MarkerView secondMarker;
	private MarkerView middleMarker;
	private Context context;
	private PredictiveLoader document;

	public MarkerManager(Context context, PredictiveLoader paintDocument) {
		this.context = context;
		document = paintDocument;
	}

	/**
	 * Returns the first visible WallView among the target's siblings that is active, or null if
	 * there is none. Callers use a null result to mean that no wall currently shows markers.
	 */
	private WallView findWallView(View target) {
		for (int i = 0; i < ((WallEditorView) target.getParent()).getChildCount(); i++) {
			View child = ((WallEditorView) target.getParent()).getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}

			if (child instanceof WallView) {
				WallView vw = (WallView) child;
				if (vw.isActive()) {
					return vw;
				}
			}
		}
		return null;
	}

	@Override
	public void onWallTap(View wallViewObject, float xAxis, float yAxis) {
		// Besides the checks in showMarkers, taps are ignored while the host reports a first run.
		if (wallViewObject.getParent() != null && wallViewObject.getParent() instanceof WallEditorView && !document.getHost().isFirstRun() && findWallView(wallViewObject) == null) {
			showMarkers(wallViewObject);
		}
	}

	public void showMarkers(View target) {
		if (target.getParent() != null && target.getParent() instanceof WallEditorView && findWallView(target) == null) {
			WallEditorView parent = (WallEditorView) target.getParent();
			WallView tapWall = (WallView) target;
			MarkerPoints markerPoints = new MarkerPoints(tapWall);

			// Markers are created only when missing. Existing ones keep the MarkerPoints of the
			// wall they were first made for.
			if (firstMarker == null) {
				firstMarker = new MarkerView(context, parent, MarkerType.FIRST, markerPoints);
			}
			if (secondMarker == null) {
				secondMarker = new MarkerView(context, parent, MarkerType.SECOND, markerPoints);
			}
			if (middleMarker == null) {
				middleMarker = new MarkerView(context, parent, MarkerType.MIDDLE, markerPoints);
			}

			// Assign markers to the wall view
			tapWall.setMarkers(firstMarker, secondMarker, middleMarker);
			tapWall.setActive(true);

			// Add markers to the parent layout
			parent.addWallView(middleMarker, markerPoints.getMidX(), markerPoints.getMidY(), -0.0f, -0.0f);
			parent.addWallView(secondMarker, markerPoints.getSecondX(), markerPoints.getSecondY(), -0.0f, -0.0f);
			parent.addWallView(firstMarker, markerPoints.getFirstX(), markerPoints.getFirstY(), -0.0f, -0.0f);
		}
	}

	public void clearMarkers() {
		firstMarker = null;
		secondMarker = null;
		middleMarker = null;
	}

	public void removeMarkers(View wallViewObject) {
		// Markers are collected first and removed afterwards, so removing them doesn't shift the
		// child indexes during the loop. Markers that are GONE are skipped and stay in the layout.
		LinkedList<View> children = new LinkedList<>();
		for (int i = 0; i < ((WallEditorView) wallViewObject.getParent()).getChildCount(); i++) {
			View child = ((WallEditorView) wallViewObject.getParent()).getChildAt(i);
			if (child.getVisibility() == View.GONE) {
				continue;
			}

			if (child instanceof MarkerView) {
				children.add(child);
			}
		}
		for (View child : children) {
			((WallEditorView) wallViewObject.getParent()).removeView(child);
		}

		clearMarkers();

	}

}
