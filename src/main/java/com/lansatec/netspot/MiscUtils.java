/*
 * Static helpers for file names, zip extraction, bitmap sampling and scaling, screen and keyboard
 * queries, unit conversion, chart color cycling and reading a SQLite sequence, alongside a lazily
 * created singleton that holds a filter, listener, predicate and validator. Most helpers reach the
 * app through NetSpotHelper.getContext() or AppState.INSTANCE.getActivity(), so those must already
 * be set up. loadSampledRegion relies on calculateInSampleSize to choose a power-of-two sample,
 * and closeQuietly releases streams in the finally blocks of both the zip and bitmap readers. The
 * static colors and colorIndex fields are state shared by every caller of nextColor.
 */
package com.lansatec.netspot;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.lansatec.netspot.wifi.channelgraph.ChannelSelectedAccessPoints;
import com.lansatec.netspot.util.ImportProjectTask;
import com.lansatec.netspot.wifi.model.WiFiUtils;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

public class MiscUtils
{
    private Validator validator;
    private Predicate2 predicate;
    private StateListener listener;
    private Filter filter;
    public static final Bitmap.Config DEFAULT_CONFIG;
    private List items;
    /**
     * Chart palette, null until the first nextColor call loads it from resources.
     */
    private static int[] colors;
    /**
     * Position of the color returned last; -1 before the first call, so the first call returns
     * index 0.
     */
    private static int colorIndex;
    /**
     * Set together with the filter in setFilter, false until then.
     */
    private boolean enabled;

    /**
     * Private, so the only instance is the one InstanceHolder builds; it starts disabled with an
     * empty items list.
     */
    private MiscUtils() {
        this.enabled = false;
        this.items = new ArrayList();
    }

    /**
     * Copies the name one character at a time and keeps only those not in forbiddenChars, so
     * "a/b:c" becomes "abc"; a null name throws NullPointerException.
     */
    public static String sanitizeFileName(final String name, final boolean upper) {
        final String forbiddenChars = "|\\/?*<\":>\n\r";
        String response = "";
        int i = 0;
        while (i < name.length()) {
            final String character = String.valueOf(name.charAt(i));
            // Forbidden characters are dropped
            if (forbiddenChars.indexOf(character) <= -1) {
                response += character;
            }
            ++i;
        }
        return response;
    }

    /**
     * Steps run in order: the locale decimal separator becomes '.', all whitespace is removed,
     * each apostrophe gains a trailing space, then "' ' " collapses to "''". So with a comma
     * locale "1,5 m" gives "1.5m", "it's" gives "it' s", and a doubled "''" ends up unchanged.
     */
    public static String normalizeSeparators(final String str) {
        return str.replace(DecimalFormatSymbols.getInstance().getDecimalSeparator(), '.').replaceAll(" ", "").replaceAll("\\s+", "").replace("'", "' ").replace("' ' ", "''");
    }

    /**
     * Always returns null. The archive is opened once as a ZipFile only to count entries, then
     * streamed. An IOException on one entry stops extraction and leaves earlier files in place.
     * Progress is minimumProgress plus counter/size times maximumProgress: min 10, max 80 and 5
     * entries give 10 + (int)(2/5*80) = 42 after the second entry, and min+max after the last.
     */
    public static Void unzipFile(final File unzipLocation, final File zipFile, final ImportProjectTask.ImportProgressionListener importCallback, final int minimumProgress, final int maximumProgress) {
        final byte[] buffer = new byte[1024];
        ZipInputStream zipInputStream = null;
        try {
            // mkdir creates only the last directory level, so the parent of unzipLocation must
            // already exist.
            if (!unzipLocation.exists()) {
                unzipLocation.mkdir();
            }
            final ZipFile zipFiles = new ZipFile(zipFile);
            // Stored as a float so counter / size is a fractional division instead of integer
            // division.
            float size = zipFiles.size();
            zipFiles.close();
            zipInputStream = new ZipInputStream(new FileInputStream(zipFile));
            ZipEntry ze = null;
            int counter = 0;
            while ((ze = zipInputStream.getNextEntry()) != null) {
                // Counts every entry, including skipped and directory entries, but the callback
                // fires only after a file has been written.
                ++counter;
                final String fileName = ze.getName();
                final File newFile = new File(unzipLocation, fileName);
                try {
                    // Skip entries that would be written outside the target folder
                    if (!newFile.getCanonicalPath().startsWith(unzipLocation.getCanonicalPath() + File.separator)) {
                        continue;
                    }
                    // An existing file is not recreated; FileOutputStream truncates and overwrites
                    // it. Directory entries only build the tree. Files get their parent
                    // directories first, since entries may arrive before their directories.
                    if (!newFile.exists() || ze.isDirectory()) {
                        if (ze.isDirectory()) {
                            newFile.mkdirs();
                            continue;
                        }
                        else {
                            newFile.getParentFile().mkdirs();
                            newFile.createNewFile();
                        }
                    }
                    final FileOutputStream fileOutputStream = new FileOutputStream(newFile);
                    try {
                        int n;
                        // read returns -1 at the end of the current entry, so each copy stops
                        // there and getNextEntry moves on.
                        while ((n = zipInputStream.read(buffer)) > 0) {
                            fileOutputStream.write(buffer, 0, n);
                        }
                    }
                    finally {
                        fileOutputStream.close();
                    }
                    if (importCallback != null) {
                        importCallback.onProgress(minimumProgress + (int)(counter / size * maximumProgress));
                    }
                }
                catch (IOException ex) {
                    ex.printStackTrace();
                    return null;
                }
            }
            zipInputStream.closeEntry();
            zipInputStream.close();
        }
        catch (IOException ex2) {
            ex2.printStackTrace();
        }
        finally {
            // Runs on the early return and exception paths too; closing a stream that is already
            // closed has no effect under the Closeable contract.
            closeQuietly(zipInputStream);
        }
        return null;
    }

    /**
     * Doubles the sample until both scaled sides fit the request, so only powers of two come out.
     * Example: 4000x3000 into 1000x1000 tries 1, 2, then 4, where 1000 and 750 fit.
     */
    private static int calculateInSampleSize(final int fullWidth, final int fullHeight, final int reqWidth, final int reqHeight) {
        int inSampleSize = 1;
        if (fullHeight > reqHeight || fullWidth > reqWidth) {
            while (fullHeight / inSampleSize > reqHeight || fullWidth / inSampleSize > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    /**
     * Treats the keyboard as open when more than 15% of the root view lies below the visible
     * frame: root height 2000 with frame bottom 1200 gives 800 > 300, so true.
     */
    public static boolean isKeyboardShown(final View rootView) {
        if (rootView == null) {
            return false;
        }
        final Rect softKeyboardRect = new Rect();
        rootView.getWindowVisibleDisplayFrame(softKeyboardRect);
        final int height = rootView.getRootView().getHeight();
        final int heightDiff = height - softKeyboardRect.bottom;
        return heightDiff > height * 0.15;
    }

    /**
     * A null argument is a no-op and any IOException from close is discarded.
     */
    public static void closeQuietly(final Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        }
        catch (IOException ex) {}
    }

    /**
     * Decodes only rect from the image at uri, optionally downsampled toward width x height.
     * Failures become a RuntimeException naming the uri. OutOfMemoryError is an Error, so only the
     * inner loop handles it.
     */
    public static Bitmap loadSampledRegion(final Context context, final Uri uri, final Rect rect, final int width, final int height, final boolean inSample) {
        InputStream inputStream = null;
        BitmapRegionDecoder decoder = null;
        BitmapFactory.Options o = null;
        Bitmap result = null;
        try {
            o = new BitmapFactory.Options();
            o.inSampleSize = (inSample ? calculateInSampleSize(rect.width(), rect.height(), width, height) : 1);
            inputStream = context.getContentResolver().openInputStream(uri);
            decoder = BitmapRegionDecoder.newInstance(inputStream, false);
            // On running out of memory, retry with a coarser sample size
            while (true) {
                try {
                    result = decoder.decodeRegion(rect, o);
                    break;
                }
                catch (OutOfMemoryError e2) {
                    // From a start of 1 the retries use 2, 4, ... 512; the next doubling to 1024
                    // passes the limit and the method returns null.
                    o.inSampleSize *= 2;
                    if (o.inSampleSize > 512) {
                        result = null;
                        break;
                    }
                }
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Failed to load sampled bitmap: " + uri + ". " + e.getMessage(), e);
        }
        finally {
            closeQuietly(inputStream);
            if (decoder != null) {
                // The decoder holds native memory, so it is recycled whether decoding worked or
                // not.
                decoder.recycle();
            }
        }
        return result;
    }

    public static float dpToPx(final float dp) {
        // Unit 1 is TypedValue.COMPLEX_UNIT_DIP, so the result is dp times the display density:
        // 10dp at density 2.75 gives 27.5px.
        return TypedValue.applyDimension(1, dp, NetSpotHelper.getContext().getResources().getDisplayMetrics());
    }

    /**
     * A BitmapDrawable returns the bitmap it holds. Anything else is drawn at its intrinsic size
     * divided by scale, clamped to at least 1px: 48x48 with scale 2 gives 24x24, and a drawable
     * reporting -1 (no intrinsic size) gives 1x1.
     */
    public static Bitmap drawableToBitmap(final Drawable drawable, final float scale) {
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable)drawable).getBitmap() != null) {
            return ((BitmapDrawable)drawable).getBitmap();
        }
        float pictureWidth = drawable.getIntrinsicWidth() / scale;
        float pictureHeight = drawable.getIntrinsicHeight() / scale;
        if (pictureWidth < 1.0f) {
            pictureWidth = 1.0f;
        }
        if (pictureHeight < 1.0f) {
            pictureHeight = 1.0f;
        }
        final Bitmap bitmap = Bitmap.createBitmap((int)pictureWidth, (int)pictureHeight, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Returns the color stored for the BSSID equal to name, searching the checked list before the
     * removed list so the first match wins. Returns 0 when the set is null or nothing matches.
     */
    public static int getIntByName(final ChannelSelectedAccessPoints attributeSet, final String name) {
        if (attributeSet != null) {
            for (final Object o : attributeSet.getCheckedBSSID()) {
                final ChannelSelectedAccessPoints.SelectedAccessPoints attribute = (ChannelSelectedAccessPoints.SelectedAccessPoints) o;
                if (attribute.getBSSID().equals(name)) {
                    return attribute.getColor();
                }
            }
            for (final Object o : attributeSet.getRemovedBSSID()) {
                final ChannelSelectedAccessPoints.SelectedAccessPoints attribute = (ChannelSelectedAccessPoints.SelectedAccessPoints) o;
                if (attribute.getBSSID().equals(name)) {
                    return attribute.getColor();
                }
            }
        }
        return 0;
    }

    public static Bitmap fitBitmap(final Bitmap bit, final int width, final int height, final boolean fillTransparent) {
        if (bit == null || bit.getWidth() == 0 || bit.getHeight() == 0) {
            return null;
        }
        // Takes the larger ratio so the bitmap covers the whole target and the overflow is
        // cropped.
        final float scaleFactor = Math.max(width / (float)bit.getWidth(), height / (float)bit.getHeight());
        try {
            final Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            final Canvas c = new Canvas(result);
            c.scale(scaleFactor, scaleFactor);
            if (!fillTransparent) {
                // -1 is opaque white, painted as background unless transparency is requested.
                c.drawColor(-1);
            }
            // Offsets are in the scaled canvas space and center the bitmap: 200x100 into 100x100
            // has scale 1 and draws at x=-50, y=0, cropping 50px from each side.
            c.drawBitmap(bit, c.getWidth() / scaleFactor / 2.0f - bit.getWidth() / 2.0f, c.getHeight() / scaleFactor / 2.0f - bit.getHeight() / 2.0f, null);
            return result;
        }
        catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
    }

    public static int nextColor() {
        if (MiscUtils.colors == null) {
            final TypedArray jsonArray = NetSpotHelper.getContext().getResources().obtainTypedArray(R.array.chart_colors);
            MiscUtils.colors = new int[jsonArray.length()];
            for (int i = 0; i < jsonArray.length(); ++i) {
                MiscUtils.colors[i] = jsonArray.getColor(i, 0);
            }
            jsonArray.recycle();
        }
        // Start over from the first color after the last one
        if (MiscUtils.colorIndex + 1 >= MiscUtils.colors.length) {
            MiscUtils.colorIndex = -1;
        }
        // With three colors the calls return indices 0, 1, 2, 0, ... since index 2 resets to -1
        // before the increment.
        return MiscUtils.colors[++MiscUtils.colorIndex];
    }

    public static int getThemeColor(final int id) {
        int result = 0;
        final TypedValue typedValue = new TypedValue();
        final AppState app = AppState.INSTANCE;
        // Resolves the attribute through the current activity's theme, so a non-null activity is
        // required.
        app.getActivity().getTheme().resolveAttribute(id, typedValue, true);
        final int[] attribute = { id };
        final TypedArray arr = app.getActivity().obtainStyledAttributes(typedValue.data, attribute);
        // The resolved data is passed as the style resource; -1 (white) is the fallback when the
        // color cannot be read.
        result = arr.getColor(0, -1);
        arr.recycle();
        return result;
    }

    public static MiscUtils getInstance() {
        // The JVM initializes InstanceHolder once, on first access, so creation is lazy and
        // thread-safe without locking.
        return InstanceHolder.instance;
    }

    /**
     * Counts tiles along the shorter side and returns the smallest i with 2^i >= that count, which
     * is ceil(log2 n) for n >= 2. Example: 4096x2048 with tile 256 gives n = 8 and returns 3; n =
     * 5 also returns 3; n of 0 or 1 returns 0; tileSize 0 throws ArithmeticException.
     */
    public static int calculateLevels(final int width, final int height, final int tileSize) {
        final int normalizedTile = Math.min(width / tileSize, height / tileSize);
        for (int i = normalizedTile; i >= 0; --i) {
            if (Math.pow(2.0, i) < normalizedTile) {
                return i + 1;
            }
        }
        return 0;
    }

    public static long getNextSequence(final SQLiteDatabase db, final String tableName) {
        final String[] columns = { "seq" };
        // sqlite_sequence is SQLite's own table of the last AUTOINCREMENT value for each table.
        final Cursor c = db.query("sqlite_sequence", columns, "name=?", new String[] { tableName }, null, null, null);
        long lastRowID = 0L;
        if (c.moveToFirst()) {
            lastRowID = c.getLong(c.getColumnIndexOrThrow(columns[0]));
        }
        c.close();
        // A table with no sequence row gives 1. The id is only predicted, not reserved.
        return lastRowID + 1L;
    }

    public static Point getRealScreenSize() {
        final Point size = new Point();
        final AppState app = AppState.INSTANCE;
        final MainActivity activity = app.getActivity();
        // Returns 0x0 when there is no usable activity.
        if (activity == null || activity.isFinishing()) {
            return size;
        }
        if (activity.isInMultiWindowMode()) {
            // In multi-window mode the sizes are configuration dp values, not pixels.
            size.x = activity.getResources().getConfiguration().screenWidthDp;
            size.y = activity.getResources().getConfiguration().screenHeightDp;
        }
        else {
            final WindowManager windowManager = (WindowManager)NetSpotHelper.getContext().getSystemService("window");
            final Display d = windowManager.getDefaultDisplay();
            if (d != null) {
                // getRealSize includes system bars; 100x100 is used when there is no display.
                d.getRealSize(size);
            }
            else {
                size.x = 100;
                size.y = 100;
            }
        }
        return size;
    }

    public static Point getScreenSize() {
        final Point size = new Point();
        final AppState app = AppState.INSTANCE;
        final MainActivity activity = app.getActivity();
        // Unlike getRealScreenSize, this needs a non-null activity.
        if (activity.isInMultiWindowMode()) {
            size.x = activity.getResources().getConfiguration().screenWidthDp;
            size.y = activity.getResources().getConfiguration().screenHeightDp;
        }
        else {
            final WindowManager windowManager = (WindowManager)NetSpotHelper.getContext().getSystemService("window");
            final Display d = windowManager.getDefaultDisplay();
            if (d != null) {
                // getSize reports the area available to the app, excluding system decorations.
                d.getSize(size);
            }
            else {
                size.x = 100;
                size.y = 100;
            }
        }
        return size;
    }

    /**
     * Values match Configuration.ORIENTATION_PORTRAIT (1) and ORIENTATION_LANDSCAPE (2); a square
     * or 0x0 size counts as portrait.
     */
    public static int getOrientation() {
        final Point size = getRealScreenSize();
        if (size.x == size.y) {
            return 1;
        }
        if (size.x < size.y) {
            return 1;
        }
        return 2;
    }

    public static Bitmap scaleBitmap(final Bitmap bitmapm, final int newWidth, final int newHeight) {
        final int width = bitmapm.getWidth();
        final int height = bitmapm.getHeight();
        final Matrix matrix = new Matrix();
        // Each axis is scaled separately, so the aspect ratio is not kept; the false passed below
        // turns off bilinear filtering.
        matrix.postScale(newWidth / (float)width, newHeight / (float)height);
        return Bitmap.createBitmap(bitmapm, 0, 0, width, height, matrix, false);
    }

    public static void hideKeyboard() {
        final Activity activity = AppState.INSTANCE.getActivity();
        if (activity == null) {
            return;
        }
        // Focus and input method calls run on the UI thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final Context context = NetSpotHelper.getContext();
                View view = activity.getCurrentFocus();
                if (view == null) {
                    // With no focused view, a fresh unattached View stands in so the call still
                    // has a view whose token it can pass.
                    view = new View(context);
                }
                final InputMethodManager inputMethodManager = (InputMethodManager)context.getSystemService("input_method");
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        });
    }

    public static String maskSsid(final String ssid) {
        // A hidden SSID shows as a fixed label; any other value is returned unchanged.
        return WiFiUtils.isHiddenSsid(ssid) ? "[Hidden SSID]" : ssid;
    }

    public static boolean isOverlapping(final int channelA, final int channelB, final int widthA, final int widthB) {
        // Each channel covers center ± width, and ranges that only touch do not overlap: channel 1
        // and 5, both width 2, span -1..3 and 3..7 and give false.
        return channelA - widthA < channelB + widthB && channelB - widthB < channelA + widthA;
    }

    /**
     * Drops the last character of each string, then compares ignoring case: "AA:BB:C1" and
     * "aa:bb:c2" match. Both need at least one character, or substring throws.
     */
    public static boolean equalsIgnoreLastChar(final String compA, final String compB) {
        final String trimmedCompA = compA.substring(0, compA.length() - 1);
        final String trimmedCompB = compB.substring(0, compB.length() - 1);
        return trimmedCompA.equalsIgnoreCase(trimmedCompB);
    }

    public static float pxToDp(final float px) {
        final Resources resources = NetSpotHelper.getContext().getResources();
        // Uses the system display density and truncates toward zero: 100px at density 3 gives
        // 33.0.
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * The filter and its enabled flag are always replaced together.
     */
    public void setFilter(final Filter filter, final boolean enabled) {
        this.filter = filter;
        this.enabled = enabled;
    }

    public void setListener(final StateListener listener) {
        this.listener = listener;
    }

    public void setPredicate(final Predicate2 predicate) {
        this.predicate = predicate;
    }

    public void setValidator(final Validator callback) {
        this.validator = callback;
    }

    /**
     * Package-private getters let other classes in this package read the callbacks that the public
     * setters store.
     */
    Filter getFilter() {
        return this.filter;
    }

    StateListener getListener() {
        return this.listener;
    }

    Predicate2 getPredicate() {
        return this.predicate;
    }

    Validator getValidator() {
        return this.validator;
    }

    static {
        DEFAULT_CONFIG = Bitmap.Config.ARGB_8888;
        MiscUtils.colors = null;
        MiscUtils.colorIndex = -1;
    }

    // ---- host: members the screens call ----

    /** Pixels to scaled pixels (text sizes) with the current font scale. */
    public static float pxToSp(final float px) {
        // scaledDensity is density times the user's font scale, so 30px at scaledDensity 3 gives
        // 10sp; unlike pxToDp, nothing is truncated.
        return px / NetSpotHelper.getContext().getResources().getDisplayMetrics().scaledDensity;
    }

    public interface Predicate2
    {
        boolean test(String p0, String p1, String p2);
    }

    public interface Filter
    {
        boolean accept(String p0);
    }

    public interface Validator
    {
        boolean accept(String p0, String p1, String p2, boolean p3);
    }

    public interface StateListener
    {
        void onStateChanged(boolean p0);
    }

    /**
     * Kept separate so the singleton is built on the first getInstance call, not when MiscUtils
     * itself loads.
     */
    private abstract static class InstanceHolder
    {
        private static final MiscUtils instance;

        static {
            instance = new MiscUtils();
        }
    }
}
