package com.lansatec.netspot.util;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.view.View;

import com.lansatec.netspot.NetSpotHelper;
import com.lansatec.netspot.core.map.maploader.MapLoader;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

/**
 * File helpers for project folders: names of picked files, copies, recursive delete with
 * progress, sizes and small text and bitmap files.
 */
public class FileUtils {

    /**
     * Accepts folders only.
     */
    public static final FileFilter DIR_FILTER = new FileFilter() {
        @Override
        public boolean accept(File file) {
            return file.isDirectory();
        }
    };

    /**
     * The display name of a picked content Uri, or the last path segment of any other Uri.
     */
    public static String getFileName(Uri uri) {
        String result = null;
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                cursor = NetSpotHelper.getAppContext().getContentResolver().query(uri, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        result = cursor.getString(index);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (result == null) {
            result = uri.getPath();
            if (result == null) {
                return "";
            }
            int cut = result.lastIndexOf('/');
            if (cut != -1) {
                result = result.substring(cut + 1);
            }
        }
        return result;
    }

    public static void copyFileFromIntent(Uri uri, String path, Context context) throws IOException {
        InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new IOException("Cannot open " + uri);
        }
        try {
            copyStream(in, new FileOutputStream(path));
        } finally {
            in.close();
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            copyStream(in, new FileOutputStream(target));
        } finally {
            in.close();
        }
    }

    /**
     * Writes the raw resource id to the file at path; a failed copy is only logged (the unzip
     * that follows then finds no archive).
     */
    public static void copyRawResourceToFile(int id, String path) {
        try {
            InputStream in = NetSpotHelper.getAppContext().getResources().openRawResource(id);
            try {
                copyStream(in, new FileOutputStream(path));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void copyStream(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        } finally {
            out.close();
        }
    }

    /**
     * Deletes a file or a folder with everything in it. The listener, when given, hears after
     * each deleted entry how many of the folder's top-level entries are done.
     */
    public static void deleteRecursive(File fileOrDirectory, MapLoader.DeleteMapProgressListener listener) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children != null) {
                int done = 0;
                for (File child : children) {
                    deleteRecursive(child, null);
                    done++;
                    if (listener != null) {
                        listener.onMapDeletedProgress(children.length, done, false, "deleteRecursive");
                    }
                }
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Bytes of a file, or of every file under a folder.
     */
    public static long getSize(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (!file.isDirectory()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += getSize(child);
            }
        }
        return size;
    }

    /**
     * Size in B, KB, MB or GB with one decimal, e.g. 1536 gives "1.5 KB".
     */
    public static String getReadableSize(long size) {
        if (size < 1024) {
            return size + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = size;
        int unit = -1;
        do {
            value /= 1024;
            unit++;
        } while (value >= 1024 && unit < units.length - 1);
        return String.format(Locale.US, "%.1f %s", value, units[unit]);
    }

    /**
     * True when the file's folder holds an entry of the same name, case ignored.
     */
    public static boolean checkExistCS(File file) {
        File parent = file.getParentFile();
        if (parent == null) {
            return false;
        }
        File[] siblings = parent.listFiles();
        if (siblings == null) {
            return false;
        }
        for (File sibling : siblings) {
            if (sibling.getName().equalsIgnoreCase(file.getName())) {
                return true;
            }
        }
        return false;
    }

    public static String getStringFromFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    public static void saveStringToFile(String text, File file) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
    }

    /**
     * Saves the bitmap as PNG; false when it could not be written.
     */
    public static boolean saveBitmapToFile(Bitmap bitmap, String path) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(path);
            return bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * Draws the laid-out view into a new bitmap of its size.
     */
    public static Bitmap loadBitmapFromView(View view) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        view.draw(canvas);
        return bitmap;
    }

    /**
     * Draws the laid-out view stretched to width x height (e.g. a map layer at the map image's size).
     */
    public static Bitmap captureView(View view, int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, width), Math.max(1, height), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.scale((float) bitmap.getWidth() / Math.max(1, view.getWidth()), (float) bitmap.getHeight() / Math.max(1, view.getHeight()));
        view.draw(canvas);
        return bitmap;
    }

    /**
     * The image file decoded into a bitmap that can be drawn on; null when it cannot be read.
     */
    public static Bitmap loadBitmap(String path) {
        android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
        options.inMutable = true;
        return android.graphics.BitmapFactory.decodeFile(path, options);
    }
}
