/*
 * Draws multi-line text labels on a canvas and keeps them from overlapping one another. Each
 * drawLabel call measures the label's box and shifts it down one line height at a time until it
 * clears every box recorded so far. It then draws the lines there and records the new box, so the
 * order of calls decides which labels move.
 */
package app.pelnemex;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

public class LabelPlacer {
	private List<Rect> placedBounds = new ArrayList<>();
	private Paint paint;
	private float iconHeight;

	public LabelPlacer (Paint paint, float iconHeight) {
		this.paint = paint;
		this.iconHeight = iconHeight;
	}

	// Moves the label down one line at a time until it no longer overlaps an already placed label
	private float[] findFreePosition(float x, float y, String[] lines, float lineHeight, float offsetDown) {
		// The search starts below the anchor by the offset plus half the icon height, e.g. offset
		// 12 and icon height 40 start at y + 32.
		y += offsetDown + iconHeight / 2f;
		while (true) {
			boolean overlaps = false;
			Rect mainBox = measureBounds(x, y, lines, lineHeight);
			for (Rect box : placedBounds) {
				if (Rect.intersects(mainBox, box)) {
					overlaps = true;
					y += lineHeight;
					break;
				}
			}
			if (!overlaps) break;
		}
		Rect box = measureBounds(x, y, lines, lineHeight);
		placedBounds.add(box);
		return new float[] {x, y};
	}

	private void drawLines(Canvas c, float x, float y, String[] lines, float lineHeight) {
		for (String line : lines) {
			c.drawText(line, x, y, paint);
			y += lineHeight;
		}
	}

	private Rect measureBounds(float x, float y, String[] lines, float lineHeight) {
		Rect textBounds = new Rect();
		float maxWidth = 0;
		for (String line : lines) {
			paint.getTextBounds(line, 0, line.length(), textBounds);
			maxWidth = Math.max(maxWidth, textBounds.width());
		}
		// The box is centred on x, which matches a centre-aligned paint, and its height is one
		// lineHeight per line.
		return new Rect((int)(x - maxWidth/2), (int)y, (int)(x + maxWidth/2), (int)(y + lineHeight * lines.length));
	}

	public void drawLabel(Canvas canvas, float x, float y, String[] lines, float offsetDown) {
		// Line spacing is 1.2 times the text size, e.g. 24 px text gives 28.8 px per line.
		float lineHeight = paint.getTextSize() * 1.2f;
		float [] freePosition = findFreePosition(x, y, lines, lineHeight, offsetDown);
		drawLines(canvas, freePosition[0], freePosition[1], lines, lineHeight);
	}
}
