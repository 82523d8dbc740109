/*
 * Fetches a JSON settings file from the settings server in the background, saves it in the app's
 * files directory, parses it into a DesktopADCoupon and hands the result to the listener.
 * doInBackground deletes the old file, downloads the new one only when the CDN reports online,
 * reads it back and parses it into adGson. onPostExecute then runs on the UI thread and passes
 * adGson along, which is null if any step failed or the file was blank.
 */
package com.lansatec.netspot.util;

import android.os.AsyncTask;

import com.lansatec.netspot.AppState;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class DesktopAD extends AsyncTask<Void, Void, Void> {
    private final static String adFileName = "AndroidSettings.json";
    /**
     * Evaluated when the class is first loaded, so AppState must already hold an activity at that
     * point.
     */
    public final static String DEFAULT_DESKTOP_AD_JSON_PATH =
            AppState.INSTANCE.getActivity().getFilesDir() + File.separator + adFileName;
    /**
     * Holds the message of the last IOException from a download. It is cleared at the start of
     * each run.
     */
    private String log;
    private DesktopADCoupon adGson = null;
    private DesktopADUpdateListener mListener;
    int desktopADCouponTryCounter;

    public DesktopAD(DesktopADUpdateListener listener, int desktopADCouponTryCounter) {
        super();
        mListener = listener;
        this.desktopADCouponTryCounter = desktopADCouponTryCounter;
    }

    private void readJson(String jsonText) {
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.serializeNulls();
        Gson gson = gsonBuilder.create();
        try {
            // On a parse error the exception is dropped and adGson keeps its previous value, which
            // is null in a fresh task.
            adGson = gson.fromJson(jsonText, DesktopADCoupon.class);
        } catch (Exception e) {

        }
    }

    private boolean downloadFile(String url, File outFile) {
        if (AppState.INSTANCE.getActivity().isNetspotCDNOnline()) {
            HttpURLConnection conn = null;
            BufferedReader inSt = null;
            FileOutputStream outStr = null;
            try {
                URL urlConnection = new URL(url);
                conn = (HttpURLConnection) urlConnection.openConnection();
                if (conn != null) {
                    // The connect timeout and the read timeout are each 5000 ms.
                    conn.setConnectTimeout(5000);
                    conn.setReadTimeout(5000);
                    conn.connect();
                    outStr = new FileOutputStream(outFile.getAbsoluteFile());
                    inSt = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    String column;
                    // readLine drops line terminators, so the saved file is the lines joined
                    // together. JSON parsing does not rely on those breaks. Bytes are written
                    // using the platform default charset.
                    while ((column = inSt.readLine()) != null) {
                        byte[] bytes = column.getBytes();
                        outStr.write(bytes, 0, bytes.length);
                    }
                }
            } catch (MalformedURLException e) {
                return false;
            } catch (IOException e) {
                closeAll(conn, inSt);
                log = e.getMessage();
                return false;
            } finally {
                // The output stream is closed on every path, while the connection and reader are
                // closed in the IOException branch and after success.
                if (outStr != null) {
                    try {
                        outStr.close();
                    } catch (IOException e) {
                    }
                }
            }

            closeAll(conn, inSt);

            return true;
        } else {
            return false;
        }
    }

    private void closeAll(HttpURLConnection conn, BufferedReader inSt) {
        if (inSt != null) {
            try {
                inSt.close();
            } catch (IOException e) {
            }
        }
        if (conn != null) {
            conn.disconnect();
        }
    }

    @Override
    protected Void doInBackground(Void... params) {

        log = "";
        File outFile = new File(DEFAULT_DESKTOP_AD_JSON_PATH);
        try {
            // Deleting first means the file never holds content from an earlier run.
            if (outFile.exists()) outFile.delete();
            String ad_url = AppState.INSTANCE.getSettings().getSettingsServerUrl() + "/download/Android/" + adFileName;

            boolean fileDownloadedSuccessfully = downloadFile(ad_url, outFile);

            if (fileDownloadedSuccessfully) {
                outFile.createNewFile();

                try {
                    String jsonString = FileUtils.getStringFromFile(outFile);
                    // Blank content is not parsed, which leaves adGson null.
                    if (jsonString.trim().length() > 0) readJson(jsonString);
                } catch (Exception e) {
                    // Errors while reading the file are rethrown unchecked instead of ending the
                    // task quietly.
                    throw new RuntimeException(e);
                }
            }

        } catch (java.io.IOException e) {
            return null;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // The listener always gets exactly one callback per task run, and it receives null when
        // nothing usable was parsed.
        mListener.onDesktopADUpdate(adGson);
    }

    public interface DesktopADUpdateListener {
        void onDesktopADUpdate(DesktopADCoupon desktopADCoupon);
    }

    /**
     * Gson fills these public fields by name from the JSON. Fields missing from the JSON keep 0 or
     * null.
     */
    public class DesktopADCoupon {
        public int sale;
        public int autoShowBaner;
        public int planningProjectVersion;

        public String promoCode;
    }
}
