/*
 * Imports an image picked by URI as a tiled map on a background thread. prepareMap reads the EXIF
 * orientation and the pixel bounds, and rejects images under 256 px on either side. It then builds
 * the folder tree and leaves a notready.stp marker. It loads a size-limited copy, rotates it and
 * saves it to the Maps folder. buildTiles then flattens that file onto white, writes thumbnail.jpg
 * and down_sample.jpg, and cuts it into 256-px JPEG tiles under level/row/column folders. Outcomes
 * are kept in fields and handed to the weakly held listener in onPostExecute; failures record a
 * code through setError and return null. markCancelled sets a volatile flag that the work polls at
 * many checkpoints.
 */
package app.database;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import androidx.fragment.app.Fragment;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.core.map.gson.MapGson;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import app.map.ui.MapListFragment;
import np.NPFog;
import storage.AppPaths;

/**
 * Fields written during doInBackground are read in onPostExecute; AsyncTask hands results between
 * the two threads, so no extra locking is used here.
 */
public class MapBuilderTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Holds the finished map folder once runPrepare assigns prepareMap's result, or null after a
     * failure or a cancellation before tiling ends.
     */
    private File outputFile = null;
    /**
     * Last code passed to setError; stays null on success and on a plain cancellation, so the
     * listener sees null plus a null folder in that case.
     */
    private String errorMessage = null;
    private Uri sourceUri;
    private Context context;
    /**
     * Weak so a finished or destroyed listener (often a Fragment) is not kept alive by the task;
     * every use calls get() and tolerates null.
     */
    private final WeakReference<MapListener> listenerRef;
    /**
     * Set by buildTiles to the full pixel width and height of the file it tiles, before any tile
     * is written.
     */
    private MapGson.MapSize mapSize = null;
    /**
     * Total size of the map folder, filled only when prepareMap reaches its normal return.
     */
    private long fileSize = 0;
    private String mapName;
    /**
     * In legacy storage mode this is overwritten with the last segment of the map folder path.
     */
    private String folderName;

    // Размер плитки в пикселях
    private static final int THRESHOLD = 256;

    /**
     * Captured once at construction so the whole run uses a single folder layout, legacy or not.
     */
    private boolean legacyStorage;

    /**
     * Passed back unchanged with every onProgress call so the listener can tell which import is
     * reporting.
     */
    private int index;

    /**
     * Volatile because markCancelled runs on another thread while the background work polls this
     * flag.
     */
    private volatile boolean cancelled = false;

    /**
     * Forwarded to buildTiles; the value 2 makes it create a thumbnail.skip marker in the map
     * folder.
     */
    private int mode = 0;

    /**
     * Stays empty unless buildTiles gets a thumbnail bitmap and starts writing thumbnail.jpg.
     */
    private String thumbnailPath = "";

    /**
     * True from the start of prepareMap until just before the tile loop, and sent with each
     * progress callback.
     */
    private boolean preparing = false;

    private float minProgress = 10;
    private float maxProgress = 1000;

    /**
     * setSaving, onTilesTotal and onTimeEstimate are called directly from the background thread;
     * onProgress and onMapReady arrive on the UI thread through AsyncTask.
     */
    public interface MapListener {
        void onMapReady(File mapFolder, String error, MapGson.MapSize mapSize, String tn, long fileSize);
        void onProgress(int progress, boolean preparing, String tiles, int index);
        void onTimeEstimate(float seconds);
        void setSaving(boolean status);
        void onTilesTotal(int total);
    }
    /**
     * Reset at the start of prepareMap; logStep increments stepCount at each named checkpoint.
     */
    private long startTime = 0;
    private int stepCount = 0;


    /**
     * The tag argument is ignored; only the cancelled flag decides.
     */
    private boolean isStopped(String tag) {
        return cancelled;
    }

    /**
     * Defaults to AppPaths.BASE_DIR; in legacy mode prepareMap replaces it with the storage root's
     * parent path plus a separator, so appending a name yields a child path.
     */
    private String basePath = AppPaths.BASE_DIR;
    /**
     * Fixed base name of the white-background copy written by buildTiles and deleted by prepareMap
     * after tiling.
     */
    private String tempName = "84252cc6-d7a7-11ec-9d64";

    /**
     * Stores the inputs and reads the legacy-storage flag from the current activity at once, so an
     * activity must be available when the task is created.
     */
    public MapBuilderTask(Uri uri, Context context, MapListener listener, String mapId, String subFolder, int index, int mode) {
        this.sourceUri = uri;
        this.context = context;
        this.listenerRef = new WeakReference<>(listener);
        this.mapName = mapId;
        this.folderName = subFolder;
        this.legacyStorage = AppState.INSTANCE.getActivity().useLegacyStorage();
        this.index = index;
        this.mode = mode;
    }

    /**
     * Shared cleanup for buildTiles' exit paths: closes the file stream quietly and recycles the
     * region decoder only if it was created.
     */
    private void releaseStreams(FileInputStream stream, BitmapRegionDecoder decoder) {
        MiscUtils.closeQuietly(stream);
        if (decoder != null) decoder.recycle();
    }

    /**
     * Overwrites any earlier message, so the last failure recorded before returning is the one
     * reported.
     */
    private void setError(String message) {
        this.errorMessage = message;
    }

    /**
     * Returns the map folder on success; on any failure it records an error code and returns null.
     * On cancellation it returns null without a code. Steps run in a fixed order: validate input,
     * create folders and the marker, save the prepared source, tile it, then clean up.
     */
    private File prepareMap(Uri uri, Context context, String name) {
        InputStream is;

        String dstPath;
        File outputFile, mapPath;

        AppState app = AppState.INSTANCE;
        try {
            app.getActivity().setImportState(null, true);

            final MapListener listener = listenerRef.get();

            // Marks the preparation phase; buildTiles clears this just before tiling starts.
            preparing = true;

            stepCount = 0;
            startTime = System.nanoTime();

            logStep("самое начало");

            // Null checks give separate codes (STEP6, STEP7) so a report shows which input was
            // missing.
            if (uri == null) {
                setError("#MAP-PREPARE-STEP6");
                return null;
            }

            if (context == null) {
                setError("#MAP-PREPARE-STEP7");
                return null;
            }

            // First stream is used only for EXIF; a failure to open it becomes STEP8 with the
            // exception text appended.
            try {
                is = context.getContentResolver().openInputStream(uri);
            } catch (Exception e) {
                e.printStackTrace();
                setError("#MAP-PREPARE-STEP8: " + e);
                return null;
            }

            logStep("проверили что поток открылся");

            if (is == null) {
                setError("#MAP-PREPARE-STEP9");
                return null;
            }

            // проверяем нужно ли поворачивать картинку
            ExifInterface exif = new ExifInterface(is);
            // A missing tag yields ORIENTATION_UNDEFINED, which falls to the default branch of the
            // switch below and causes no rotation.
            final int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            // ExifInterface consumed this stream, so it is closed and a fresh one is opened from
            // the start for the bounds decode.
            MiscUtils.closeQuietly(is);

            is = context.getContentResolver().openInputStream(uri);
            int screenWidth = MiscUtils.getScreenSize().x;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decoding fills outWidth and outHeight without allocating pixels; for
            // undecodable data they are -1.
            options.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(is, null, options);

            final int imageWidth = options.outWidth;
            final int imageHeight = options.outHeight;

            // Обработка неправильных файлов, выбраных в качестве файла с картой
            if (imageWidth == -1 || imageHeight == -1 || imageWidth < 256 || imageHeight < 256) {
                MiscUtils.closeQuietly(is);
                setError(String.format(app.getActivity().getString(NPFog.d(2131824035)), String.valueOf(256), String.valueOf(256)));
                return null;
            }

            logStep("проверили что ЭТО картинка И забиваемся на минимальный размер");

            // Each early return closes the open stream first; later checkpoints return without it
            // once the stream is already closed.
            if (isStopped("1")) { MiscUtils.closeQuietly(is); return null; }

            // Legacy layout roots everything at the parent directory of the storage root reported
            // by the activity.
            if (legacyStorage) {
                String dir = app.getActivity().getStorage("prepareMapForImport").getRootDir().getParentFile().getPath();

                basePath = dir + File.separator;
            }

            // создаем базовую директорию для хранения заданий
            File appFolder = new File(basePath);

            // The mkdir result is ignored; a missing base folder surfaces below because the map
            // folder inside it then cannot be created (STEP10).
            if (!appFolder.exists()) {
                boolean isCreated = appFolder.mkdir();
            }

            // Relies on basePath ending with a separator, which both the default and the legacy
            // branch are expected to provide.
            dstPath = basePath + name;

            mapPath = new File(dstPath);

            // mkdir creates one level only, so this depends on appFolder existing; the existence
            // recheck turns failure into STEP10.
            if (!mapPath.exists()) {
                try {
                    boolean isCreated = mapPath.mkdir();
                } catch (Exception ignored) {

                }
            }

            // проверяем/создаем в ней директорию для данного задания, name
            if (!mapPath.exists()) {
                MiscUtils.closeQuietly(is);
                setError("#MAP-PREPARE-STEP10");
                return null;
            }

            // создаем в ней мейнфолдер для хранения карт
            String mainFolder = AppPaths.BASE_DIR + name + File.separator + "Maps";

            // Outside legacy mode basePath still equals AppPaths.BASE_DIR, so this is the Maps
            // folder inside the task folder.
            File mainFolderFile = new File(mainFolder);

            // In legacy mode Maps sits beside the base folder, in its parent directory.
            if (legacyStorage) {
                mainFolderFile = new File(appFolder.getParentFile().getPath() + File.separator + "Maps");
            }

            if (!mainFolderFile.exists()) {
                boolean isCreated = mainFolderFile.mkdir();
            }

            // проверяем - созданная ли
            if (!mainFolderFile.exists()) {
                MiscUtils.closeQuietly(is);
                setError("#MAP-PREPARE-STEP13");
                return null;
            }

            // Returns here must close the bounds stream, which is still open until the marker file
            // is created.
            if (isStopped("2")) { MiscUtils.closeQuietly(is); return null; }

            // Non-legacy layout nests the map as basePath/name/Android/folderName; each level is
            // created and rechecked, failing with STEP11 or STEP12.
            if (!legacyStorage) {

                // создаем в ней androidFolder для хранения карт
                String androidFolder = basePath + name + File.separator + "Android";

                File androidFolderFile = new File(androidFolder);

                if (!androidFolderFile.exists()) {
                    boolean isCreated = androidFolderFile.mkdir();
                }

                // проверяем - созданная ли
                if (!androidFolderFile.exists()) {
                    MiscUtils.closeQuietly(is);
                    setError("#MAP-PREPARE-STEP11");
                    return null;
                }

                String mapFolder = basePath + name + File.separator + "Android" + File.separator + folderName;

                mapPath = new File(mapFolder);

                // создаем папку новой карты
                if (!mapPath.exists()) {
                    boolean isCreated = mapPath.mkdir();
                }

                // проверяем - созданная ли
                if (!mapPath.exists()) {
                    MiscUtils.closeQuietly(is);
                    setError("#MAP-PREPARE-STEP12");
                    return null;
                }
            } else {
                // имя папки карты берем из последней части пути
                folderName = mapPath.getPath().substring(mapPath.getPath().lastIndexOf("/")+1);
            }

            logStep("создали временные каталоги");

            // Marker meaning the map is incomplete; it is deleted only after tiling returns, so a
            // failure or an early cancellation leaves it behind.
            outputFile = new File(mapPath + File.separator + "notready.stp");

            // метка того, что карта еще не готова
            try {
                // createNewFile returns false if the marker already exists; that is accepted, and
                // only an IOException fails (STEP14).
                boolean fileCreated = outputFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                MiscUtils.closeQuietly(is);
                setError("#MAP-PREPARE-STEP14");
                return null;

            }

            MiscUtils.closeQuietly(is);

            if (isStopped("3")) return null;

            // Covers the whole image so loadSampledRegion works on the full frame.
            final Rect tempMapBounds = new Rect(0, 0, imageWidth, imageHeight);

            // The target box is 4096x3072, which is 12,582,912 pixels, the same number used in the
            // area test below.
            int desiredWidth = 4096;
            int desiredHeight = 3072;
            boolean needToRecycle = false;

            // если текущая карта заведомо больше area то разблочиваем обработку переполнения
            if (tempMapBounds.width() * tempMapBounds.height() > 12582912){
                // включаем перебивку размеров
                needToRecycle = true;
            }

            Bitmap bitmap;

            try {
                // Any exception from the sampled load becomes STEP25; a null result is allowed and
                // simply skips the save block below.
                bitmap = MiscUtils.loadSampledRegion(context, uri, tempMapBounds, desiredWidth, desiredHeight, needToRecycle);
            } catch (Exception e) {
                e.printStackTrace();
                setError("#MAP-PREPARE-STEP25: "+e+"");
                return null;
            }

            if (isStopped("4")) return null;

            logStep("сделали картинку не больше определенного нами размера");

            // поворачиваем/не поворачиваем в зависимости от exif-ориентации
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    bitmap = rotateBitmap(bitmap, 90);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_180:
                    bitmap = rotateBitmap(bitmap, 180);
                    break;

                case ExifInterface.ORIENTATION_ROTATE_270:
                    bitmap = rotateBitmap(bitmap, 270);
                    break;

                case ExifInterface.ORIENTATION_NORMAL:
                default:
                    // Ничего не делаем для нормального положения
                    break;
            }

            if (isStopped("5")) return null;

            OutputStream outputStream;

            try {
                // A null bitmap skips saving; buildTiles then fails to decode the missing file and
                // reports its own size error.
                if (bitmap != null) {

                    // создаю название файла куда сохраню иходник для дальнейшего разбития на плитки
                    File sourceFile = new File(mainFolderFile, folderName + ".jpeg");

                    // создаю поток
                    outputStream = new FileOutputStream(sourceFile);

                    try {
                        if (isStopped("6")) {
                            MiscUtils.closeQuietly(outputStream);
                            bitmap.recycle();
                            return null;
                        }

                        // Called on the background thread, so the listener must not touch views
                        // directly here.
                        if (listener != null) listener.setSaving(true);
                        boolean compressed = false;

                        // PNG is lossless, so the quality argument 85 has no effect for this
                        // format.
                        compressed = bitmap.compress(Bitmap.CompressFormat.PNG, 85, outputStream);


                        outputStream.flush();
                        MiscUtils.closeQuietly(outputStream);

                        // Dimensions are read before recycle so the error message can still report
                        // them, for example "SIZE=4096x3072".
                        int width = bitmap.getWidth();
                        int height = bitmap.getHeight();

                        bitmap.recycle();

                        if (isStopped("7")) return null;

                        // A false return or an empty file both count as a failed save (STEP16);
                        // the bitmap is already recycled at this point.
                        if (!compressed || sourceFile.length() == 0) {
                            setError("#MAP-PREPARE-STEP16 | SIZE=" + width + "x" + height);
                            return null;
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        MiscUtils.closeQuietly(outputStream);
                        bitmap.recycle();

                        setError("#MAP-PREPARE-STEP17: "+e+"");
                        return null;
                    }

                    logStep("сохранили подготовленный исходник карты");

                    if (listener != null) listener.setSaving(false);
                }
            } catch (OutOfMemoryError | Exception e) {
                e.printStackTrace();
                setError( "#OUT OF MEMORY STEP24: "+e+"");
                return null;
            }

            if (bitmap != null)
                bitmap.recycle();

            // The source is saved, so cancellation here leaves it and the notready.stp marker in
            // place.
            if (isStopped("8")) return null;

            File jpegFile = new File(mainFolderFile, folderName + ".jpeg");
            outputFile = new File(mainFolderFile, folderName + ".png");
            // если там лежит файл в формате jpeg - копируем его в png
            if (jpegFile.exists())
                FileUtils.copyFile(jpegFile, outputFile);

            // отправляем резать на тайлы
            MapGson.MapSize tilesSize = buildTiles(mainFolderFile, context, THRESHOLD, mapPath, folderName, false, this.mode);

            // Null means buildTiles recorded an error or was cancelled before tiling; the marker
            // stays so the folder still reads as unfinished.
            if (tilesSize == null) return null;


            // удаляем ненужное
            File removeTempFile = new File(mainFolderFile, tempName + ".jpeg");

            // Removes the white-background copy that buildTiles wrote under tempName; the prepared
            // source file stays.
            if (removeTempFile.exists())
                removeTempFile.delete();

            // удаляем файл notready.stp
            File readyState = new File(mapPath + File.separator + "notready.stp");

            // Deleting the marker signals that the tiles are complete.
            if (readyState.exists())
                readyState.delete();

            // Cancellation during tiling still reaches this point, because buildTiles returns
            // mapSize after breaking out of its loops. If the parent holds only this map, the list
            // is filtered by the grandparent path. Otherwise it is filtered by the map path and
            // that map is opened.
            if (isStopped("9")) {
                File[] listDir = mapPath.getParentFile().listFiles();
                MapListFragment df = app.getActivity().getMapListFragment();

                if (listDir.length == 1) {
                    if (df != null) df.filterAdapter(mapPath.getParentFile().getParentFile().getPath());
                } else {
                    if (df != null) df.filterAdapter(mapPath.getPath());

                    openMap(mapPath.getPath());
                }
                return null;
            }


            // FileUtils computes the size; it stays 0 if the folder is gone.
            if (mapPath.exists()) {
                fileSize = FileUtils.getFileSize(mapPath);
            }

            // возвращаем папку готовой карты
            return mapPath;

        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            setError( "#OUT OF MEMORY STEP24: "+e+"");
            return null;
        }
    }

    /**
     * Stores prepareMap's result in the field read by deliverResult; null marks failure or
     * cancellation.
     */
    protected Void runPrepare(Void... ignored) {
        outputFile = prepareMap(sourceUri, context, mapName);

        return null;
    }

    /**
     * Counts checkpoints passed since prepareMap reset stepCount to 0.
     */
    private void logStep(String nameStep) {
        stepCount = stepCount + 1;

        long endTime = System.nanoTime();
    }

    /**
     * Returns a filtered rotated copy and recycles the input, so callers must use only the
     * returned bitmap. For 90 and 270 degrees width and height swap, e.g. 4096x3072 becomes
     * 3072x4096.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);

        // Создаем новый Bitmap с повернутым изображением
        Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        bitmap.recycle(); // Освобождаем память, занятую исходным Bitmap
        return rotatedBitmap;
    }

    /**
     * Decodes one tile whose top-left corner is (left, top) in full-image pixels. Each side covers
     * up to 256 output pixels, i.e. 256*inSampleSize source pixels, clipped to the image edge.
     * Example at sample size 1: left 768 in a 1000-wide image gives wmax 232, desiredWidth 232 and
     * right 1000. The tile is saved as <index>.jpg in the given folder.
     */
    private void decodeTile(BitmapRegionDecoder decoder, int left, int top, int index, BitmapFactory.Options options, File folder, int wmax, int hmax, int w, int h) {
        Bitmap bitmap = null;

        FileOutputStream fos = null;

        int desiredWidth = THRESHOLD >= wmax ? wmax : THRESHOLD;

        int desiredHeight = THRESHOLD >= hmax ? hmax : THRESHOLD;

        int bottom = top + desiredHeight*options.inSampleSize;
        int right = left + desiredWidth*options.inSampleSize;

        bottom = bottom < h ? bottom : h;
        right = right < w ? right : w;

        Rect rect = new Rect(left, top, right, bottom);

        try {
            // A failed region decode is swallowed, leaving bitmap null, so that tile file is
            // simply not written.
            bitmap = decoder.decodeRegion(rect, options);
        } catch(Exception e) {

        }

        if (bitmap != null) {
            File newTile = new File(folder, index + ".jpg");

            try {
                fos = new FileOutputStream(newTile);

                // Tiles are always JPEG at quality 85, whatever format the source had.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Runs whether or not compress threw, so the stream is closed and the tile bitmap
                // freed on both paths.
                try {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }

                    bitmap.recycle();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    // открывает карту по пути из UI-потока
    public void openMap(final String mapPath) {
        // runOnUiThread moves to the main thread. The Handler created there binds to the main
        // looper, so postDelayed with 0 defers openMapFolder to a later message rather than
        // running it inline.
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler handler0 = new Handler();
                handler0.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppState.INSTANCE.getActivity().openMapFolder(mapPath);
                    }
                }, 0);
            }
        });
    }

    /**
     * All work runs through runPrepare on the AsyncTask worker thread.
     */
    @Override
    protected Void doInBackground(Void... params) { return runPrepare(params); }

    /**
     * Reads saveFolder/title+suffix and writes its outputs into mapPath. It returns mapSize when
     * tiling finishes or is cancelled mid-way, and null on an error or an earlier cancellation.
     * The mode parameter, not the field, controls the thumbnail.skip marker, and minSize sets the
     * smallest accepted side.
     */
    public MapGson.MapSize buildTiles(File saveFolder, Context context, int minSize, File mapPath, String title, boolean usePng, int mode) {
        final MapListener listener = listenerRef.get();
        FileInputStream fis = null;
        BitmapRegionDecoder decoder = null;
        try {
            String suffix = ".jpeg";

            if (usePng) {
                suffix = ".png";
            }

            if (isStopped("10")) return null;


            File mapPathReadable = new File(saveFolder, title + suffix);

            // Decodes the whole file into memory only to flatten transparency; if decoding returns
            // null this step is skipped and the original file is tiled as is.
            Bitmap imgSnapShot = BitmapFactory.decodeFile(mapPathReadable.getPath(), new BitmapFactory.Options());

            // подкладываем под картинку белый фон
            if (imgSnapShot != null) {
                // The mutable ARGB_8888 copy is painted fully white, then the original is drawn
                // over it, so transparent pixels end up white instead of black in JPEG.
                Bitmap imgModify = imgSnapShot.copy(Bitmap.Config.ARGB_8888, true);

                Canvas canvas = new Canvas(imgModify);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(imgSnapShot, 0, 0, new Paint());

                File tempFile = new File(saveFolder, tempName + suffix);

                // Any copy left by an earlier run is removed first so the new one fully replaces
                // it.
                if (tempFile.exists())
                    tempFile.delete();

                OutputStream out = new FileOutputStream(tempFile);

                try {
                    // JPEG is tried first; PNG is the fallback if JPEG encoding reports failure.
                    if (!imgModify.compress(Bitmap.CompressFormat.JPEG, 85, out)) {
                        // если не получилось в jpeg - пишем png
                        imgModify.compress(Bitmap.CompressFormat.PNG, 0, out);
                    }

                    out.flush();
                    MiscUtils.closeQuietly(out);

                    imgSnapShot.recycle();
                    imgModify.recycle();
                } catch (Exception e) {
                    MiscUtils.closeQuietly(out);
                    imgSnapShot.recycle();
                    imgModify.recycle();
                    setError( "#MAP-PREPARE-STEP-12019");
                    return null;
                }

                logStep("сохранили с белым фоном");
                // From here on every read uses the white-background copy instead of the original
                // source file.
                title = tempName;
            }

            if (isStopped("11")) return null;

            Point sizeScreen = MiscUtils.getScreenSize();
            int currentScreenSize = Math.max(sizeScreen.x, sizeScreen.y);

            Uri uri;
            InputStream initialStream;

            Bitmap bitmap1;

            // The bounds are read again from the file actually being tiled, which may be the
            // flattened copy.
            uri = Uri.fromFile(new File(saveFolder, title + suffix));
            initialStream = context.getContentResolver().openInputStream(uri);

            // далее getting real size
            BitmapFactory.Options optTemp = new BitmapFactory.Options();
            optTemp.inJustDecodeBounds = true;

            BitmapFactory.decodeStream(initialStream, null, optTemp);

            final int imageWidth = optTemp.outWidth;
            final int imageHeight = optTemp.outHeight;

            // Example with minSize 256: a 1000x600 file passes and mapSize becomes 1000x600, while
            // a 255-wide file fails with the same localized message formatted with "256".
            if (imageWidth != -1 && imageHeight != -1 && imageWidth >= minSize && imageHeight >= minSize) {
                mapSize = new MapGson.MapSize();

                mapSize.x = imageWidth;
                mapSize.y = imageHeight;
                MiscUtils.closeQuietly(initialStream);

            } else {
                MiscUtils.closeQuietly(initialStream);
                setError(String.format(AppState.INSTANCE.getActivity().getString(NPFog.d(2131824035)), String.valueOf(minSize), String.valueOf(minSize)));
                return null;
            }


            try {
                // A non-shareable decoder reads regions on demand, so tiles are cut without
                // holding the full image in memory.
                fis = new FileInputStream(new File(saveFolder, title + suffix));

                // выгрузку в битмап делаю через BitmapRegionDecoder.newInstance
                decoder = BitmapRegionDecoder.newInstance(fis, false);
            } catch (IOException e) {
                e.printStackTrace();
                releaseStreams(fis, decoder);
                setError("#MAP-PREPARE-STEP18: "+e+"");
                return null;
            }

            logStep("перечитали карту из файла и начали с ней работать");

            // Once the decoder exists, every return must call releaseStreams to close fis and
            // recycle the decoder.
            if (isStopped("12")) { releaseStreams(fis, decoder); return null; }

            BitmapFactory.Options options = new BitmapFactory.Options();

            options.inPreferredConfig = MiscUtils.DEFAULT_CONFIG;
            options.inJustDecodeBounds = false;

            // далее погнали считаем
            MiscUtils.calculateLevels(imageWidth, imageHeight, currentScreenSize);
            // далее тумбнейл

            Point size = MiscUtils.getRealScreenSize();
            int currentScreenSize2 = Math.max(size.x, size.y);

            // The thumbnail box is a square half the longer real screen side, e.g. a 2400x1080
            // screen gives 1200x1200.
            int mainWidth = currentScreenSize2 / 2;
            int mainHeight = mainWidth;

            // Sample size is 2 raised to the level count for the shorter screen side; a level
            // count of 2 decodes the whole image at 1/4 resolution.
            options.inSampleSize = (int) Math.pow(2d, MiscUtils.calculateLevels(imageWidth, imageHeight, Math.min(size.x, size.y)));

            Rect rect1 = new Rect(0, 0, imageWidth, imageHeight);

            try {
                // выгрузку рисуем в битмап бить объектами Rect, держащий информацию о размере
                bitmap1 = decoder.decodeRegion(rect1, options);
            } catch (Exception e) {
                e.printStackTrace();
                releaseStreams(fis, decoder);
                setError("#MAP-PREPARE-STEP19: "+e+"");
                return null;
            }

            if (isStopped("13")) { releaseStreams(fis, decoder); return null; }

            if (bitmap1 != null) {
                try {
                    // fitBitmap scales the decoded image to the thumbnail box. In mode 2 a
                    // thumbnail.skip marker is also created, and its IOException is rethrown so
                    // the catch below reports STEP20.
                    bitmap1 = MiscUtils.fitBitmap(bitmap1, mainWidth, mainHeight, false);

                    if (mode == 2) {
                        File noThumbnail = new File(mapPath, "thumbnail.skip");

                        if (!noThumbnail.exists()) {
                            try {
                                noThumbnail.createNewFile();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }

                    }
                } catch (Exception e) {
                    if (bitmap1 != null) {
                        bitmap1.recycle();
                    }

                    e.printStackTrace();
                    releaseStreams(fis, decoder);
                    setError("#MAP-PREPARE-STEP20: "+e+"");
                    return null;
                }

                logStep("отресайзили thumbnail");
            }

            if (isStopped("14")) { releaseStreams(fis, decoder); return null; }

            OutputStream outputStream;

            if (bitmap1 != null) {
                //создаю поток для записи thumbnail
                File thumbnail = new File(mapPath, "thumbnail.jpg");

                // The path is recorded before writing, so a write failure still leaves it set even
                // though an error is reported.
                thumbnailPath = thumbnail.getPath();

                outputStream = new FileOutputStream(thumbnail);

                // пишем картинку в только что созданный файл
                try {
                    bitmap1.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);

                    outputStream.flush();
                    MiscUtils.closeQuietly(outputStream);
                    bitmap1.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                    MiscUtils.closeQuietly(outputStream);
                    bitmap1.recycle();
                    releaseStreams(fis, decoder);
                    setError("#MAP-PREPARE-STEP21: "+e+"");
                    return null;
                }

                logStep("сохранили thumbnail");
            }

            if (isStopped("15")) { releaseStreams(fis, decoder); return null; }


            // далее downsample
            options.inSampleSize = (int) Math.pow(2d, MiscUtils.calculateLevels(imageWidth, imageHeight, Math.min(size.x, size.y)) + 1);

            // The down-sample uses one level more than the thumbnail, so its sample size is
            // doubled (for example 4 becomes 8).
            rect1 = new Rect(0, 0, imageWidth, imageHeight);

            Bitmap downSampleBitmap;

            try {
                // выгрузку рисуем в битмап бить объектами Rect, держащий информацию о размере
                downSampleBitmap = decoder.decodeRegion(rect1, options);
            } catch (Exception e) {
                if (bitmap1 != null) {
                    bitmap1.recycle();
                }

                e.printStackTrace();
                releaseStreams(fis, decoder);
                setError("#MAP-PREPARE-STEP22: "+e+"");
                return null;
            }

            if (isStopped("16")) { releaseStreams(fis, decoder); return null; }

            if (downSampleBitmap != null) {
                // Written into the map folder next to thumbnail.jpg; it is skipped if the region
                // decode returned null.
                File downSample = new File(mapPath, "down_sample.jpg");

                outputStream = new FileOutputStream(downSample);

                try {
                    downSampleBitmap.compress(Bitmap.CompressFormat.JPEG, 85, outputStream);

                    outputStream.flush();
                    MiscUtils.closeQuietly(outputStream);
                    downSampleBitmap.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                    MiscUtils.closeQuietly(outputStream);
                    downSampleBitmap.recycle();
                    releaseStreams(fis, decoder);
                    setError("#MAP-PREPARE-STEP23: "+e+"");
                    return null;
                }

                logStep("сохранили down_sample.jpg");

            }


            if (isStopped("17")) { releaseStreams(fis, decoder); return null; }

            int _x = mapSize.x;
            int _y = mapSize.y;

            for (int levelNum = 1; levelNum >= 0; levelNum--) {

                float denom1 = (float)Math.pow(2, (double)levelNum);
                int level = (int) Math.pow(2d, levelNum);

                for (int y = 0; y <= mapSize.y; y += THRESHOLD * level) {
                    for (int x = 0; x <= mapSize.x; x += THRESHOLD * level) {

                    }
                }
            }

            if (isStopped("18")) { releaseStreams(fis, decoder); return null; }

            // Rounds up to cover partial tiles: 1000x600 gives 1000/256 = 3 -> 4 columns and
            // 600/256 = 2 -> 3 rows, 12 tiles in total.
            int tilesInCols = mapSize.x / THRESHOLD;
            tilesInCols = tilesInCols * THRESHOLD < mapSize.x ? tilesInCols + 1 : tilesInCols;

            int tilesInRows = mapSize.y / THRESHOLD;
            tilesInRows = tilesInRows * THRESHOLD < mapSize.y ? tilesInRows + 1 : tilesInRows;

            float totalProgressValue = tilesInCols * tilesInRows;
            // Keeps the remaining-time arithmetic from working with a zero total.
            if (totalProgressValue < 1) totalProgressValue = 1;

            logStep("посчитали прогресс для разбития на плитки");

            int progress = 0;
            int progressValue = 0;

            // Cleared before tiling so the progress callbacks from the loop report the tiling
            // phase.
            preparing = false;

            // This loop runs exactly once, with levelNum 0: folder "0" and sample size 1, so tiles
            // are full resolution.
            for (int levelNum = 0; levelNum >= 0; levelNum--) {
                // стандартные шаги 256

                if (isStopped("19")) break;

                int levelPath = (0 - levelNum);

                File folder = new File(mapPath + File.separator + levelPath);

                if (!folder.exists()) {
                    folder.mkdir();
                }

                options.inSampleSize = (int) Math.pow(2d, levelNum);

                if (listener != null) {
                    // Called on the background thread before the first tile.
                    listener.onTilesTotal((int) totalProgressValue);
                }

                // Row folders are numbered from 0 and tiles inside are named by column, giving
                // mapPath/0/<row>/<column>.jpg; a 1000-wide image uses x = 0, 256, 512, 768 for
                // columns 0 to 3.
                for (int y = 0, rowNum = -1; y < imageHeight; y += THRESHOLD * options.inSampleSize) {
                    rowNum++;

                    // This break and the one for columns only leave the loops; the method still
                    // releases the decoder and returns mapSize, so prepareMap treats the tiles as
                    // done and handles the cancellation there.
                    if (isStopped("20")) break;

                    File subfolder = new File(folder + File.separator + rowNum);

                    if (!subfolder.exists()) {
                        subfolder.mkdir();
                    }

                    for (int x = 0, columnNum = -1; x < imageWidth; x += THRESHOLD * options.inSampleSize) {
                        columnNum++;

                        if (isStopped("21")) break;

                        // Counts attempted tiles, including ones whose decode silently failed.
                        progress++;

                        long tileStartTime = System.nanoTime();

                        // wmax and hmax are the source pixels left to the right and below this
                        // corner, which decodeTile uses to shrink edge tiles.
                        decodeTile(decoder, x, y, columnNum, options, subfolder, imageWidth - x, imageHeight - y, imageWidth, imageHeight);

                        // время обработки одной плитки
                        float seconds = (System.nanoTime() - tileStartTime) / (1000F * 1000F * 1000F);

                        // The estimate is remaining tiles times this tile's time: 12 total, 3 done
                        // and 0.05 s gives 9 x 0.05 = 0.45 s, passed on as 450 ms.
                        float ost = totalProgressValue - progress;
                        float secondsOst = ost * seconds;
                        float milisecondsOst = secondsOst * 1000;

                        if (listener != null) {
                            listener.onTimeEstimate(milisecondsOst);
                        }

                        // The published value is this tile's duration in milliseconds, not a
                        // count; it reaches onProgressUpdate on the UI thread.
                        progressValue = (int) (seconds * 1000F);

                        publishProgress(progressValue);
                    }
                }
            }

            // Normal exit after tiling, including after a cancellation break.
            releaseStreams(fis, decoder);

            return mapSize;
        }
        catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            releaseStreams(fis, decoder);
            setError( "#OUT OF MEMORY STEP240: "+e+"");
            return null;
        }
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

    protected void deliverResult(Void result) {
        // While the activity is finishing the result is dropped and the listener is not called.
        if (AppState.INSTANCE.getActivity().isFinishing()) return;
        MapListener l = listenerRef.get();

        if (l != null) {

            // Проверяем, что фрагмент присоединён к Activity и имеет View
            if (l instanceof Fragment) {
                Fragment fragment = (Fragment) l;
                if (!fragment.isAdded() || fragment.getContext() == null || fragment.getView() == null) {
                    return; // фрагмент не готов — не вызываем
                }
            }

            // Success passes the map folder and a null error; failure passes null and the recorded
            // code; a cancellation before tiling passes null and null.
            l.onMapReady(outputFile, errorMessage, mapSize, thumbnailPath, fileSize);
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        // Forwards the values sent by publishProgress in the tile loop.
        updateProgress(values);
    }

    protected void updateProgress(Integer... values) {
        MapListener l = listenerRef.get();
        // Only the first value is used; "tiles" is a fixed label and index identifies this import.
        if (l != null) l.onProgress(values[0], preparing, "tiles", index);
    }

    // останавливает подготовку карты
    public void markCancelled() {
        // Only sets the flag; running work stops at its next checkpoint, and onPostExecute still
        // delivers whatever state was reached.
        this.cancelled = true;
    }

}
