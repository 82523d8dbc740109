/*
 * Writes a list of files into one zip archive on an AsyncTask background thread and reports to a
 * listener on the UI thread. doInBackground first publishes -1, which onProgressUpdate turns into
 * fileListAcquired, then a percentage after each written file, which becomes onProgress.
 * onPostExecute calls onZipFinished with the target, or onZipError when the background step
 * returned null. An existing target is deleted before writing, and a failure deletes the partial
 * archive.
 */
package com.lansatec.netspot.util;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs files into a zip off the UI thread. Entry names are the files' paths relative to the base
 * folder, so a folder layout is kept. Progress is the share of files written, 0–100.
 */
public class ZipTask extends AsyncTask<Void, Integer, File> {

    public interface ZipProgressionListener {
        void fileListAcquired();

        void onProgress(int progress);

        void onZipFinished(File result);

        void onZipError();
    }

    private final File baseDir;
    private final List<File> files;
    private final File target;
    private final ZipProgressionListener listener;

    public ZipTask(File baseDir, List<File> files, File target, ZipProgressionListener listener) {
        this.baseDir = baseDir;
        this.files = files;
        this.target = target;
        this.listener = listener;
    }

    @Override
    protected File doInBackground(Void... voids) {
        // -1 is a marker, not a percentage: onProgressUpdate treats any negative value as the
        // start signal.
        publishProgress(-1);
        if (target.exists()) {
            target.delete();
        }
        ZipOutputStream zip = null;
        try {
            zip = new ZipOutputStream(new FileOutputStream(target));
            byte[] buffer = new byte[8192];
            // The trailing separator stops a sibling folder whose name starts with the base name
            // (base "logs", file "logs2/a.txt") from matching the prefix; canonical paths on both
            // sides keep the comparison consistent across symlinks and "..".
            String basePath = baseDir.getCanonicalPath() + File.separator;
            int done = 0;
            for (File file : files) {
                // Missing files and folders still count toward done, so later percentages include
                // them, but no progress is published for a skipped entry itself.
                if (!file.exists() || file.isDirectory()) {
                    done++;
                    continue;
                }
                String path = file.getCanonicalPath();
                // Files outside the base folder fall back to their bare name; a second entry with
                // the same name makes putNextEntry throw, which the catch turns into a null
                // result.
                String name = path.startsWith(basePath) ? path.substring(basePath.length()) : file.getName();
                zip.putNextEntry(new ZipEntry(name.replace(File.separatorChar, '/')));
                InputStream in = new FileInputStream(file);
                try {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                zip.closeEntry();
                done++;
                // Example: the 3rd of 4 files gives 3 * 100 / 4 = 75; 1 of 3 gives 33.3, cast down
                // to 33.
                publishProgress((int) (done * 100f / files.size()));
            }
            zip.close();
            return target;
        } catch (Exception e) {
            e.printStackTrace();
            if (zip != null) {
                try {
                    zip.close();
                } catch (Exception ignored) {
                }
            }
            target.delete();
            return null;
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        if (listener == null) {
            return;
        }
        if (values[0] < 0) {
            listener.fileListAcquired();
        } else {
            listener.onProgress(values[0]);
        }
    }

    @Override
    protected void onPostExecute(File result) {
        if (listener == null) {
            return;
        }
        if (result != null) {
            listener.onZipFinished(result);
        } else {
            listener.onZipError();
        }
    }
}
