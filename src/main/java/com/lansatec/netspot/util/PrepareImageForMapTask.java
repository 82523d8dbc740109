/*
 * Imports a picked image as a tiled map on a background thread. doInBackground runs
 * prepareMapForImport, which checks that the image is at least 256×256, creates the map or zone
 * folders and a notready.stp marker, and loads a size-limited bitmap. It then applies the EXIF
 * rotation and saves the result into a Maps folder. makeMapTilesAndOther turns that saved image
 * into thumbnail.jpg, down_sample.jpg and 256-pixel JPEG tiles under <map
 * folder>/0/<row>/<column>.jpg. Failures are recorded through onError rather than thrown, and
 * onPostExecute hands the folder, error, size, thumbnail path and folder size to the listener.
 * setStopTask sets a volatile flag that checkStop polls between steps and inside the tile loops.
 */
package com.lansatec.netspot.util;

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

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.core.map.gson.MapGson;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.maplist.MapListFragment;
import com.google.firebase.crashlytics.buildtools.reloc.org.apache.commons.io.FilenameUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Takes no parameters and returns no value: progress values are the milliseconds the last tile
 * took, and the outcome travels in fields that onPostExecute reads on the UI thread.
 */
public class PrepareImageForMapTask extends AsyncTask<Void, Integer, Void> {

    /**
     * Receives progress and the final result; the tile loop, onProgressUpdate and onPostExecute
     * check it for null before calling it.
     */
    private PrepareImageForMapProgressionListener mPrepareImageForMapProgressionListener;
    private Uri mSelectedfile;
    private Context mContextForDialog;
    /**
     * Set from prepareMapForImport's return value: the finished map folder, or null after any
     * error or stop.
     */
    private File mOutputFolder = null;
    /**
     * Holds the message from the most recent onError call, so a later error overwrites an earlier
     * one; null means no error was recorded.
     */
    private String mError = null;
    /**
     * Filled in makeMapTilesAndOther with the pixel size of the image the tiles are cut from, once
     * it passes the minimum-size check.
     */
    private MapGson.MapSize mMapSize = null;
    /**
     * Total size of the finished map folder; it stays 0 unless the import reaches the end
     * successfully.
     */
    private long dirSize = 0;
    private String mProjectName;
    /**
     * Volatile so that a write from setStopTask on another thread is seen by the background loop
     * at its next checkStop.
     */
    private volatile boolean stopTask = false;
    /**
     * Stays empty until thumbnail.jpg is about to be written.
     */
    private String thumbnailPath = "";
    /**
     * True during the setup steps and false once tile cutting starts; every onProgressUpdate
     * passes it to the listener so both phases can be told apart.
     */
    private boolean preparingProgress = false;
    private float preparingProgreesStepsCount = 10f;
    private float preparingProgressTimeInMs = 1000;
    /**
     * Used as the map folder name and as the base name of the saved .jpeg and .png files; in zone
     * mode prepareMapForImport replaces it with the last path segment of the zone folder.
     */
    private String mRowMapIdTemp;
    private long preparingProgressStartTime = 0l;
    private int preparingProgressCurrentStep = 0;
    /**
     * Base directory for new maps; in zone mode prepareMapForImport replaces it with the parent of
     * the current map's directory.
     */
    private String mDefaultMapOrZonePath = MapLoader.DEFAULT_APP_DIR_PATH;
    /**
     * Read once in the constructor, so a change to the activity's flag after construction does not
     * affect this task.
     */
    private boolean mMapCreateAddNewZone = false;
    private int taskID;
    /**
     * Passed on to makeMapTilesAndOther, where the value 2 also creates a thumbnail.skip file in
     * the map folder.
     */
    private int mMode;
    private static Bitmap createWhiteBackgroundBitmap(Bitmap bitmap) {
        return bitmap;
    }

    /**
     * Base file name of the temporary white-background copy in the Maps folder;
     * prepareMapForImport deletes it after the tiles are cut.
     */
    private String tempFileWithWhiteBackground = "84252cc6-d7a7-11ec-9d64";


    /**
     * Can be called from any thread; the task does not stop at once but returns at the next
     * checkStop, leaving the files written up to that point in place.
     */
    public void setStopTask() {
        stopTask = true;
    }


    /**
     * Returns the stop flag. Callers return null right after a true result without calling
     * onError, so a stopped task ends with a null folder and whatever error, if any, had been
     * recorded earlier.
     */
    private boolean checkStop(String errorPrefix) {
        if (stopTask) {
            return true;
        }
        return false;
    }


    /**
     * AppState.INSTANCE.getActivity() must return an activity when this runs, because the zone
     * flag is read from it here.
     */
    public PrepareImageForMapTask(Uri selectedfile, Context contextForDialog,
                                  PrepareImageForMapProgressionListener prepareImageForMapProgressionListener,
                                  String projectName, String rowMapIdTemp, int taskID, int mode) {
        mSelectedfile = selectedfile;
        mContextForDialog = contextForDialog;
        mPrepareImageForMapProgressionListener = prepareImageForMapProgressionListener;
        mProjectName = projectName;
        mRowMapIdTemp = rowMapIdTemp;
        mMapCreateAddNewZone = AppState.INSTANCE.getActivity().getMapCreateAddNewZone();
        this.taskID = taskID;
        this.mMode = mode;
    }


    /**
     * The folder, or null, is kept in mOutputFolder for onPostExecute; an IOException that escapes
     * prepareMapForImport is only printed, so the folder stays null.
     */
    @Override
    protected Void doInBackground(Void... params) {
        try {
            mOutputFolder = prepareMapForImport(mSelectedfile, mContextForDialog, mProjectName);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * Cuts one tile starting at (startX, startY) and writes it as <column>.jpg, where the zoom
     * argument is the column index. width and height are the pixels left to the right and below
     * the start, while width1 and height1 are the full image size. Example with a 600×300 image,
     * inSampleSize 1 and start (512, 256): 88 and 44 remain, so the rect is (512, 256, 600, 300)
     * and the tile is 88×44. Edge tiles are therefore smaller than 256.
     */
    private void saveTileToFile(BitmapRegionDecoder decoder, int startX, int startY, int zoom, BitmapFactory.Options options,
                                File folder, int width, int height, int width1, int height1) {
        int widthTile = width < 256 ? width : 256;
        int heightTile = height < 256 ? height : 256;
        // The region is measured in source pixels, so a tile that decodes to 256 pixels spans 256
        // × inSampleSize source pixels.
        heightTile *= options.inSampleSize;
        heightTile += startY;
        widthTile *= options.inSampleSize;
        widthTile += startX;
        // Clamps the rect to the image's right and bottom edges.
        widthTile = widthTile < width1 ? widthTile : width1;
        heightTile = heightTile < height1 ? heightTile : height1;
        Rect rect = new Rect(startX, startY, widthTile, heightTile);
        Bitmap resultBitmap = null;

        // A failed region decode is swallowed here, so that tile is simply not written and no
        // error is recorded.
        try {
            resultBitmap = decoder.decodeRegion(rect, options);
        } catch (Exception e) {

        }
        if (resultBitmap != null) {
            File file = new File(folder, zoom + ".jpg");
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(file);
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }
                    // The bitmap is recycled in finally, so this happens even when compress
                    // throws.
                    resultBitmap.recycle();
                    resultBitmap = null;
                } catch (java.io.IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /**
     * Decodes rect and writes it as <uniqueZoneFolderPath>/<child>/<twoTwo>.jpg, creating the
     * child folder if needed. A null decoder or a rect with zero width or height writes nothing,
     * which is how quadrants that fall outside a small image are skipped.
     */
    private void makePieceOfBitmap(String uniqueZoneFolderPath, String child, String twoTwo, BitmapRegionDecoder decoder,
                                   BitmapFactory.Options options, Rect rect) {
        if (decoder == null || rect.width() == 0 || rect.height() == 0) {
            return;
        }
        File file = new File(uniqueZoneFolderPath + File.separator + child);
        if (!file.exists()) {
            file.mkdir();
        }
        File file1 = new File(file.getAbsolutePath() + File.separator + twoTwo + ".jpg");
        Bitmap resultBitmap = null;
        FileOutputStream fos = null;
        try {
            try {
                resultBitmap = decoder.decodeRegion(rect, options);
            } catch (Exception e2) {
                e2.printStackTrace();
                onError("#MAP-PREPARE-STEP1: " + e2);
            }
            // Null when the decode above failed; STEP1 has already been recorded in that case.
            if (resultBitmap == null) {
                return;
            }
            fos = new FileOutputStream(file1);
            try {
                resultBitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                fos.flush();
                MiscUtils.closeQuietly(fos);
                resultBitmap.recycle();
                resultBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
                MiscUtils.closeQuietly(fos);
                if (resultBitmap != null) {
                    resultBitmap.recycle();
                }
                onError("#MAP-PREPARE-STEP2: " + e);
            }
        } catch (IOException e3) {
            MiscUtils.closeQuietly(fos);
            if (resultBitmap != null) {
                resultBitmap.recycle();
            }
            e3.printStackTrace();
        }
    }


    /**
     * Closes the stream quietly and recycles the decoder when present. Callers use it on error
     * paths, and makeMapTilesAndOther also calls it again in its finally block.
     */
    private void closeStreamAndOther(FileInputStream fis, BitmapRegionDecoder decoder) {
        MiscUtils.closeQuietly(fis);
        if (decoder != null) {
            decoder.recycle();
        }
    }


    /**
     * Reads tile <uniquePathDir>/<parentDir>/<name>, scales it to twice its size and splits the
     * result into four 256-pixel quadrants written under finalFolderDirectoryPath. Rows become 2p
     * and 2p+1 and columns 2n and 2n+1; for example, row 3 file 5.jpg gives 6/10, 6/11, 7/10 and
     * 7/11. parentDir and name without their extension must be decimal integers, otherwise
     * Integer.valueOf throws.
     */
    private void saveZoomedBitmapToFile(String uniquePathDir, String finalFolderDirectoryPath, String name, String parentDir, BitmapFactory.Options options) {
        File rowDirectoryPath = new File(finalFolderDirectoryPath);
        if (!rowDirectoryPath.exists()) {
            rowDirectoryPath.mkdir();
        }
        String newParentDir = String.valueOf(Integer.valueOf(parentDir) * 2);
        String newParentDir1 = String.valueOf(Integer.valueOf(parentDir) * 2);
        String newParentDir2 = String.valueOf(Integer.valueOf(parentDir) * 2 + 1);
        String newParentDir3 = String.valueOf(Integer.valueOf(parentDir) * 2 + 1);
        String newName = String.valueOf(Integer.valueOf(FilenameUtils.removeExtension(name)) * 2);
        String newName1 = String.valueOf(Integer.valueOf(FilenameUtils.removeExtension(name)) * 2 + 1);
        String newName2 = String.valueOf(Integer.valueOf(FilenameUtils.removeExtension(name)) * 2);
        String newName3 = String.valueOf(Integer.valueOf(FilenameUtils.removeExtension(name)) * 2 + 1);

        BitmapRegionDecoder decoder = null;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(uniquePathDir + File.separator + parentDir, name));
            decoder = BitmapRegionDecoder.newInstance(fis, false);
        } catch (IOException e) {
            e.printStackTrace();
            closeStreamAndOther(fis, decoder);
            return;
        }

        byte[] bytes;
        int W2;
        int H2;
        try {
            int w = decoder.getWidth();
            int h = decoder.getHeight();
            Rect region = new Rect(0, 0, w, h);
            Bitmap resultBitmap = null;
            try {
                resultBitmap = decoder.decodeRegion(region, options);
            } catch (Exception e) {
                e.printStackTrace();
                closeStreamAndOther(fis, decoder);
                onError("#MAP-PREPARE-STEP3: " + e);
            }


            // A full 256×256 tile becomes 512×512 and yields four full quadrants. An edge tile of
            // 100×256 becomes 200×512, so w1 is 0 and both right-hand quadrants get zero width and
            // are skipped.
            W2 = w * 2;
            H2 = h * 2;
            if (resultBitmap != null) {
                try {
                    resultBitmap = MiscUtils.scaleBitmap(resultBitmap, W2, H2);

                } catch (Exception e) {
                    e.printStackTrace();
                    closeStreamAndOther(fis, decoder);
                    onError("#MAP-PREPARE-STEP4: " + e);
                }
            }

            // The source stream and decoder are released before re-encoding, so the original tile
            // file is no longer held open.
            closeStreamAndOther(fis, decoder);
            // The scaled bitmap is JPEG-encoded in memory because BitmapRegionDecoder works on
            // encoded data; the new decoder below cuts the quadrants from these bytes.
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            resultBitmap.compress(Bitmap.CompressFormat.JPEG, 85, stream);
            bytes = stream.toByteArray();
            stream.close();
            resultBitmap.recycle();
        } catch (IOException e) {
            e.printStackTrace();
            closeStreamAndOther(fis, decoder);
            return;
        }

        try {
            decoder = BitmapRegionDecoder.newInstance(bytes, 0, bytes.length, false);
            // w0 and h0 are the sizes of the left and top quadrants, capped at 256; w1 and h1 are
            // what remains beyond 256, or 0.
            int w0 = W2 > 256 ? 256 : W2;
            int h0 = H2 > 256 ? 256 : H2;
            int w1 = W2 > 256 ? W2 - 256 : 0;
            int h1 = H2 > 256 ? H2 - 256 : 0;
            // левый верхний угол
            makePieceOfBitmap(finalFolderDirectoryPath, newParentDir, newName, decoder, options,
                    new Rect(0, 0, w0, h0));
            // правый верхний угол
            makePieceOfBitmap(finalFolderDirectoryPath, newParentDir1, newName1, decoder, options,
                    new Rect(256, 0, 256 + w1, h0));
            // левый нижний угол
            makePieceOfBitmap(finalFolderDirectoryPath, newParentDir2, newName2, decoder, options,
                    new Rect(0, 256, w0, 256 + h1));
            // правый нижний угол
            makePieceOfBitmap(finalFolderDirectoryPath, newParentDir3, newName3, decoder, options,
                    new Rect(256, 256, 256 + w1, 256 + h1));
            // All four quadrants are written before this decoder over the in-memory bytes is
            // released.
            decoder.recycle();
            decoder = null;
        } catch (IOException e) {
            e.printStackTrace();
            closeStreamAndOther(fis, decoder);
            onError("#MAP-PREPARE-STEP5: " + e);
        }
    }


    /**
     * Places the bitmap in the centre of a black square whose side is the larger dimension, then
     * recycles the source. For example, a 300×200 source is drawn at (0, 50) on a 300×300 square.
     * Returns null on OutOfMemoryError, and the source is not recycled in that case.
     */
    private static Bitmap createSquaredBitmap(Bitmap srcBmp) {

        int dim = Math.max(srcBmp.getWidth(), srcBmp.getHeight());
        Bitmap dstBmp = null;
        try {
            dstBmp = Bitmap.createBitmap(dim, dim, MiscUtils.DEFAULT_CONFIG);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        Canvas canvas = new Canvas(dstBmp);
        canvas.drawColor(Color.BLACK);
        canvas.drawBitmap(srcBmp, (dim - srcBmp.getWidth()) / 2, (dim - srcBmp.getHeight()) / 2, null);
        srcBmp.recycle();
        return dstBmp;
    }


    /**
     * Draws the source at the top-left of a new 256×256 bitmap, so anything beyond 256 pixels is
     * cropped, then recycles the source. Returns null if the new bitmap cannot be allocated.
     */
    private static Bitmap create256SquaredBitmap(Bitmap srcBmp) {

        Bitmap reBmp = null;
        try {
            reBmp = Bitmap.createBitmap(256, 256, MiscUtils.DEFAULT_CONFIG);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }

        Canvas canvas = new Canvas(reBmp);
        canvas.drawBitmap(srcBmp, 0, 0, null);
        srcBmp.recycle();
        return reBmp;
    }


    /**
     * Adds padding_x on the left and right and padding_y on the top and bottom. For example,
     * 100×50 with paddings 10 and 5 gives 120×60 with the source drawn at (10, 5). The added
     * border is filled with fully transparent ARGB 0; the source is not recycled; the method
     * returns null on OutOfMemoryError.
     */
    public Bitmap pad(Bitmap Src, int padding_x, int padding_y) {
        Bitmap outputimage = null;
        try {
            long max = Runtime.getRuntime().totalMemory(); // Get current size of heap in
            // bytes
            long free = Runtime.getRuntime().freeMemory();

            outputimage = Bitmap.createBitmap(Src.getWidth() + padding_x + padding_x, Src.getHeight() + padding_y
                    + padding_y, MiscUtils.DEFAULT_CONFIG);
            Canvas can = new Canvas(outputimage);
            can.drawARGB(0, 0, 0, 0);
            can.drawBitmap(Src, padding_x, padding_y, null);
        } catch (java.lang.OutOfMemoryError e) {
            e.printStackTrace();
            return null;
        }
        return outputimage;
    }


    /**
     * Builds a rotated copy through a Matrix with filtering enabled, then recycles the source, so
     * callers must only use the returned bitmap. At 90° or 270° the width and height swap.
     */
    public static Bitmap rotateImage(Bitmap src, float degree) {
        // create new matrix object
        Matrix matrix = new Matrix();
        // setup rotation degree
        matrix.postRotate(degree);
        // return new bitmap rotated using matrix
        Bitmap dest = Bitmap.createBitmap(src, 0, 0, src.getWidth(), src.getHeight(), matrix, true);
        if (src != null) {
            src.recycle();
        }

        return dest;
    }


    private void publishPreparingProgress(String stepTitle) {
        preparingProgressCurrentStep++;
        float step = preparingProgreesStepsCount - preparingProgressCurrentStep;
        float time = step * preparingProgressTimeInMs;
        float timeInSec = (System.nanoTime() - preparingProgressStartTime) / 1000000000f;
    }


    /**
     * Runs the whole import and returns the final map folder, or null after an error or a stop.
     * Any Exception or OutOfMemoryError not caught closer in reaches the outer catch and is
     * recorded as STEP24.
     */
    private File prepareMapForImport(Uri selectedfile, final Context context, String projectName) throws IOException {
        try {
            // This method runs on the background thread, so the toolbar change is posted to the UI
            // thread.
            AppState.INSTANCE.getActivity().runOnUiThread(() -> AppState.INSTANCE.getActivity().setNavigationState(true, "setMapCalibrationToolbarMode"));
            preparingProgress = true;
            preparingProgressCurrentStep = 0;
            preparingProgressStartTime = System.nanoTime();
            publishPreparingProgress("самое начало");

            if (selectedfile == null) {
                onError("#MAP-PREPARE-STEP6");
                return null;
            }
            if (context == null) {
                onError("#MAP-PREPARE-STEP7");
                return null;
            }

            // This first stream is opened only to read the EXIF orientation.
            InputStream fileIS = null;
            try {
                fileIS = context.getContentResolver().openInputStream(selectedfile);
            } catch (Exception e) {
                e.printStackTrace();
                onError("#MAP-PREPARE-STEP8: " + e);
                return null;
            }
            publishPreparingProgress("проверили что поток открылся");


            if (fileIS == null) {
                onError("#MAP-PREPARE-STEP9");
                return null;
            }

            // The orientation falls back to ORIENTATION_UNDEFINED when the tag is absent.
            ExifInterface exif = new ExifInterface(fileIS);
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_UNDEFINED);

            // Reading EXIF consumed the stream, and a content stream cannot be rewound, so a fresh
            // one is opened for the bounds check.
            MiscUtils.closeQuietly(fileIS);
            fileIS = context.getContentResolver().openInputStream(selectedfile);

            Point screenSize = MiscUtils.getScreenSize();
            int screenW = screenSize.x;
            int screenH = screenSize.y;

            // inJustDecodeBounds reads only the dimensions without allocating pixels; outWidth and
            // outHeight stay -1 when the data cannot be decoded.
            BitmapFactory.Options srcOpts = new BitmapFactory.Options();
            srcOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileIS, null, srcOpts);
            int w = srcOpts.outWidth;
            int h = srcOpts.outHeight;
            // Both sides must be at least 256 before any rotation; a 1000×200 image, for example,
            // is rejected with the localized size message.
            if (srcOpts.outWidth == -1 || srcOpts.outHeight == -1 || w < 256 || h < 256) {
                MiscUtils.closeQuietly(fileIS);
                onError(String.format(AppState.INSTANCE.getActivity().getString(R.string.map_size_error), String.valueOf(256), String.valueOf(256)));
                return null;
            }
            publishPreparingProgress("проверили что ЭТО картинка И забиваемся на минимальный размер");

            if (checkStop("1")) {
                MiscUtils.closeQuietly(fileIS);
                return null;
            }

            // In zone mode the new zone goes next to the current map's folder: the base path
            // becomes the parent of that folder plus a trailing separator.
            if (mMapCreateAddNewZone) {
                mDefaultMapOrZonePath = AppState.INSTANCE.getActivity().getCurrentMap("prepareMapForImport").getDirectory().getParentFile().getPath() + File.separator;
            }

            File mapDir = new File(mDefaultMapOrZonePath);
            if (!mapDir.exists()) {
                mapDir.mkdir();
            }

            String finalFolderName = mDefaultMapOrZonePath + projectName;
            File finalFolder = new File(finalFolderName);
            if (!finalFolder.exists()) {
                try {
                    finalFolder.mkdir();
                } catch (Exception e) {
                }
            }
            // mkdir creates only the last path level and reports failure without throwing, so a
            // second exists check is what detects failure here.
            if (!finalFolder.exists()) {
                MiscUtils.closeQuietly(fileIS);
                onError("#MAP-PREPARE-STEP10");
                return null;
            }

            // The Maps folder is the parent of mapDir in zone mode, and
            // DEFAULT_APP_DIR_PATH/<projectName>/ otherwise.
            String parentFolderAddonIfZone = mMapCreateAddNewZone ? mapDir.getParentFile().getPath() + File.separator : MapLoader.DEFAULT_APP_DIR_PATH + projectName + File.separator;
            File appFolder = new File(parentFolderAddonIfZone + "Maps");
            if (!appFolder.exists()) {
                appFolder.mkdir();
            }
            if (!appFolder.exists()) {
                MiscUtils.closeQuietly(fileIS);
                onError("#MAP-PREPARE-STEP13");
                return null;
            }

            if (checkStop("2")) {
                MiscUtils.closeQuietly(fileIS);
                return null;
            }

            File finalFolderDirectoryPath = null;
            // For a new map, tiles go to <base>/<project>/Android/<mRowMapIdTemp>. For a zone,
            // they go straight into the project-named folder, and the id becomes its last segment
            // after "/", so a/b/c gives c.
            if (!mMapCreateAddNewZone) {
                File uniqueZoneFolderPath = new File(mDefaultMapOrZonePath + projectName + File.separator + "Android");
                if (!uniqueZoneFolderPath.exists()) {
                    uniqueZoneFolderPath.mkdir();
                }
                if (!uniqueZoneFolderPath.exists()) {
                    MiscUtils.closeQuietly(fileIS);
                    onError("#MAP-PREPARE-STEP11");
                    return null;
                }

                finalFolderDirectoryPath = new File(mDefaultMapOrZonePath + projectName + File.separator + "Android" + File.separator + mRowMapIdTemp);
                if (!finalFolderDirectoryPath.exists()) {
                    finalFolderDirectoryPath.mkdir();
                }
                if (!finalFolderDirectoryPath.exists()) {
                    MiscUtils.closeQuietly(fileIS);
                    onError("#MAP-PREPARE-STEP12");
                    return null;
                }

            } else {
                finalFolderDirectoryPath = finalFolder;
                mRowMapIdTemp = finalFolderDirectoryPath.getPath().substring(finalFolderDirectoryPath.getPath().lastIndexOf("/")+1);
            }
            publishPreparingProgress("создали временные каталоги");

            // The marker is deleted only after tiling succeeds, so any early return leaves it in a
            // folder whose import did not complete.
            File notReadyMapFile = new File(finalFolderDirectoryPath + File.separator + "notready.stp");
            try {
                notReadyMapFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                MiscUtils.closeQuietly(fileIS);
                onError("#MAP-PREPARE-STEP14");
                return null;
            }

            // From here on, the image is read again by URI through loadSampledRegion, so the
            // bounds stream is no longer needed.
            MiscUtils.closeQuietly(fileIS);
            if (checkStop("3")) return null;


            Rect rect = new Rect(0, 0, w, h);
            Bitmap correctBitmap = null;
            // True above 12 × 1024 × 1024 = 12,582,912 pixels: 4000×3000 (12,000,000) gives false,
            // while 5000×3000 gives true. It is passed along with 4096 and 3072 as the size
            // arguments.
            boolean is_big_m1 = w * h > 12 * 1024 * 1024;
            try {
                correctBitmap = MiscUtils.loadSampledRegion(context, selectedfile, rect, 4 * 1024, 3 * 1024, is_big_m1);
            } catch (Exception e) {
                e.printStackTrace();
                onError("#MAP-PREPARE-STEP25: " + e);
                return null;
            }
            if (checkStop("4")) return null;

            publishPreparingProgress("сделали картинку не больше определенного нами размера");

            // Only the three pure rotations are applied; mirrored and other EXIF values leave the
            // bitmap as loaded.
            switch (orientation) {
                case ExifInterface.ORIENTATION_UNDEFINED:
                    break;
                case ExifInterface.ORIENTATION_ROTATE_90:
                    correctBitmap = rotateImage(correctBitmap, 90f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    correctBitmap = rotateImage(correctBitmap, 180f);
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    correctBitmap = rotateImage(correctBitmap, 270f);
                    break;
                default:
                    break;
            }

            if (checkStop("5")) return null;


            float mapFileSize = 0f;
            try {
                // When loading returned null, nothing is written here; the later read of the .jpeg
                // in makeMapTilesAndOther then fails and is recorded as STEP240.
                if (correctBitmap != null) {
                    File mapFileExt = new File(appFolder, mRowMapIdTemp + ".jpeg");
                    FileOutputStream fos = new FileOutputStream(mapFileExt);
                    try {
                        if (checkStop("6")) {
                            MiscUtils.closeQuietly(fos);
                            return null;
                        }
                        // The listener is told that the slow compress is running before it starts
                        // and, at the end of this block, that it has finished.
                        mPrepareImageForMapProgressionListener.fakePNGCompressProgress(true);
                        // The data is PNG-encoded although the file is named .jpeg; the PNG
                        // encoder ignores the quality value, and BitmapFactory later detects the
                        // format from the content.
                        boolean result = correctBitmap.compress(Bitmap.CompressFormat.PNG, 85, fos);
                        fos.flush();
                        MiscUtils.closeQuietly(fos);
                        int w1 = correctBitmap.getWidth();
                        int h1 = correctBitmap.getHeight();
                        correctBitmap.recycle();
                        correctBitmap = null;
                        if (checkStop("7")) return null;
                        mapFileSize = mapFileExt.length();
                        // Fails when the encoder reports false or wrote an empty file; the message
                        // includes the bitmap's pixel size.
                        if (!result || mapFileSize == 0) {
                            onError("#MAP-PREPARE-STEP16 | SIZE=" + w1 + "x" + h1);
                            return null;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        MiscUtils.closeQuietly(fos);
                        if (correctBitmap != null) {
                            correctBitmap.recycle();
                        }
                        onError("#MAP-PREPARE-STEP17: " + e);
                        return null;
                    }
                    publishPreparingProgress("сохранили подготовленный исходник карты");
                    mPrepareImageForMapProgressionListener.fakePNGCompressProgress(false);

                }
                if (correctBitmap != null) {
                    correctBitmap.recycle();
                    correctBitmap = null;
                }
            } catch (java.lang.OutOfMemoryError e) {
                e.printStackTrace();
                onError("#OUT OF MEMORY STEP24: " + e);
                return null;
            }

            if (checkStop("8")) return null;


            // Passes the saved .jpeg and the matching .png path in the Maps folder to
            // FileUtils.copyFile.
            File png_file1 = new File(appFolder, mRowMapIdTemp + ".jpeg");
            File png_file = new File(appFolder, mRowMapIdTemp + ".png");
            if (png_file1.exists()) {
                FileUtils.copyFile(png_file1, png_file);
            }
            // Tiles are cut from the .jpeg file (isPng is false) at 256 pixels into the map
            // folder; a null result means the error, or the stop, was already handled inside.
            MapGson.MapSize mapSizeTemp = makeMapTilesAndOther(appFolder, context, 256, finalFolderDirectoryPath, mRowMapIdTemp, false, mMode);
            if (mapSizeTemp == null) return null;

            // The white-background working copy is needed only while tiling, so it is removed now.
            File mapFileNameWithWhiteBackground = new File(appFolder, tempFileWithWhiteBackground + ".jpeg");
            if (mapFileNameWithWhiteBackground.exists()) {
                mapFileNameWithWhiteBackground.delete();
            }
            File notReadyFile = new File(finalFolderDirectoryPath + File.separator + "notready.stp");
            if (notReadyFile.exists()) {
                notReadyFile.delete();
            }


            // On a stop after tiling: if the parent folder holds only this map's folder, the map
            // list is asked to fake-delete the grandparent (for a new map, the project folder
            // above Android); otherwise only this folder is fake-deleted and the zone is removed
            // from the database.
            if (checkStop("9")) {
                File[] mapFolderTemp = finalFolderDirectoryPath.getParentFile().listFiles();
                MapListFragment mapListFragment = AppState.INSTANCE.getActivity().getMapListFragment();
                if (mapFolderTemp.length == 1) {
                    if (mapListFragment != null) {
                        mapListFragment.fakeDeleteMap(finalFolderDirectoryPath.getParentFile().getParentFile().getPath());
                    }
                } else {
                    if (mapListFragment != null) {
                        mapListFragment.fakeDeleteMap(finalFolderDirectoryPath.getPath());
                    }
                    inThreadRemoveZoneFromDB(finalFolderDirectoryPath.getPath());
                }
                return null;
            }


            // Measured only on success; onPostExecute passes it to the listener.
            if (finalFolderDirectoryPath.exists()) {
                dirSize = FileUtils.getSize(finalFolderDirectoryPath);
            }
            return finalFolderDirectoryPath;

        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            onError("#OUT OF MEMORY STEP24: " + e);
            return null;
        }
    }

    /**
     * Posts to the UI thread, then reposts through a Handler on that thread's looper with zero
     * delay, so removeZoneFromDB runs on a later pass of the main loop rather than inline.
     */
    public void inThreadRemoveZoneFromDB(final String path) {
        AppState.INSTANCE.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Handler mHandler = new Handler();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        AppState.INSTANCE.getActivity().removeZoneFromDB(path);
                    }
                }, 0);
            }
        });
    }


    /**
     * Cuts the saved image into map files inside finalDir: thumbnail.jpg, down_sample.jpg and
     * 256-pixel tiles, returning the image size or null. It works on a white-background copy when
     * the source decodes, and otherwise on the source file itself. Every early return closes the
     * stream and decoder, and so does the finally block.
     */
    public MapGson.MapSize makeMapTilesAndOther(File appFolder, Context context, int size, File finalDir, String fileName,
                                                boolean isPng, int mode) {
        FileInputStream fis = null;
        BitmapRegionDecoder decoder = null;
        try {
            String imgTypeSuffix = isPng ? ".png" : ".jpeg";
            if (checkStop("10")) return null;


            File srcImageFile = new File(appFolder, fileName + imgTypeSuffix);
            BitmapFactory.Options opts11 = new BitmapFactory.Options();
            // Decodes the whole image into memory; a null result, such as for a missing file,
            // skips the white-background step and the source file is used directly.
            Bitmap sourceBitmap = BitmapFactory.decodeFile(srcImageFile.getPath(), opts11);
            // the tiles are cut from a copy of the source drawn over a white background
            String workFileName;
            if (sourceBitmap != null) {
                // The copy is filled with white and the source drawn over it, so transparent
                // pixels come out white in the tiles.
                Bitmap whiteBGImage = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(whiteBGImage);
                canvas.drawColor(Color.WHITE);
                canvas.drawBitmap(sourceBitmap, 0, 0, new Paint());

                File mapFileNameWithWhiteBackground = new File(appFolder, tempFileWithWhiteBackground + imgTypeSuffix);
                if (mapFileNameWithWhiteBackground.exists()) {
                    mapFileNameWithWhiteBackground.delete();
                }
                FileOutputStream fos0 = new FileOutputStream(mapFileNameWithWhiteBackground);
                try {
                    // If JPEG encoding reports failure, PNG encoding is tried on the same stream.
                    if (!whiteBGImage.compress(Bitmap.CompressFormat.JPEG, 85, fos0)) {
                        whiteBGImage.compress(Bitmap.CompressFormat.PNG, 0, fos0);
                    }
                    fos0.flush();
                    MiscUtils.closeQuietly(fos0);
                    sourceBitmap.recycle();
                    whiteBGImage.recycle();
                    // The rest of the method reads this temporary file instead of the original.
                    workFileName = tempFileWithWhiteBackground;
                } catch (Exception e) {
                    MiscUtils.closeQuietly(fos0);
                    sourceBitmap.recycle();
                    whiteBGImage.recycle();
                    onError("#MAP-PREPARE-STEP-12019");
                    return null;
                }
                publishPreparingProgress("сохранили с белым фоном");
            } else {
                workFileName = fileName;
            }
            if (checkStop("11")) return null;


            Point screenSize = MiscUtils.getScreenSize();
            int maxDim = screenSize.x > screenSize.y ? screenSize.x : screenSize.y;

            Uri imageUri = Uri.fromFile(new File(appFolder, workFileName + imgTypeSuffix));
            InputStream fileIS = context.getContentResolver().openInputStream(imageUri);
            BitmapFactory.Options srcOpts = new BitmapFactory.Options();
            srcOpts.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(fileIS, null, srcOpts);
            int w = srcOpts.outWidth;
            int h = srcOpts.outHeight;
            // Second size check against the requested tile size (256 from prepareMapForImport), on
            // the file that will actually be cut.
            if (srcOpts.outWidth == -1 || srcOpts.outHeight == -1 || w < size || h < size) {
                MiscUtils.closeQuietly(fileIS);
                onError(String.format(AppState.INSTANCE.getActivity().getString(R.string.map_size_error), String.valueOf(size), String.valueOf(size)));
                return null;
            }

            // The map size is the size of the working file, which is what the tiles cover.
            mMapSize = new MapGson.MapSize();
            mMapSize.x = w;
            mMapSize.y = h;
            MiscUtils.closeQuietly(fileIS);
            fis = null;
            decoder = null;
            try {
                fis = new FileInputStream(new File(appFolder, workFileName + imgTypeSuffix));
                decoder = BitmapRegionDecoder.newInstance(fis, false);
            } catch (IOException e) {
                e.printStackTrace();
                closeStreamAndOther(fis, decoder);
                onError("#MAP-PREPARE-STEP18: " + e);
                return null;
            }

            publishPreparingProgress("перечитали карту из файла и начали с ней работать");


            if (checkStop("12")) return null;

            //DEFAULT OPTIONS
            srcOpts.inPreferredConfig = MiscUtils.DEFAULT_CONFIG;
            srcOpts.inJustDecodeBounds = false;

            MiscUtils.calculateLevels(w, h, maxDim);
            Point thumbnailScreeSize = MiscUtils.getRealScreenSize();
            int size2 = Math.max(thumbnailScreeSize.x, thumbnailScreeSize.y);
            // The sample size is 2 raised to the level count computed for the shorter side of the
            // real screen; for example, a level count of 3 decodes every 8th pixel.
            srcOpts.inSampleSize = (int) Math.pow(2, MiscUtils.calculateLevels(w, h, Math.min(thumbnailScreeSize.x, thumbnailScreeSize.y)));
            srcOpts.inJustDecodeBounds = false;

            Bitmap temp00b = null;
            Rect rect00 = new Rect(0, 0, w, h);
            try {
                temp00b = decoder.decodeRegion(rect00, srcOpts);
            } catch (Exception e) {
                e.printStackTrace();
                closeStreamAndOther(fis, decoder);
                onError("#MAP-PREPARE-STEP19: " + e);
                return null;
            }

            if (checkStop("13")) return null;


            Bitmap temp00b_thumbnail = null;
            if (temp00b != null) {

                try {
                    // Fits into half the real screen's longer side in both directions; for
                    // example, a longer side of 2400 gives a 1200×1200 bound.
                    temp00b_thumbnail = MiscUtils.fitBitmap(temp00b, size2/2 , size2/2 , false);
                    // In mode 2 a thumbnail.skip marker is created; an IOException here is wrapped
                    // and caught just below as STEP20.
                    if (mode == 2) {
                        File reCalibrationFile = new File(finalDir, "thumbnail.skip");
                        if (!reCalibrationFile.exists()) {
                            try {
                                reCalibrationFile.createNewFile();
                            } catch (IOException e) {
                                throw new RuntimeException(e);
                            }
                        }
                    }
                } catch (Exception e) {
                    if (temp00b_thumbnail != null) {
                        temp00b_thumbnail.recycle();
                    } else if (temp00b != null) {
                        temp00b.recycle();
                    }
                    e.printStackTrace();
                    closeStreamAndOther(fis, decoder);
                    onError("#MAP-PREPARE-STEP20: " + e);
                    return null;
                }
                publishPreparingProgress("отресайзили thumbnail");
            }
            if (checkStop("14")) return null;

            if (temp00b_thumbnail != null) {
                // thumbnailPath is recorded before writing, so it is already set even if the
                // compress below fails.
                File dd = new File(finalDir, "thumbnail.jpg");
                thumbnailPath = dd.getPath();
                FileOutputStream fos00 = new FileOutputStream(dd);
                try {
                    temp00b_thumbnail.compress(Bitmap.CompressFormat.JPEG, 85, fos00);
                    fos00.flush();
                    MiscUtils.closeQuietly(fos00);
                    temp00b_thumbnail.recycle();
                    temp00b_thumbnail = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    MiscUtils.closeQuietly(fos00);
                    if (temp00b_thumbnail != null) {
                        temp00b_thumbnail.recycle();
                    }
                    closeStreamAndOther(fis, decoder);
                    onError("#MAP-PREPARE-STEP21: " + e);
                    return null;
                }
                publishPreparingProgress("сохранили thumbnail");
            }
            if (checkStop("15")) return null;
            // One level more than the thumbnail decode, which halves the resolution: a sample size
            // of 8 becomes 16.
            srcOpts.inSampleSize = (int) Math.pow(2, MiscUtils.calculateLevels(w, h, Math.min(thumbnailScreeSize.x, thumbnailScreeSize.y)) + 1);
            Bitmap temp00b_down_sample = null;
            Rect rect001 = new Rect(0, 0, w, h);
            try {
                temp00b_down_sample = decoder.decodeRegion(rect001, srcOpts);
            } catch (Exception e) {
                if (temp00b_down_sample != null) {
                    temp00b_down_sample.recycle();
                }
                e.printStackTrace();
                closeStreamAndOther(fis, decoder);
                onError("#MAP-PREPARE-STEP22: " + e);
                return null;
            }

            if (checkStop("16")) return null;

            if (temp00b_down_sample != null) {
                File dd = new File(finalDir, "down_sample" + ".jpg");
                FileOutputStream fos00 = new FileOutputStream(dd);
                try {
                    temp00b_down_sample.compress(Bitmap.CompressFormat.JPEG, 85, fos00);
                    fos00.flush();
                    MiscUtils.closeQuietly(fos00);
                    temp00b_down_sample.recycle();
                    temp00b_down_sample = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    MiscUtils.closeQuietly(fos00);
                    if (temp00b_down_sample != null) {
                        temp00b_down_sample.recycle();
                    }
                    closeStreamAndOther(fis, decoder);
                    onError("#MAP-PREPARE-STEP23: " + e);
                    return null;
                }
                publishPreparingProgress("сохранили down_sample.jpg");
            }

            if (checkStop("17")) return null;

            int count = mMapSize.x / 256 * mMapSize.y / 256;
            for (int i = 1; i >= 0; i--) {
                double zoom2 = Math.pow(2, i);
                int zoom3 = (int) Math.pow(2, i);

                for (int start_y = 0; start_y <= mMapSize.y; start_y += (zoom3 * 256)) {
                    for (int start_x = 0; start_x <= mMapSize.x; start_x += (zoom3 * 256)) {
                    }
                }
            }
            if (checkStop("18")) return null;

            // ww and hh are tile counts rounded up; 600×300 gives 3 columns and 2 rows, so steps
            // is 6.
            int numbber = 0;
            int ww = mMapSize.x / 256;
            if (ww * 256 < mMapSize.x) {
                ww++;
            }
            int hh = mMapSize.y / 256;
            if (hh * 256 < mMapSize.y) {
                hh++;
            }

            float steps = ww * hh;

            // Keeps steps at least 1 for the remaining-time estimate.
            if (steps < 1) {
                steps = 1;
            }

            publishPreparingProgress("посчитали прогресс для разбития на плитки");
            // From this point, progress updates report tile timing rather than setup steps.
            preparingProgress = false;

            // The condition allows only z = 0, so exactly one layer is written to folder 0 with
            // inSampleSize 1; every loop condition also checks the stop flag.
            for (int z = 0; z >= 0 && !checkStop("19"); z--) {

                File mapFolderWorkFileZommLayer = new File(finalDir + File.separator + ((-1) * z));
                if (!mapFolderWorkFileZommLayer.exists()) {
                    mapFolderWorkFileZommLayer.mkdir();
                }
                srcOpts.inSampleSize = (int) Math.pow(2, z);
                if (mPrepareImageForMapProgressionListener != null) {
                    mPrepareImageForMapProgressionListener.setMaximalProgressValueInSeconds((int) steps);
                }
                int h_ind = -1;
                // Each row of tiles gets its own folder named by its index h_ind, and the columns
                // inside it are named by w_ind.
                for (int start_y = 0; start_y < h && !checkStop("20"); start_y += (srcOpts.inSampleSize * 256)) {

                    h_ind++;
                    int w_ind = -1;
                    File mapFolderHeightDirectoryPath = new File(mapFolderWorkFileZommLayer + File.separator + h_ind);
                    if (!mapFolderHeightDirectoryPath.exists()) {
                        mapFolderHeightDirectoryPath.mkdir();
                    }
                    for (int start_x = 0; start_x < w && !checkStop("21"); start_x += (srcOpts.inSampleSize * 256)) {
                        w_ind++;
                        numbber++;

                        long nnn = System.nanoTime();
                        // Passes the pixels remaining to the right and below along with the full
                        // size, so saveTileToFile can shrink the edge tiles.
                        saveTileToFile(decoder, start_x, start_y, w_ind, srcOpts, mapFolderHeightDirectoryPath,
                                w - start_x, h - start_y, w, h);
                        long nnn1 = System.nanoTime();
                        // Estimates the remaining milliseconds from the time of this tile; for
                        // example, tile 2 of 6 taking 0.05 s gives 4 × 0.05 × 1000 = 200 ms.
                        float time = ((float) (nnn1 - nnn)) / 1000000000f;
                        float timeSteps = (steps - numbber) * time * 1000f;
                        if (mPrepareImageForMapProgressionListener != null) {
                            mPrepareImageForMapProgressionListener.setMaximalProgressValueInSecondsInt(timeSteps);
                        }

                        // Delivered to onProgressUpdate on the UI thread as the whole milliseconds
                        // this tile took.
                        publishProgress((int) (time * 1000f));
                    }
                }
            }

            closeStreamAndOther(fis, decoder);
            return mMapSize;
        } catch (OutOfMemoryError | Exception e) {
            e.printStackTrace();
            onError("#OUT OF MEMORY STEP240: " + e);
            return null;
        } finally {
            closeStreamAndOther(fis, decoder);
        }
    }


    public String getError() {
        return mError;
    }


    /**
     * Only records the message and does not stop the work; callers return on their own, and
     * makePieceOfBitmap's callers keep going after it records an error.
     */
    private void onError(String string) {
        mError = string;
    }


    /**
     * Forwards the first published value with the current phase flag, the fixed label "tiles" and
     * this task's id.
     */
    @Override
    protected void onProgressUpdate(Integer... values) {
        if (mPrepareImageForMapProgressionListener != null) {
            mPrepareImageForMapProgressionListener.onProgress(values[0], preparingProgress, "tiles",taskID);
        }

    }


    /**
     * When the activity is finishing, no result is delivered. Otherwise the listener receives the
     * folder (null on failure or stop), the last error, the size, the thumbnail path and the
     * folder size.
     */
    @Override
    protected void onPostExecute(Void result) {
        if (AppState.INSTANCE.getActivity().isFinishing()) {
            return;
        }
        if (mPrepareImageForMapProgressionListener != null) {
            mPrepareImageForMapProgressionListener
                    .onPrepareImageForMapFinished(mOutputFolder, mError, mMapSize, this.thumbnailPath, dirSize);
        }

    }


    /**
     * Callback set for the task: onProgress and the two progress-maximum setters are called during
     * the work, fakePNGCompressProgress brackets the PNG save, and onPrepareImageForMapFinished is
     * called once at the end on the UI thread.
     */
    public interface PrepareImageForMapProgressionListener {

        void onProgress(int progress, boolean preparingProgress, String s, int taskID);

        void onPrepareImageForMapFinished(File outputFolder, String error, MapGson.MapSize mapSize, String thumbnailPath, long dirSize);

        void fakePNGCompressProgress(boolean b);

        void setMaximalProgressValueInSeconds(int a);

        void setMaximalProgressValueInSecondsInt(float timeSteps);
    }

}
