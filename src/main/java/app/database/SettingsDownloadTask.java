/*
 * Fetches a JSON settings document on a background thread and saves it as AndroidSettings.json in
 * the app's files directory. It then parses the file with Gson into SettingsData and hands the
 * result to the listener. doInBackground runs downloadSettings, which deletes the old file,
 * downloads afresh and parses. onPostExecute then passes the result to listener.onResult on the
 * main thread. settings stays null when there is no network, when the download or parsing fails,
 * or when no non-blank braced content is found, so the listener must accept null.
 */
package app.database;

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

public class SettingsDownloadTask extends AsyncTask<Void, Void, Void> {

    private SettingsListener listener;

    public static class SettingsData {
        public int sale;
        public String promoCode;
        public int autoShowBaner;
        public int planningProjectVersion;
    }

    private SettingsData settings = null;
    private String errorMessage;
    /**
     * Evaluated when the class loads, so the activity in AppState must already exist before this
     * class is first used.
     */
    public static final String settingsFilePath = AppState.INSTANCE.getActivity().getFilesDir() + File.separator + "AndroidSettings.json";
    int requestId;

    public SettingsDownloadTask(SettingsListener listener, int requestId) {
        this.listener = listener;
        this.requestId = requestId;
    }

    private void closeQuietly(HttpURLConnection conn, BufferedReader reader) {
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
            }
        }
        if (conn != null) conn.disconnect();
    }

    /**
     * Each line is written without its line break, using the platform default charset. For
     * example, "{\n \"sale\": 1\n}" is saved as "{ \"sale\": 1}", which Gson still parses. The
     * connect and read timeouts are 5 s each.
     */
    private boolean downloadFile(String url, File localFile) {

        if (!AppState.INSTANCE.getActivity().isNetworkAvailable()) return false;

        String str;
        HttpURLConnection urlConnection = null;
        BufferedReader reader = null;
        FileOutputStream output = null;

        try {
            URL uri = new URL(url);
            urlConnection = (HttpURLConnection) uri.openConnection();
            if (urlConnection != null) {
                urlConnection.setConnectTimeout(5000);
                urlConnection.setReadTimeout(5000);
                urlConnection.connect();

                output = new FileOutputStream(localFile.getAbsoluteFile());
                reader = new BufferedReader(new InputStreamReader(urlConnection.getInputStream()));
                while ((str = reader.readLine()) != null) {
                    output.write(str.getBytes());
                }
            }
        } catch (MalformedURLException e) {
            return false;

        } catch (IOException e) {
            // Sets errorMessage before reporting false. downloadSettings then returns early, and
            // settings stays null.
            closeQuietly(urlConnection, reader);
            errorMessage = e.getMessage();
            return false;
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }
        closeQuietly(urlConnection, reader);
        return true;
    }

    /**
     * serializeNulls only affects writing JSON, not reading it. Fields missing from the JSON keep
     * Java defaults (0 or null), and a parse exception leaves settings unchanged.
     */
    private void parseSettings(String settingsJson) {
        Gson gson = new GsonBuilder().serializeNulls().create();
        try {
            settings = gson.fromJson(settingsJson, SettingsData.class);
        } catch (Exception e) {
            return;
        }
    }


    protected Void downloadSettings(Void... param) {
        File file;
        String downloadUrlSettings = "https://settings.example/download/Android/AndroidSettings.json";
        errorMessage = "";
        try {
            file = new File(settingsFilePath);
            if (file.exists()) {
                file.delete();
            }

            if (!downloadFile(downloadUrlSettings, file)) return null;

            // After a real download the file already exists and this call does nothing. It only
            // creates an empty file when no connection object was produced.
            file.createNewFile();
        } catch(IOException e){
            return null;
        }

        try {
            // Load all content of the json file to string
            String settingsJson = FileUtils.extractBracedContent(FileUtils.readFileToString(file));
            if (settingsJson != null) {
                if (settingsJson.trim().length() > 0) parseSettings(settingsJson);
            }

        } catch (Exception e) {
            // Failures while reading the saved file surface as an unchecked exception on the
            // background thread rather than as a null result.
            throw new RuntimeException(e);
        }
        return null;
    }

    /**
     * Runs on the main thread via onPostExecute and passes the possibly null settings; the Void
     * result is ignored.
     */
    protected void deliverResult(Void result) {
        listener.onResult(settings);
    }

    @Override
    protected Void doInBackground(Void... params) {
        return downloadSettings(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        deliverResult(result);
    }

    public interface SettingsListener {
        void onResult(SettingsData settings);
    }
}
