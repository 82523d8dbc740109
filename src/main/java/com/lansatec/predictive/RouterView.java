/*
 * Draws a router's coverage diagram and its sorted caption list over an image view, and lets a
 * long press followed by a drag rotate a directional router. Touches arrive either directly in
 * onTouchEvent or through onTouch, which first marks the view as activated from the map. During a
 * long-press drag, each ACTION_MOVE stores a segment offset, and onDraw turns that offset into a
 * new direction angle on the Router. Releasing clears this state and saves the router through the
 * parent layout. Caption blocks are registered with the parent layout in screen coordinates, and
 * each one is pushed downward past the blocks of other routers.
 */
package com.lansatec.predictive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.ArrayList;
import java.util.Arrays;

public class RouterView extends AppCompatImageView implements View.OnTouchListener
{

	/**
	 * Text sizes in dp, turned into pixels with TypedValue.applyDimension in the constructor.
	 */
	private static final int DEFAULT_ROUTER_CAPTION_SIZE_DP = 12;
	private static final int DEFAULT_ROUTER_CENTER_SIZE_DP = 16;

	private boolean mIsStatic;
	private Paint fontPaint = new Paint();
	private Paint fontPaintCenter = new Paint();
	private Paint fontPaintRect = new Paint();
	/**
	 * Double.MAX_VALUE in both fields means no drag has happened, so onDraw keeps the router's
	 * stored direction; setSegmentOffset replaces both values.
	 */
	double segmentOffsetX = Double.MAX_VALUE;
	double segmentOffsetY = Double.MAX_VALUE;

	/**
	 * In dp; it is converted with getDpToPx each time it is used.
	 */
	final float iconWifiRadius = 19f;
	Paint pathOut = new Paint();
	Paint circlePaint = new Paint();
	Paint strokePaint = new Paint();
	Paint centralLinePaint = new Paint();

	/**
	 * Ring radii in dp; onDraw converts the same numbers to pixels in locals of the same names.
	 */
	final float dpR1 = 26;
	final float dpR2 = 37;
	final float dpR3 = 49;

	GestureDetector gestureDetector;
	boolean isLongPressed = false;
	/**
	 * Set by onTouch and cleared on release; until it is set, onTouchEvent stops before gesture
	 * handling.
	 */
	boolean activatedFromMapView = false;
	String allSSID = "";
	private Drawable mStatic = null;
	private Context mContext;
	private float mAPTitleShift;
	Vibrator vibrator;
	private String routerName;
	private Router router;
	private Model.MainInterface mainInterface;
	private Model mModel;
	PredictiveLayout parent;

	/**
	 * The flag chooses initStatic or initRounded; after that, every paint is configured and a
	 * long-press detector is installed.
	 */
	public RouterView(Context context, Router router, boolean mIsStatic, Model.MainInterface mainInterface)
	{
		super(context);

		mContext = context;

		this.router = router;
		this.mainInterface = mainInterface;
		mModel = mainInterface.getModel();
		routerName = router.getAlias();
		parent = mainInterface.getModel().getPredictiveLayout();

		if (mIsStatic)
		{
			initStatic();
		}
		else
		{
			initRounded();
		}
		pathOut.setStyle(Paint.Style.STROKE);
		pathOut.setStrokeWidth(Utils.dpToPx(mContext, 1f));
		pathOut.setAntiAlias(true);
		pathOut.setColor(mContext.getColor(R.color.router_directional_diagram));

		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(Utils.dpToPx(mContext, 1.5f));
		strokePaint.setAntiAlias(true);
		strokePaint.setColor(mContext.getColor(R.color.router_stroke_directional_diagram));

		centralLinePaint.setStyle(Paint.Style.STROKE);
		centralLinePaint.setStrokeWidth(Utils.dpToPx(mContext, 1.5f));
		centralLinePaint.setAntiAlias(true);
		centralLinePaint.setColor(mContext.getColor(R.color.router_directional_diagram_central_line));

		circlePaint.setColor(mContext.getColor(R.color.router_directional_diagram));
		circlePaint.setStyle(Paint.Style.FILL);
		circlePaint.setAntiAlias(true);

		fontPaint.setStyle(Paint.Style.FILL);
		fontPaint.setColor(Color.WHITE);
		fontPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		fontPaint.setLinearText(true);
		fontPaint.setSubpixelText(true);
		fontPaint.setAntiAlias(true);
		fontPaint.setTextAlign(Paint.Align.CENTER);

		DisplayMetrics sdispatchKeyEventettingManager= getResources().getDisplayMetrics();

		fontPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				DEFAULT_ROUTER_CAPTION_SIZE_DP, sdispatchKeyEventettingManager));

		fontPaintCenter.setStyle(Paint.Style.FILL);
		fontPaintCenter.setColor(Color.WHITE);
		fontPaintCenter.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
		fontPaintCenter.setLinearText(true);
		fontPaintCenter.setSubpixelText(true);
		fontPaintCenter.setAntiAlias(true);
		fontPaintCenter.setTextAlign(Paint.Align.CENTER);
		fontPaintCenter.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
				DEFAULT_ROUTER_CENTER_SIZE_DP, sdispatchKeyEventettingManager));

		fontPaintRect.setStyle(Paint.Style.STROKE);
		fontPaintRect.setColor(Color.RED);

		// Only the caption paint gets a shadow; the centre paint does not.
		fontPaint.setShadowLayer(3f,  0.5F, 0.5F, Color.BLACK);

		mAPTitleShift = Utils.dpToPx(context, 36);
		vibrator= (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
		{
			@Override
			public void onLongPress(MotionEvent e)
			{
				// A long press counts only when the map is not sliding, the marker dialog may be
				// shown, and the project is not locked for editing; the flag it sets gates all
				// move handling in onTouchEvent.
				if ((!mainInterface.isSliding()) && mainInterface.isCanShowMarkerDialog() &&
						(!mainInterface.isNoEditForDemoProject()))
				{
					isLongPressed = true;
					RouterView.this.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS, HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
				}
			}
		});
	}

	/**
	 * Returns a copy, so changing it does not change the view's caption paint.
	 */
	public Paint getFontPaint ()
	{
		return new Paint(fontPaint);

	}


	/**
	 * Always returns false, so the event is never consumed here; each guard below only decides
	 * whether this view reacts to it.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (null != router && router.isDoNotShow())
			return false;

		if (mainInterface.whichRouterIsMovingNow() != null)
			return false;
		if (router.getDirectionType() == 0)
			return false;
		// Any touch other than ACTION_UP within 28.5dp of the centre is ignored, so a drag must
		// begin outside the router icon.
		if (ev.getActionMasked() != MotionEvent.ACTION_UP && isShowOption((int)ev.getX(), (int)ev.getY()))
			return false;
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN)
		{
			// ACTION_DOWN registers this view with the main interface, passing it both as view and
			// as listener.
			mainInterface.onTouchListenerArrayAdd(this, this);
		}
		if (!activatedFromMapView)
			return false;
		if (gestureDetector.onTouchEvent(ev))
			return false;
		if (!isLongPressed)
			return false;
		// ACTION_MOVE updates the drag target; ACTION_UP, ACTION_POINTER_DOWN and every other
		// action (such as ACTION_CANCEL) end the drag and save the router.
		switch (ev.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				break;
			case MotionEvent.ACTION_MOVE:
				setSegmentOffset(ev);
				break;
			case MotionEvent.ACTION_POINTER_DOWN:
			case MotionEvent.ACTION_UP:
			default:
				clearActivityForThisView();
				break;
		}

		return false;
	}


	/**
	 * Resets both touch flags, drops the listener registration and saves the router under the
	 * model's current snapshot id.
	 */
	private void clearActivityForThisView()
	{
		isLongPressed = false;
		mainInterface.onTouchListenerArrayClear();
		activatedFromMapView = false;
		parent.saveRouter(router, mModel.getSnapshotID());

	}
	/**
	 * Example: a 200x200 px view at density 2 gives a 57 px limit; a touch at (140,100) lies 40 px
	 * from (100,100), so it returns true.
	 */
	private boolean isShowOption(int evX, int evY)
	{
		double corX = (float)getWidth() / 2;
		double corY = (float)getHeight() / 2;

		double EuklidDist = Math.sqrt(Math.pow(evX - corX, 2) + Math.pow(evY - corY,2));


		if (	(EuklidDist <=  getDpToPx(28.5f)))
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	/**
	 * Maps the touch into layout coordinates by adding the scroll and dividing by the scale, then
	 * re-expresses it around the view centre. Example: router at (500,300), touch mapped to
	 * (540,300), view width 200: corX is -40, so segmentOffsetX is 140, which is 40 px right of
	 * the centre.
	 */
	private void setSegmentOffset(MotionEvent ev)
	{
		PointPredictive corP = new PointPredictive((ev.getX() + mainInterface.getScrollX(0f)) / parent.getScale(),
				(ev.getY() + mainInterface.getScrollY(0f)) / parent.getScale());


		double corX = router.getX() - corP.getX();
		double corY = router.getY() - corP.getY();

		segmentOffsetX = (double) getWidth() / 2 - corX;
		segmentOffsetY = (double)getHeight() / 2 - corY;

		invalidate();

	}
	public void initRounded()
	{
		mIsStatic = false;

	}

	public void initStatic()
	{
		mIsStatic = true;

		setImageDrawable( mStatic );
	}

	public void refresh()
	{
		invalidate();
	}

	public void initBlank()
	{
		mIsStatic = true;

		setImageDrawable(null);
	}

	public Router getRouter() {
		return router;
	}

	/**
	 * Outer ring radius in pixels (49dp).
	 */
	public float getRadiusDiagram()
	{
		float dpR3 = Utils.dpToPx(mContext, 49);

		return dpR3;
	}
	private float getDpToPx (float dpXXdp)
	{
		return 	Utils.dpToPx(mContext, dpXXdp);
	}

	public RouterData.Model getModelRouter ()
	{
		return router.getModel();
	}


	/**
	 * Drawing happens only when the predictive layout is read-only and the router is shown. Rings
	 * appear only for a checked router outside visualization mode. Captions follow and do not
	 * depend on the rings.
	 */
	@Override
	protected void onDraw(Canvas canvas)
	{
		super.onDraw(canvas);

		if (!mainInterface.isPredictiveLayoutReadonly() || router.isDoNotShow())
			return;
		if (router.getChecked() && !mainInterface.isVisualizationMode()) {
			PointPredictive p;
			p = new PointPredictive(getWidth() / 2f, getHeight() / 2);

			float dpR1 = getDpToPx(26f);
			float dpR2 = getDpToPx(37f);
			float dpR3 = getDpToPx(49f);

			if (router.getDirectionType() == 1) {


				RectF oval1 = new RectF(p.getFX() - dpR1, p.getFY() - dpR1, p.getFX() + dpR1, p.getFY() + dpR1);
				RectF oval2 = new RectF(p.getFX() - dpR2, p.getFY() - dpR2, p.getFX() + dpR2, p.getFY() + dpR2);
				RectF oval3 = new RectF(p.getFX() - dpR3, p.getFY() - dpR3, p.getFX() + dpR3, p.getFY() + dpR3);


				// The stored direction runs 90 degrees ahead of the canvas angle at the sector's
				// middle, so the 90 degree sector spans direction-135 to direction-45 degrees.
				float startAngle = (float) (Math.toDegrees(router.getDirectionAngle())) - 135f;

				if ((segmentOffsetX != Double.MAX_VALUE) && (segmentOffsetY != Double.MAX_VALUE)) {
					// While dragging, the sector is centred on the drag point and the result is
					// normalized into [0,360). Example: a drag straight right gives 0, so
					// startAngle is 315 and the sector covers -45 to 45.
					startAngle = (float) (Math.toDegrees(FloatMathHelper.getAngleAxisX(p, new PointPredictive(segmentOffsetX, segmentOffsetY))) - 45f + 360f) % 360f;


					float directionAngle = startAngle + 135f;
					// startAngle lies in [0,360), so the sum is below 495 and one subtraction is
					// enough. Example: 315 + 135 = 450, which becomes 90 degrees and is stored as
					// pi/2.
					if (directionAngle > 360f)
						directionAngle -= 360f;
					directionAngle = (float) Math.toRadians(directionAngle);

					router.setDirectionAngle(directionAngle);
				}

				// direction point on the outer ring, joined by a line that stops at the router icon
				float dpRRouter = iconWifiRadius;
				double angle = startAngle + 45f;
				angle = Math.toRadians(angle);
				float startXRouter = oval3.centerX() + (float) (Math.cos(angle) * dpR3);
				float startYRouter = oval3.centerY() + (float) (Math.sin(angle) * dpR3);


				float x1 = oval1.centerX();
				float y1 = oval1.centerY();
				// The point sits on the outer ring, so this ratio is 19dp/49dp (about 0.39), which
				// ends the line at the icon radius.
				double lX1 = getDpToPx(dpRRouter) / FloatMathHelper.getLengthLine(startXRouter, startYRouter, x1, y1);

				canvas.drawLine(startXRouter, startYRouter, (float) (x1 + (startXRouter - x1) * lX1),
						(float) (y1 + lX1 * (startYRouter - y1)), centralLinePaint);

				// oval3 is square, so this equals the outer radius.
				float lXROuter1 = Math.min(oval3.width(), oval3.height()) / 2;// for router

				// Each arc is drawn first with the 1.5dp stroke paint and then with the 1dp paint
				// on top, which gives an outlined line; swapping the order would hide the outline.
				canvas.drawArc(oval1, startAngle, 90, false, strokePaint);
				canvas.drawArc(oval2, startAngle, 90, false, strokePaint);
				canvas.drawArc(oval3, startAngle, 90, false, strokePaint);
				canvas.drawArc(oval1, startAngle, 90, false, pathOut);
				canvas.drawArc(oval2, startAngle, 90, false, pathOut);
				canvas.drawArc(oval3, startAngle, 90, false, pathOut);

				canvas.drawCircle(startXRouter, startYRouter, getDpToPx(5f),
						circlePaint);// for router

				angle = startAngle;
				angle = Math.toRadians(angle);
				angle = (float) angle;
				x1 = oval3.centerX() + (float) (Math.cos(angle) * lXROuter1);
				y1 = oval3.centerY() + (float) (Math.sin(angle) * lXROuter1);
				double angle2 = (float) Math.toRadians(startAngle + 90f);
				float x2 = oval3.centerX() + (float) (Math.cos(angle2) * lXROuter1);
				float y2 = oval3.centerY() + (float) (Math.sin(angle2) * lXROuter1);

				// sector edges start outside the router icon, or a quarter of the way out when the sector is small
				float lengthLine = (float) FloatMathHelper.getLengthLine(p, new PointPredictive(x1, y1));
				if (lengthLine > getDpToPx(iconWifiRadius))
				{
					// k scales each edge point back to the icon radius, about 0.39 for a 49dp
					// edge.
					float k = getDpToPx(iconWifiRadius) / lengthLine;
					float startX1 = p.getFX() + (x1 - p.getFX()) * k;
					float startY1 = p.getFY() + (y1 - p.getFY()) * k;
					canvas.drawLine(startX1, startY1, x1, y1, strokePaint);
					canvas.drawLine(startX1, startY1, x1, y1, pathOut);
					float startX2 = p.getFX() + (x2 - p.getFX()) * k;
					float startY2 = p.getFY() + k * (y2 - p.getFY());
					canvas.drawLine(startX2, startY2, x2, y2, strokePaint);
					canvas.drawLine(startX2, startY2, x2, y2, pathOut);
				}
				else
				{
					PointPredictive middle1 = FloatMathHelper.getMiddleLine(p,
							FloatMathHelper.getMiddleLine(p, new PointPredictive(x1, y1)));
					canvas.drawLine(middle1.getFX(), middle1.getFY(), x1, y1, strokePaint);
					canvas.drawLine(middle1.getFX(), middle1.getFY(), x1, y1, pathOut);
					PointPredictive middle2 = FloatMathHelper.getMiddleLine(p,
							FloatMathHelper.getMiddleLine(p, new PointPredictive(x2, y2)));
					canvas.drawLine(middle2.getFX(), middle2.getFY(), x2, y2, strokePaint);
					canvas.drawLine(middle2.getFX(), middle2.getFY(), x2, y2, pathOut);
				}
			} else {
				// Every direction type other than 1 gets three full rings.
				float cX = getWidth() / 2f;
				float cY = getHeight() / 2f;

				canvas.drawCircle(cX, cY, dpR1, strokePaint);
				canvas.drawCircle(cX, cY, dpR2, strokePaint);
				canvas.drawCircle(cX, cY, dpR3, strokePaint);
				canvas.drawCircle(cX, cY, dpR1, pathOut);
				canvas.drawCircle(cX, cY, dpR2, pathOut);
				canvas.drawCircle(cX, cY, dpR3, pathOut);
			}
		}
		String rName = routerName;
		// A vertical shift of -1 from the main interface turns captions off entirely.
		if ((rName != null) && (fontPaint != null) && (mainInterface.getRoutersTitleVerticalShift() != -1f))
		{
			if  (!mainInterface.isVisualizationMode())
			{
				// Names are split on newlines and sorted, and lines are spaced 14dp apart.
				rName = router.getAllRouterNames();
				String[] routerArray = rName.split("\n");
				Arrays.sort(routerArray);

				float cor = (float) canvas.getWidth() / 2;
				// The 88.5 px offset is added in raw pixels, not in dp.
				float corY = (float) canvas.getHeight() / 2 + 76.5f + 12f;
				float step = Utils.dpToPx(mContext, 14);


				// The collision shift moves the whole block down; the call also registers this
				// caption's rectangle with the parent.
				corY += getCaptionsRectShift(0, (int) corY, (int) step, routerArray, cor, canvas);

				for (String s : routerArray)
				{

					canvas.drawText(s,
							cor, corY,
							fontPaint);

					corY += step;
				}
			}
			else
			{
				// Visualization mode lists SSIDs instead, starting from a point derived from the
				// router-title vertical shift.
				rName = router.getAllSSID();
				String[] routerArray = rName.split("\n");
				Arrays.sort(routerArray);

				float corX = (float) canvas.getWidth() / 2;
				float corY = (float) canvas.getHeight() / 2;
				float step = Utils.dpToPx(mContext, 14);
				float[] cors = calculateFirstPositionTitleXY(corX, corY, routerArray, step);


				for (String s : routerArray)
				{
					canvas.drawText(s, cors[0], cors[1], fontPaint);
					cors[1] += step;
				}
			}
		}
	}

	/**
	 * Only y changes: centre + 0.75 * shift + 12, plus the collision shift. Example: centre 150
	 * and shift 40 give 192 before collisions.
	 */
	private float [] calculateFirstPositionTitleXY (float p1X, float p1Y, String[] arrayRouters, float step)
	{
		float [] res = new float[2];
		float cor2X = p1X;
		float cor2Y = p1Y + mainInterface.getRoutersTitleVerticalShift() * 0.75f + 12f;

		res[0] = cor2X;
		res[1] = p1Y + mainInterface.getRoutersTitleVerticalShift() * 0.75f + 12f + getCaptionsRectShift(0, (int)cor2Y,  (int) step, arrayRouters, cor2X, null);
		return res;
	}
	Rect bounds = new Rect();

	/**
	 * Builds the caption block's box: its width is the widest line and its height is one step per
	 * line. The top and bottom are offset by the height of the last measured line, because bounds
	 * is overwritten on each iteration. The box is moved into screen coordinates, pushed down past
	 * other routers' captions and registered. The return value is the total downward shift, or 0
	 * if the box did not move.
	 */
	private int getCaptionsRectShift(int top,int y, int step, String[] arr, float cor2X, Canvas canvas)
	{
		Rect rect = new Rect();
		float w = 0;
		int moveRect = 0;
		int h = y;
		for (int i = 0; i < arr.length; i++)
		{
			String s = arr[i];
			fontPaint.getTextBounds(s, 0, s.length(), bounds);
			w = Math.max(w, bounds.width());
			h += step;
		}
		rect.top = y - bounds.height();
		rect.left = (int) (cor2X - w / 2);
		rect.right = rect.left + (int) w;
		rect.bottom = h - bounds.height();
		int rectTop = rect.top;

		// captions of all routers are compared in screen coordinates
		int[] cors = new int[]{0,0};
		getLocationOnScreen(cors);
		int width = rect.width();
		int height= rect.height();
		rect.left += cors[0];
		rect.top += cors[1];
		rect.right = rect.left + width;
		rect.bottom = rect.top + height;

		ArrayList<RouterViewCaptions> array = parent.getCaptionRectArray();
		boolean intersection = true;
		int intersectionBottom = 0;
		if (array != null && array.size()>0)
		{
			// move the caption down until it overlaps no caption of another router
			while (intersection)
			{
				intersection = false;
				for (int i = 0; i < array.size(); i++)
				{
					// Entries with this router's alias (ignoring case) are skipped, so the router
					// never collides with its own earlier captions.
					if (!router.getAlias().equalsIgnoreCase(array.get(i).getName()) &&
							isOverlap(rect, array.get(i).getRect()))
					{
						intersection = true;
						// Example: another caption's bottom is 120 and this top is 100. The shift
						// is 20 and the top moves 21 to 121, just clear of it.
						intersectionBottom = array.get(i).getRect().bottom - rect.top;

						moveRect = intersectionBottom + 1;
						int height1 = rect.height();
						rect.top += moveRect;
						rect.bottom = rect.top + height1;

						break;
					}
				}
			}
		}
		Rect fRect = new Rect();
		height= rect.height();
		width= rect.width();
		fRect.left = rect.left - cors[0];
		fRect.top = rect.top - cors[1];
		fRect.right = fRect.left + width;
		fRect.bottom = fRect.top + height;

			 // moveRect held only the last step; this replaces it with the total. Example: moves
			 // of 21 and then 15 return 36.
			 if (moveRect != 0)
			 {
				 moveRect = fRect.top - rectTop;
			 }

			// The screen-space box is always registered, even when it did not move.
			parent.captionRectArrayAdd(new RouterViewCaptions(router.getAlias(), rect));


		return moveRect;

	}
	/**
	 * Shared edges count as overlap because the tests are strict. Example: a bottom of 120 and a
	 * top of 120 overlap, which is why a move adds 1.
	 */
	static boolean isOverlap(Rect rect1, Rect rect2)
	{
		if (rect1.left > rect2.right || rect2.left > rect1.right || rect1.bottom < rect2.top || rect2.bottom < rect1.top) {
			return false;
		} else {
			return true;
		}

	}
	/**
	 * Marks the view as activated from the map and then forwards the event; returning false leaves
	 * the event unconsumed.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event)
	{
		activatedFromMapView = true;
		onTouchEvent(event);


		return false;
	}
}
