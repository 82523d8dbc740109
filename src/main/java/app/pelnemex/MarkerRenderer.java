/*
 * Base renderer for map image exports: it draws markers, labels and a colour-scale legend onto a
 * canvas, then shares the result as a JPEG. Subclasses decide which icon each marker uses and
 * which label lines it carries. drawMarkers and drawLabels both skip any marker whose icon
 * resource is not positive, so that one override controls both passes. In the shown export the
 * flow is: classifySize picks a marker size, markers are drawn, then labels, then the watermark,
 * and shareBitmap writes the bitmap to the cache directory and opens a share chooser.
 */
package app.pelnemex;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.gson.MarkerGson.Marker;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;

import com.lansatec.netspot.core.map.Map;

public abstract class MarkerRenderer implements ExportModule {

	protected String moduleName;
	protected Context context;

	/**
	 * Chosen per export by classifySize from the image size; it scales both the icons and the
	 * label text.
	 */
	protected enum MarkerSize { SMALL, MEDIUM, LARGE }

	MarkerRenderer(String moduleName, Context context) {
		this.moduleName = moduleName;
		this.context = context;
	}

	/**
	 * Copies the on-screen legend into the bottom-right corner and writes the display mode's min
	 * and max values with their unit over it. It returns at once if the legend view is absent, and
	 * each value string stays empty unless its text view exists.
	 */
	protected void drawWatermark(Canvas canvas) {
		AppState vm = AppState.INSTANCE;
		MapViewFragment fragment = vm.getActivity().getMapViewFragment();
		ImageView visLegend = fragment.getView().findViewById(R.id.imageVisLegend);
		if (visLegend == null) return;

		String minStr = "", maxStr = "";

		View textVisMin   = fragment.getView().findViewById(R.id.text_min);
		View textVisMax   = fragment.getView().findViewById(R.id.text_max);
		if (textVisMin   != null) minStr = String.valueOf(fragment.getDisplayMode().getMinValue()) +" "+ fragment.getDisplayMode().getUnit();
		if (textVisMax   != null) maxStr = String.valueOf(fragment.getDisplayMode().getMaxValue()) +" "+ fragment.getDisplayMode().getUnit();

		// The drawing cache is enabled only while the view's current pixels are read.
		visLegend.setDrawingCacheEnabled(true);
		Bitmap bitmap = Bitmap.createBitmap(visLegend.getDrawingCache());
		visLegend.setDrawingCacheEnabled(false);
		// The legend is scaled to a fixed 192 by 24 pixels, without filtering, whatever the canvas
		// size.
		bitmap = Bitmap.createScaledBitmap(bitmap, 192, 24, false);

		// Example on a 1000 by 800 canvas: the legend spans x 788 to 980 and y 756 to 780. The min
		// text starts at x 798, the max text ends at x 970, and both baselines sit at y 772, which
		// is 800 - 24/3 - 20.
		float offsetRatio = 1f / 3f;
		int x0 = canvas.getWidth() - bitmap.getWidth();
		int y0 = canvas.getHeight() - bitmap.getHeight() - 20;

		int x1 = bitmap.getWidth();
		int y1 = bitmap.getHeight();

		canvas.drawBitmap(bitmap, x0 - 20, y0, null);
		bitmap.recycle();

		Paint paintWatermark = new Paint();
		paintWatermark.setTextSize(12f);
		paintWatermark.setColor(Color.WHITE);
		paintWatermark.setSubpixelText(true);
		paintWatermark.setAntiAlias(true);
		paintWatermark.setShadowLayer(3.0f, 0.5f,0.5f, Color.BLACK);

		canvas.drawText(minStr, x0 -10, canvas.getHeight() - y1 * offsetRatio - 20, paintWatermark);
		float watermarkTextWidthRight = paintWatermark.measureText(maxStr);
		canvas.drawText(maxStr, canvas.getWidth() - 10 - watermarkTextWidthRight - 20, canvas.getHeight() - y1 * offsetRatio - 20, paintWatermark);
	}

	Intent createChooser(Intent intent, String message) {
		return Intent.createChooser(intent, message);
	}

	Intent newSendIntent() {
		return new Intent(Intent.ACTION_SEND);
	}

	/**
	 * Builds an ACTION_SEND intent for any image type that grants read access to the attached URI
	 * and can start outside an activity task.
	 */
	private Intent createShareIntent() {
		Intent shareIntent = newSendIntent();
		// setFlags comes first because it replaces every flag; addFlags then adds the new-task
		// flag without clearing the grant.
		shareIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		shareIntent.setType("image/*");

		return shareIntent;
	}

	/**
	 * Draws, centred on its position, each marker that has a positive icon resource and that
	 * shouldDrawMarker accepts. lon and lat are used as fractions of the map's pixel width and
	 * height, e.g. lon 0.25 on a 2000 px wide map gives x 500.
	 */
	protected void drawMarkers(Canvas canvas, Map mapData, List<Marker> filteredMarkers, MarkerSize visualizationMarkerSize) {
		for (Marker marker : filteredMarkers) {
			int markerIconRes = getMarkerIconRes(marker, visualizationMarkerSize);
			if (markerIconRes > 0) {
				if (!shouldDrawMarker(marker)) {
					continue;
				}
				int x = (int) (mapData.getWidthPx() * marker.lon);
				int y = (int) (mapData.getHeightPx() * marker.lat);

				Drawable markerDrawable = context.getDrawable(markerIconRes);

				// SMALL divides the intrinsic icon size by 2, MEDIUM by 1 and LARGE by 0.5, so a
				// 64 px icon becomes 32, 64 or 128 px.
				float sizeCoeff = visualizationMarkerSize == MarkerSize.SMALL ? 2 : (visualizationMarkerSize == MarkerSize.MEDIUM ? 1 : 0.5f);
				int markerIconWidth = (int) (markerDrawable.getIntrinsicWidth() / sizeCoeff);
				int markerIconHeight = (int) (markerDrawable.getIntrinsicHeight() / sizeCoeff);

				// Define marker bounds
				markerDrawable.setBounds(x - markerIconWidth / 2, y - markerIconHeight / 2,
						x + markerIconWidth / 2, y + markerIconHeight / 2);

				// Draw the marker on the bitmap
				drawMarker(marker, markerDrawable, canvas, markerIconWidth, x, y);
			}
		}
	}

	protected void drawMarker (Marker marker, Drawable markerDrawable, Canvas canvas, int markerIconWidth, int x, int y) {
		markerDrawable.draw(canvas);
	}

	/**
	 * Returns the drawable resource for a marker, or zero or less to leave the marker out of both
	 * drawing passes.
	 */
	protected abstract int getMarkerIconRes(Marker marker, MarkerSize visualizationMarkerSize);

	/**
	 * Repeats the icon sizing of drawMarkers to get the icon height, then draws each marker's
	 * label lines below the icon through a single LabelPlacer, so later labels move down past
	 * earlier ones. shouldDrawMarker is not consulted here, so a marker it rejects still gets its
	 * label if it has lines.
	 */
	protected void drawLabels(Canvas canvas, Map mapData, List<Marker> filteredMarkers, MarkerSize visualizationMarkerSize) {
		LabelPlacer labelPlacer = null; // placed labels bounds
		Paint textPaint;
		for (Marker marker : filteredMarkers) {
			int markerIconRes = getMarkerIconRes(marker, visualizationMarkerSize);
			if (markerIconRes > 0) {
				int x = (int) (mapData.getWidthPx() * marker.lon);
				int y = (int) (mapData.getHeightPx() * marker.lat);

				Drawable markerDrawable = context.getDrawable(markerIconRes);

				float sizeCoeff = visualizationMarkerSize == MarkerSize.SMALL ? 2 : (visualizationMarkerSize == MarkerSize.MEDIUM ? 1 : 0.5f);
				int markerIconHeight = (int) (markerDrawable.getIntrinsicHeight() / sizeCoeff);

				String[] lines = getLabelLines(marker, visualizationMarkerSize);
				if (lines != null) {
					textPaint = createLabelPaint(12f);
					// The placer is created from the first marker that has label lines. Its paint,
					// with text size 12, 24 or 36 by marker size, and that marker's icon height
					// then serve every label in this pass.
					if (labelPlacer == null) {
						textPaint.setTextSize(visualizationMarkerSize == MarkerSize.SMALL ? 12f : (visualizationMarkerSize == MarkerSize.MEDIUM ? 24f : 36f));
						labelPlacer = new LabelPlacer(textPaint, markerIconHeight);
					}
					labelPlacer.drawLabel(canvas, x, y, lines, textPaint.getTextSize());
				}
			}
		}
	}

	/**
	 * Returns a marker's label text one line per element, or null for no label.
	 */
	protected abstract String[] getLabelLines(Marker marker, MarkerSize visualizationMarkerSize);

	/**
	 * Thresholds are in megapixels, e.g. 1920 by 1080 is 2.07 and gives SMALL, 3000 by 2000 is 6
	 * and gives MEDIUM, and 4000 by 3000 is 12 and gives LARGE.
	 */
	protected MarkerSize classifySize(Bitmap mapBitmap) {
		float megapixels = (mapBitmap.getWidth() * mapBitmap.getHeight()) / 1_000_000f;

		if (megapixels <= 3)
			return MarkerSize.SMALL;
		else if (megapixels <= 8)
			return MarkerSize.MEDIUM;
		else
			return MarkerSize.LARGE;
	}

	/**
	 * Creates a bold, centre-aligned black text paint with a black shadow; callers may change its
	 * size afterwards.
	 */
	protected Paint createLabelPaint(float textSize) {
		Paint paintText = new Paint();
		paintText.setStyle(Paint.Style.FILL);
		paintText.setColor(ContextCompat.getColor(context, R.color.black));
		paintText.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		paintText.setLinearText(true);
		paintText.setSubpixelText(true);
		paintText.setAntiAlias(true);
		paintText.setTextAlign(Paint.Align.CENTER);
		paintText.setTextSize(textSize);
		paintText.setShadowLayer(3.0f, 0.5f,0.5f, Color.BLACK);
		return paintText;
	}

	/**
	 * Writes the bitmap as a quality-100 JPEG into the app cache directory and offers it through
	 * the system share chooser. The file name is built from the map, zone and snapshot names and
	 * the display-mode title. The bitmap is recycled after writing, so callers must not draw to it
	 * again.
	 */
	protected void shareBitmap(Map mapData, Bitmap bitmap) {
		AppState vm = AppState.INSTANCE;
		MapViewFragment fragment = vm.getActivity().getMapViewFragment();

		try {
			// A null part becomes empty brackets, e.g. map Office, zone Floor1, no snapshot and
			// title Signal give [Office][Floor1][][Signal].jpeg before sanitizing.
			String nameSanitized = new StringBuilder()
					.append("[").append(mapData.getName() != null ? mapData.getName() : "").append("]")
					.append("[").append(mapData.getZoneName() != null ? mapData.getZoneName() : "").append("]")
					.append("[").append(mapData.getSnapshotName() != null ? mapData.getSnapshotName() : "").append("]")
					.append("[").append(fragment.getDisplayMode().getTitle() != null ? fragment.getDisplayMode().getTitle() : "").append("]").toString()
					+".jpeg";

			String cachePath = fragment.getActivity().getCacheDir().getAbsolutePath() + File.separator + com.lansatec.netspot.MiscUtils.sanitizeFileName(nameSanitized, false);
			Context mainActivity = vm.getActivity();

			FileOutputStream fileOutputStream = new FileOutputStream(cachePath);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fileOutputStream);
			fileOutputStream.flush();
			fileOutputStream.close();
			bitmap.recycle();

			File file = new File(cachePath);

			// Sharing goes ahead only if the write left a file at the path.
			if (file.exists()) {
				Intent shareIntent = createShareIntent();
				// The file must lie in a directory that the FileProvider with this authority
				// exposes, or getUriForFile throws.
				Uri contentUri = FileProvider.getUriForFile(mainActivity, "com.lansatec.netspotapp.fileprovider", file);

				shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
				Intent chooser = createChooser(shareIntent, "");

				// Every app that can handle the share intent is granted access to the content URI so
				// the receiver can open the file.
				List<ResolveInfo> resInfoList = vm.getActivity().getPackageManager()
						.queryIntentActivities(shareIntent, PackageManager.MATCH_DEFAULT_ONLY);

				for (ResolveInfo resolveInfo : resInfoList) {
					String packageName = resolveInfo.activityInfo.packageName;
					AppState.INSTANCE.getActivity().grantUriPermission(packageName, contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
				}
				// A missing handler is shown to the user as a toast; a security error is only
				// printed.
				try {
					mainActivity.startActivity(chooser);
				} catch (
						ActivityNotFoundException ex) {
					Toast.makeText(mainActivity, ex.getLocalizedMessage(),
							Toast.LENGTH_LONG).show();
				} catch (SecurityException e) {
					e.printStackTrace();
				}
			}
		} catch (FileNotFoundException e) {
			System.out.println("File not found: " + e.getMessage());
		} catch (IOException e) {
			System.out.println("Error accessing file: " + e.getMessage());
		}
	}

	/**
	 * Hook that lets a subclass exclude a marker from drawMarkers; by default every marker with an
	 * icon is drawn.
	 */
	protected boolean shouldDrawMarker(Marker marker) {
		return true;
	}


}
