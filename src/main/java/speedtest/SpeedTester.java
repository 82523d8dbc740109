/*
 * Runs a network download speed test and reports progress and results to a listener fragment.
 * Construction immediately starts ConfigFetchTask in the background. That task downloads one or
 * two configuration responses, parses client and server location, ISP data and the test address
 * into a SpeedResult, and pings the server. Then, on the UI thread, it starts threadCount
 * DownloadTask downloads on a fixed pool. Each download records its bytes and start time in a
 * shared ConnectionStats list and sums all connections' speeds for live updates; the last one to
 * finish computes the final speed and hands the result to deliverResult. canNotify and isStopped
 * query the listener fragment before callbacks.
 */
package speedtest;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.util.FileUtils;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.menu.mapview.MapViewFragment;

/**
 * One instance runs one test: the constructor launches it, and pendingDownloads is set only there,
 * so an instance cannot run a second test.
 */
public class SpeedTester {

    /**
     * Callbacks arrive on different threads: onServerInfo from the config task's background
     * thread, onError from a background or the UI thread, and onSpeedChanged and onResultReady on
     * the UI thread.
     */
    public interface SpeedTestListener {
        void onSpeedChanged(double speed);
        /**
         * The code here always passes false for isEarlyResult, and passes a null result when the
         * test stops or ends after the config step.
         */
        void onResultReady(SpeedResult result, boolean isEarlyResult);
        void onServerInfo(String serverLocation, String ping);
        void onError(String errorMessage);
    }

    /**
     * Holds one test's outcome. parseConfig creates it with id -1, zero speeds and empty ISP
     * fields, and later steps fill ping, ISP, rating and download speed through the setters.
     * Upload speed stays 0.0 because nothing sets it after construction.
     */
    public static class SpeedResult {

        private long ssid;
        private Date date;
        private String testUrl;
        private String ping;
        private String ip;
        private String city;
        private String country;
        private String serverCity;
        private double downloadSpeed;
        private double uploadSpeed;
        private String isp;
        private String ispRating;
        private String id;

        public SpeedResult (long ssid, Date date, String testUrl, String ping, String ip, String city, String country,
                            String serverCity, double downloadSpeed, double uploadSpeed, String isp, String ispRating, String id) {
            this.ssid = ssid;
            this.date = date;
            this.testUrl = testUrl;
            this.ping = ping;
            this.ip = ip;
            this.city = city;
            this.country = country;
            this.serverCity = serverCity;
            this.downloadSpeed = downloadSpeed;
            this.uploadSpeed = uploadSpeed;
            this.isp = isp;
            this.ispRating = ispRating;
            this.id = id;
        }

        /**
         * Returns the id field, which parseConfig fills with the Wi-Fi network name.
         */
        public String getSsid() {
            return id;
        }

        public double getDownloadSpeed() {
            return downloadSpeed;
        }

        public String getIsp() {
            return isp;
        }

        public String getIspRating() {
            return ispRating;
        }

        /**
         * Returns the long ssid field, which parseConfig sets to -1 and only setId changes.
         */
        public long getId() {
            return ssid;
        }


        public String getIp() {
            return ip;
        }

        public String getCity() {
            return city;
        }

        public String getPing() {
            return ping;
        }

        public String getCountry() {
            return country;
        }

        public String getServerCity() { return serverCity; }

        public String getTestUrl() {
            return testUrl;
        }

        public Date getDate() {
            return date;
        }

        public double getUploadSpeed() {
            return uploadSpeed;
        }

        public void setDownloadSpeed(double downloadSpeed) { this.downloadSpeed = downloadSpeed; }

        public void setIsp(String isp) { this.isp = isp; }

        public void setIspRating(String ispRating) {  this.ispRating = ispRating; }

        public void setId(long id) {  this.ssid = id; }

        public void setPing(String ping) { this.ping = ping; }
    }

    private SpeedTestListener listener;
    private Activity activity;
    private boolean fastOnly;
    private Map settings;
    private String serverUrl = "";
    /**
     * One ConnectionStats per download, in connection-number order; DownloadTask finds its own
     * entry at index connection number minus one.
     */
    private List connections = new ArrayList();
    /**
     * Sum of all connections' speeds in megabits per second. Download threads write it and
     * reportProgress reads it on the UI thread, hence volatile.
     */
    volatile double totalSpeed;
    /**
     * Downloads still running. It must equal the number of started tasks, since finishDownload
     * computes the final speed only when this reaches zero.
     */
    private int pendingDownloads;
    /**
     * Built by parseConfig, then completed by parseIsp, the ping step and finishDownload.
     */
    private SpeedResult result = null;
    /**
     * Set once an error has gone to the listener, so later failing downloads stay silent and, in
     * fastOnly mode, deliverResult sends no result.
     */
    private boolean errorShown ;
    private int threadCount;
    /**
     * Set when starting the downloads runs out of memory; isStopped then reports a stop whatever
     * the fragment says.
     */
    private boolean memoryError = false;

    boolean saveToFile = false; // writes the downloaded data to files and prints timings
    boolean useDefaultServer = true; // false switches to the own speed test server

    /**
     * listener must be a MapViewFragment when fastOnly is true and a SpeedTestFragment otherwise,
     * because canNotify, isStopped and deliverResult cast it to that type. It must be ready for
     * callbacks before construction ends, since the test starts here.
     */
    public SpeedTester(SpeedTestListener listener, Activity activity, boolean fastOnly, Map settings) {

        this.listener = listener;
        this.activity = activity;
        this.fastOnly = fastOnly;
        this.settings = settings;
        totalSpeed = 0;
        errorShown = false;

        // Eight parallel downloads. The two counts must stay equal, because each started task
        // decrements pendingDownloads exactly once.
        pendingDownloads = 8;
        threadCount = 8;

        String configUrls[] = null;
        // The full test also fetches the XML config that parseIsp reads ISP data from; fastOnly
        // needs only the JSON response with client info and the test address.
        if (!fastOnly) {
            configUrls = new String[] {
                    "https://api.fast.com/netflix/speedtest/v2?https=true&token=YOUR_FAST_COM_TOKEN&urlCount=5",
                    "https://www.speedtest.net/speedtest-config.php"
            };
        }
        else
            configUrls = new String[] {
                    "https://api.fast.com/netflix/speedtest/v2?https=true&token=YOUR_FAST_COM_TOKEN&urlCount=5"
            };

        // A server set in the settings replaces scheme and host of each config address, so
        // "https://www.speedtest.net/speedtest-config.php" becomes <server>/speedtest-config.php.
        String server = AppState.INSTANCE.getSettings().getSpeedTestServer();
        // With an empty setting, the public addresses are used unchanged.
        if (server.length() > 0)
            for (int i = 0; i < configUrls.length; i++)
                configUrls[i] = server + configUrls[i].replaceFirst("^https://[^/]+", "");

        // The empty array only satisfies the varargs call; fetchConfig works from the configUrls
        // field.
        new ConfigFetchTask(configUrls).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0] );
    }

    /**
     * Runs the whole setup off the UI thread and returns either the location text or a string
     * containing Error:, which onPostExecute checks for.
     */
    private class ConfigFetchTask extends AsyncTask {

        String[] configUrls;

        public ConfigFetchTask(String[] configUrls) {
            this.configUrls = configUrls;
        }
        @Override
        protected String doInBackground(Object[] params) {
            return fetchConfig((String[]) params );
        }

        /**
         * Fetches each address in order, keeping the XML config body in configXml and any other
         * body in response. The first failure to build, connect to or read an address returns an
         * Error: string and skips all later steps. Afterwards it parses, pings, informs the
         * listener and, unless stopped or in a fastOnly run without active scan, schedules the
         * downloads.
         */
        protected String fetchConfig(String... params) {

            String response = "";
            String configXml = "";

            if (configUrls != null){
                for (String myUrl : configUrls) {

                    URL url = null;
                    try {
                        url = new URL(myUrl);

                    } catch (MalformedURLException e) {
                        return "Error: " + e.getMessage();
                    }
                    HttpURLConnection urlConnection  = null;
                    try {
                        urlConnection = (HttpURLConnection) url.openConnection();
                        // Only the connect has a timeout; no read timeout is set, so a stalled
                        // read waits on the connection's default.
                        urlConnection.setConnectTimeout(5000); // 5 sec
                        urlConnection.connect();
                    } catch (IOException e) {
                        return "Error: " + e.getMessage();
                    }

                    BufferedInputStream in = null;
                    InputStream is = null;

                    // Without a charset parameter in Content-Type, the body is read as raw bytes.
                    // The config XML is decoded with the platform default charset once fully read,
                    // any other response as ISO-8859-1, one 1024-byte chunk at a time.
                    String charset = "UTF-8";
                    // Stays true unless a charset parameter is found below.
                    boolean rawBytes = true;

                    String contentType = urlConnection.getContentType();
                    if (contentType != null){
                        // Example: "application/json; charset=utf-8" splits into two values, and
                        // the second sets charset to utf-8 and selects the character reader.
                        String[] values = contentType.split(";");

                        if (contentType.trim().length() > 0) {
                            for (String value : values) {
                                value = value.trim();

                                if (value.toLowerCase().startsWith("charset=")) {
                                    rawBytes = false;
                                    charset = value.substring("charset=".length());
                                }
                            }
                        }
                    }

                    BufferedReader responseReader = null;

                    if (rawBytes) {

                        try {
                            is = urlConnection.getInputStream();
                            in = new BufferedInputStream(is);
                            byte[] buf = new byte[1024];
                            ByteArrayOutputStream configBytes = new ByteArrayOutputStream();
                            int n = 0;
                            while ((n = in.read(buf)) != -1) {

                                // The address decides where the bytes go, so a server set in the
                                // settings must keep the speedtest-config.php path for ISP parsing
                                // to work.
                                if (myUrl.toLowerCase().contains("speedtest-config.php".toLowerCase()))
                                    configBytes.write(buf, 0, n);
                                else
                                    response += new String(buf, 0, n, StandardCharsets.ISO_8859_1);
                            }
                            // For the JSON address configBytes is empty, so nothing is appended;
                            // the XML is decoded with the platform default charset.
                            configXml += configBytes.toString();

                        } catch (IOException e) {
                            return "Error: " + e.getMessage();
                        } finally {
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (final IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            urlConnection.disconnect();
                        }
                    } else {
                        try {
                            responseReader = new BufferedReader(new InputStreamReader(
                                    urlConnection.getInputStream(), charset));

                            int next;
                            final StringBuilder builderConfig = new StringBuilder();
                            final StringBuilder builder = new StringBuilder();
                            // Reads one character at a time, routed by the same address test as
                            // the raw path.
                            while ((next = responseReader.read()) >= 0) {
                                if (myUrl.toLowerCase().contains("speedtest-config.php".toLowerCase()))
                                    builderConfig.append((char) next);
                                else
                                    builder.append((char) next);
                            }

                            // Unlike the raw path, which appends, these replace earlier values,
                            // and only when something was read.
                            if (builderConfig.length() > 0) {
                                configXml = builderConfig.toString();
                            }
                            if (builder.length() > 0) {
                                response = builder.toString();
                            }

                        } catch (final Exception e) {
                            return "Error: " + e.getMessage();
                        } finally {
                            if (responseReader != null) {
                                try {
                                    responseReader.close();
                                } catch (IOException e) {
                                    urlConnection.disconnect();
                                    // Returning from the finally block replaces any value already
                                    // being returned with this Error: string.
                                    return "Error: " + e.getMessage();
                                }
                            }
                            urlConnection.disconnect();
                        }
                    }
                }
            }

            // parseConfig builds result and may set serverUrl. Its text goes back to
            // onPostExecute, which only looks for Error:.
            String configInfo = parseConfig(response);
            // An empty response gives an empty location, which passes this check.
            if (configInfo.trim().length() > 0 && configInfo.indexOf("Error:") != -1)
                return configInfo;

            if (!useDefaultServer) {
                serverUrl = "https://speedtest.examplevendor.example/";
            }

            // Ignore ISP for FastOnly
            if (!fastOnly) {
                // Parse ISP data
                configInfo = parseIsp(configXml);
                if (configInfo.indexOf("Error:") != -1) {
                    return configInfo;
                }
            }
            // Take server ping
            String ping;
            try {
                // extractHost throws for an address with no host, such as the empty serverUrl left
                // by an empty config response. That ends the test with an error, even in fastOnly
                // runs.
                String domainName = extractHost(serverUrl);
                if (fastOnly)
                    ping = "0";
                else
                    ping = pingHost("ping -c 1 -w 1 " + domainName,false); // the listener gets it in onServerInfo()
            } catch (URISyntaxException e) {
                return "Error: " + e.getMessage();
            }

            if (result != null) {
                result.setPing(ping);
                // Called from this background thread, not the UI thread.
                listener.onServerInfo(result.getCountry() + " " + result.getServerCity(), result.getPing());
            }
            // Without active scan, a fastOnly run only collects server info, and onPostExecute
            // then delivers a null result.
            if (fastOnly && !settings.isActiveScan())
                return configInfo;  // Stop after test server info is collected
            // A fragment that can no longer be notified, or that asked to stop, also skips the
            // downloads.
            if (!canNotify() || isStopped()) {
                return configInfo;
            }

            /******************* MULTI-THREAD TEST START *********************/

            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A new pool per run, with one thread per connection, so all downloads run
                        // at once.
                        ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(threadCount);
                        connections.clear();

                        for (int i = 1; i <= threadCount; i++) {
                            if (!useDefaultServer) {
                                UUID uuid = UUID.randomUUID();
                                String myrandom = uuid.toString();
                                // A fresh random value in the query gives each connection its own
                                // address.
                                serverUrl = "https://speedtest.examplevendor.example/buffer?size=19996672&add=" + myrandom;
                            }

                            connections.add(new ConnectionStats(new DownloadTask(), serverUrl, String.valueOf(i), executor));
                        }
                        // The tasks start once every connection is in the list, since each
                        // download reads all of them.
                        for (Object stats : connections)
                            ((ConnectionStats) stats).start();
                        // shutdown lets the submitted downloads finish but accepts no new tasks.
                        executor.shutdown();
                    } catch (OutOfMemoryError e) {
                        // isStopped now returns true, so any downloads already started leave their
                        // read loops at the next read.
                        memoryError = true;
                        AppState.INSTANCE.getActivity().showSnackbar(String.valueOf(AppState.INSTANCE.getActivity().getResources().getText(R.string.testDataTooLarge)), 0, true, true);
                    }
                }
            });

            return configInfo;
        }

        @Override
        protected void onPostExecute(Object o) {
            String info = (String) o;

            if (info.indexOf("Error:") != -1) {
                AppState.INSTANCE.getActivity().log("onPostExecute error: " + info);
                if (canNotify()) {
                    errorShown = true;
                    listener.onError(info);
                }
            }
            
            // A stopped test, or a fastOnly run that ended after the server info, gets a null
            // result; otherwise the result comes from finishDownload.
            if (isStopped()) {
                notifyResult(null);
            }
            else if (fastOnly && !settings.isActiveScan())
                notifyResult(null);
        }
    }
    
    /**
     * Both result paths go through deliverResult, so the listener gets results only after its
     * animation ends.
     */
    private void notifyResult(SpeedResult result) {
        deliverResult(result);
    }
    
    /**
     * new Handler() binds to the calling thread's Looper; every call here comes from onPostExecute
     * on the UI thread. It waits 500 ms, then checks every 100 ms until a SpeedTestFragment is no
     * longer animating before calling onResultReady. fastOnly listeners never count as busy.
     */
    public void deliverResult(SpeedResult result) {

        Handler handler = new Handler();

        // waits until the listener is no longer busy
        final Runnable r = new Runnable() {
            public void run() {
                boolean isBusy = fastOnly ? false : ((SpeedTestFragment) listener).isAnimating();
                // In fastOnly mode a shown error suppresses the result entirely; a full test still
                // gets its result after an error.
                boolean errorIsShown = fastOnly && errorShown;

                if (isBusy)
                    handler.postDelayed(this, 100);
                else if (!errorIsShown)
                    listener.onResultReady(result, false);
            }
        };

        handler.postDelayed(r, 500);
    }

    /**
     * Downloads one connection's stream for up to 15 seconds, updating its ConnectionStats and the
     * shared total as bytes arrive. The AsyncTask hooks forward to download, reportProgress and
     * finishDownload.
     */
    class DownloadTask extends AsyncTask {

        /**
         * Set in onPreExecute on the UI thread before download runs; it includes connection setup
         * and bounds the 15-second read loop.
         */
        long startTime;
        long lastReadTime;
        /**
         * Time of the last progress publish, advanced in 500 ms steps from startTime.
         */
        long lastProgressTime = 0;
        int count = 0;
        private Double oldspeed = 0.0;
        private Double speed = oldspeed;
        /**
         * Connection number as text, from 1 to threadCount.
         */
        private String connectionIndex;
        List data = new ArrayList();


        /**
         * params holds the address and the connection number. On failure it closes the streams,
         * disconnects and reports the first error among all connections. It returns null in every
         * case, so finishDownload still counts this connection.
         */
        protected String download(String... params) {

            String uri = params[0];
            connectionIndex = params[1];

            // *************************** SPEED TEST *****************************
            HttpURLConnection conn = null;
            BufferedInputStream in = null;
            InputStream is = null;
            FileOutputStream out = null;

            try {
                URL url = new URL(uri);
                conn = (HttpURLConnection) url.openConnection();
                conn.setConnectTimeout(5000);

                if (!useDefaultServer) {
                    conn.setDefaultUseCaches(false);
                    conn.setUseCaches(false);
                    conn.setRequestProperty("Cache-Control", "no-cache");
                    conn.setRequestProperty("Cache-Control", "no-store");
                    conn.setRequestProperty("Pragma", "no-cache");
                    conn.setRequestProperty("Pragma", "max-age=0");
                    conn.setRequestProperty("Accept-Encoding", "identity");
                    conn.setRequestProperty("If-Modified-Since", "Sat, 1 Jan 2000 00:00:00 GMT");
                    conn.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.94 Safari/537.4");
                }

                conn.connect();

                is = conn.getInputStream();
                in = new BufferedInputStream(is);
                File newFile = null;
                if (saveToFile) {
                    // Each connection writes its own file, replacing the file from an earlier run.
                    newFile = new File(MapLoader.DEFAULT_APP_DIR_PATH + "speedtest" + connectionIndex + ".data");
                    if (newFile.exists()) {
                        newFile.delete();
                    }
                    out = new FileOutputStream(newFile);
                }

                byte[] buf = new byte[4096];
                int n;
                long dcl=0;
                lastProgressTime = startTime;
                // All ConnectionStats are added before any task starts, so this entry exists.
                ConnectionStats stats = (ConnectionStats) connections.get(Integer.valueOf(connectionIndex)-1);
                // This start comes after the connect, unlike startTime, so per-connection speeds
                // cover only the transfer.
                stats.setStartTime(System.currentTimeMillis());

                // reads for at most 15 seconds or until the test is stopped
                while ((n = in.read(buf)) != -1 && (System.currentTimeMillis()-startTime)/1000 < 15 && !isStopped()) {
                    if (saveToFile)
                        out.write(buf, 0, n);
                    dcl += n;
                    lastReadTime = System.currentTimeMillis();

                    // This connection's own speed in binary megabits over whole elapsed seconds.
                    // Example: 2,097,152 bytes after 2 s gives 2 * 8 / 2 = 8. In the first second
                    // the divisor is zero, and the infinite value is zeroed.
                    double nspeed = dcl/1024.0/1024.0*8.0/((lastReadTime - startTime)/1000);

                    if (Double.isInfinite(nspeed))
                        nspeed = 0.0;
                    speed = nspeed;
                    ((ConnectionStats) connections.get(Integer.valueOf(connectionIndex)-1)).setBytes(dcl);

                    // Percent of the 15 seconds, in integer arithmetic. Example: 6 s gives 6 * 100
                    // / 15 = 40.
                    int progress = (int)((lastReadTime-startTime)/1000*100/15);
                    double sumSpeed = 0.0;
                    for (int i = 1; i <= threadCount; i++) {
                        // Sums every connection's average since its own start, in decimal megabits
                        // (bytes / 1,000,000 * 8). Example: 12,500,000 bytes after 5 s gives 20. A
                        // connection in its first second has a zero divisor and an infinite value,
                        // or NaN before its first bytes, which is zeroed.
                        double thisSpeed = ((ConnectionStats) connections.get(i - 1)).getBytes() / 1000000 * 8 / ((lastReadTime - ((ConnectionStats) connections.get(i - 1)).getStartTime()) / 1000);
                        if (Double.isInfinite(thisSpeed) || Double.isNaN(thisSpeed))
                            thisSpeed = 0.0;
                        sumSpeed += thisSpeed;
                    }
                    totalSpeed = sumSpeed;

                    ((ConnectionStats) connections.get(Integer.valueOf(connectionIndex)-1)).setSpeed(sumSpeed);
                    // Integer division makes the left side a whole number, so a publish needs at
                    // least 1000 ms since lastProgressTime, which then moves on by only 500 ms.
                    if ((System.currentTimeMillis() - lastProgressTime) / 1000 > 0.5) {
                        // reportProgress ignores these values and sends totalSpeed instead.
                        publishProgress(new String[] {progress+"", ""});
                        lastProgressTime += 500;
                    }
                }

                try {
                    in.close();
                    if (saveToFile && out != null) {
                        out.flush();
                        out.close();
                    }
                    // Only connection 2 prints the total time and file size.
                    if (saveToFile && connectionIndex.equals("2")) {
                        if(newFile.exists()) {
                            System.out.println("-------TOTAL TIME = " + (System.currentTimeMillis() - startTime)/1000 + " sec, filesize = " + FileUtils.getSize(newFile));
                        }
                        else{
                            System.out.println("-------ERROR: no downloaded file");
                        }
                    }
                } catch (final IOException f) {
                    f.printStackTrace();
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (final IOException f) {
                        f.printStackTrace();
                    }
                }
                conn.disconnect();
            } catch (Exception e) {

                if (in != null) {
                    try {
                        in.close();
                        if (saveToFile && out != null) out.close();
                    } catch (final IOException f) {
                        f.printStackTrace();
                    }
                }
                if (is != null) {
                    try {
                        is.close();
                    } catch (final IOException f) {
                        f.printStackTrace();
                    }
                }
                if (conn != null) {
                    conn.disconnect();
                }
                boolean report;
                // Locking on the tester means that, among concurrently failing connections, only
                // the first reports an error.
                synchronized (SpeedTester.this) {
                    report = canNotify()  && !errorShown;
                    if (report)
                        errorShown = true;
                }
                if (report) {
                    listener.onError(e.getMessage());
                }
            }

            return null;
        }

        /**
         * Runs on the UI thread for each finished connection, so the decrement needs no lock; only
         * the call that brings the count to zero reports.
         */
        protected void finishDownload(String string) {

            pendingDownloads--;

            if (pendingDownloads == 0) {

                double newTotalSpeed = 0.0;
                double speed = 0.0;
                long currentTime = System.currentTimeMillis();
                for (int i = 1; i <= threadCount; i++) {
                    // Each connection's average up to now, computed as in the live sum; a
                    // connection that ran under one second contributes 0.
                    double connSpeed = ((ConnectionStats) connections.get(i-1)).getBytes()/1000000*8 / ((currentTime - ((ConnectionStats) connections.get(i-1)).getStartTime())/1000);
                    if (Double.isInfinite(connSpeed) || Double.isNaN(connSpeed))
                        connSpeed = 0.0;
                    newTotalSpeed += connSpeed;
                    speed += ((ConnectionStats) connections.get(i-1)).getSpeed();
                }
                // Averages two estimates of the total: the stored per-read totals averaged over
                // connections, and the total recomputed now. Example: stored totals summing to 320
                // over 8 connections give 40, and a recomputed 36 gives (40 + 36) / 2 = 38.
                double finalSpeed= (speed/threadCount + newTotalSpeed)/2;
                
                // A test stopped during the downloads gets a null result; if the fragment cannot
                // be notified, nothing is delivered.
                if (canNotify() && !isStopped()) {
                    listener.onSpeedChanged(finalSpeed);
                    result.setDownloadSpeed(finalSpeed);
                    notifyResult(result);
                }
                else if (canNotify() && isStopped()) {
                    notifyResult(null);
                }
            } // if pending == 0
        }

        protected void reportProgress(String... prog) {
            if (canNotify() && !isStopped())
                listener.onSpeedChanged(totalSpeed);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
        }
        @Override
        protected Object doInBackground(Object[] params) {
            return download((String[]) params );
        }
        @Override
        protected void onPostExecute(Object o) {
            finishDownload((String) o);
        }
        @Override
        protected void onProgressUpdate(Object[] values) {
            reportProgress((String[]) values);
        }
    }

    /**
     * fastOnly needs a MapViewFragment still attached to its activity; otherwise a SpeedTestFragment with
     * its own listener set.
     */
    private boolean canNotify() {    // Speed Tester is initialized to show speed
        boolean can = true;

        if (fastOnly) {
            can = listener != null && ((MapViewFragment) listener).getActivity() != null;
        }
        else
            can =  listener != null && ((SpeedTestFragment) listener).getListener() != null;

        return can;
    }

    /**
     * Needs a non-null listener of the type matching fastOnly; after the memory flag, the
     * fragment's own stop flag decides.
     */
    private boolean isStopped() {
        boolean stopped = memoryError;	// out of mem error has top priority
        if (stopped)
            return true;

        if (fastOnly) {
            stopped = ((MapViewFragment) listener).getInterruptionStatus();
        }
        else
            stopped = ((SpeedTestFragment) listener).isStopRequested();

        return stopped;
    }

    /**
     * Reads the JSON config into location fields and the test address, builds a new result, and
     * returns "ip city > country serverCity", an empty string for an empty response, or an Error:
     * string. The result is built even for an empty response.
     */
    private String parseConfig(String response) {

        String location;
        String ip = "";
        String country = "";
        String city = "";
        String sCountry = "";
        String sCity = "";
        String fallbackCountry = "";

        if (response.trim().length() > 0) {

            JSONObject rootObject = null;
            try {
                rootObject = new JSONObject(response.trim());
            } catch (JSONException e) {
                return "Error: " + e.getMessage();
            }

            if (useDefaultServer) {
                // client.location is parsed as JSON a second time; a client without location gives
                // an empty string, that parse fails, and the config step ends with an error.
                JSONObject client = rootObject.optJSONObject("client");

                if (client != null) {
                    ip = client.optString("ip");
                    String clientInfo = client.optString("location");

                    JSONObject clientInfoObject = null;
                    try {
                        clientInfoObject = new JSONObject(clientInfo);
                        country = clientInfoObject.optString("country");
                        city = clientInfoObject.optString("city");

                    } catch (JSONException e) {
                        return "Error: " + e.getMessage();
                    }
                }
            } else {
                if (rootObject.optString("countryCode") != null)
                    fallbackCountry = "ExampleVendor";
                if (rootObject.optString("city") != null)
                    sCity = "CDN";
            }

            // Only the first target is used: its url becomes serverUrl for the ping and every
            // download, and its location gives the server country and city. An empty targets array
            // makes getJSONObject(0) throw, which ends with an error.
            JSONArray targets = rootObject.optJSONArray("targets");
            if (targets != null) {
                try {
                    JSONObject target = targets.getJSONObject(0);
                    serverUrl = target.optString("url");

                    String targetLocation = target.optString("location");

                    JSONObject infoTargetObject = null;
                    try {
                        infoTargetObject = new JSONObject(targetLocation);
                        sCountry = infoTargetObject.optString("country");
                        sCity = infoTargetObject.optString("city");

                    } catch (JSONException e) {
                        return "Error: " + e.getMessage();
                    }
                } catch (JSONException e) {
                    return "Error: " + e.getMessage();
                }
                if (sCountry.equals("Netflix")) { // no server location, the client country is kept
                    sCity = "";
                } else {    // server location
                    country = sCountry;
                }
            }
            else
                country = fallbackCountry;
            location = ip + " " + city + "   >   " + country + " " + sCity;
        }
        else
            location = "";

        String ssid = getWifiSsid();
        // Each call replaces the earlier result. The network name goes in the id slot, the long
        // ssid starts at -1, and ping stays "0" until the ping step.
        this.result = new SpeedResult(-1,new Date(), serverUrl, "0", ip, city, country, sCity, 0.0, 0.0,"","", ssid);
        return location;
    }

    /**
     * Takes the text from the first ip= up to three characters before <server-config, and reads
     * quoted attribute values from it. It stores ISP and rating in result and returns them joined
     * by a space.
     */
    private String parseIsp(String xmlExpression) {

        String isp = "";
        String rating = "";
        String subServer = "";
        String name = "";

        // No XML, or XML without the expected markers, gives ISP "?" and rating "0".
        if (xmlExpression.trim().length() == 0 || xmlExpression.indexOf("ip=") == -1
                || xmlExpression.indexOf("<server-config") - 3 < xmlExpression.indexOf("ip=")) {
            isp = "?";
            rating = "0";
        }
        else {
            subServer = xmlExpression.substring(xmlExpression.indexOf("ip="), xmlExpression.indexOf("<server-config") - 3).trim();
            // Splitting on runs of quotes alternates names and values: ip="a" isp="b"
            // isprating="c" gives ip=, a, isp=, b, isprating=, c, so each trimmed name is followed
            // by its value.
            String[] elements = subServer.split("[\"]+");

            // Stopping one short of the end keeps elements[i + 1] in range; a missing attribute
            // leaves its value empty.
            for (int i = 0; i < elements.length - 1; i++) {
                name = elements[i].trim();
                if (name.equals("isp="))
                    isp = elements[i + 1];
                if (name.equals("isprating="))
                    rating = elements[i + 1];
            }
        }

        if (result != null) {
            result.setIsp(isp);
            result.setIspRating(rating);
        }

        return isp + " " + rating;
    }

    /**
     * Returns an empty string when no controller, manager or connection info is available.
     */
    private String getWifiSsid() {
        String ssid = "";
        WifiInfo wifiInfo;

        if (AppState.INSTANCE.getWifiController() != null) {
            WifiManager wifiManager = AppState.INSTANCE.getWifiController().getWifiManager();
            if (wifiManager != null) {
                wifiInfo = wifiManager.getConnectionInfo();
                if (wifiInfo != null) {
                    // getSSID wraps a name in double quotes, which this turns into spaces and
                    // trims away. Android reports <unknown ssid> when it withholds the name, and
                    // the activity's fallback is used then.
                    ssid = wifiInfo.getSSID().replace('"', ' ').trim();
                    if (ssid.equals("<unknown ssid>")) {
                        ssid = AppState.INSTANCE.getActivity().getFallbackSsid();
                    }
                }
            }
        }
        return ssid;
    }

    /**
     * Per-connection record shared across threads: its own task writes bytes, start time and
     * speed, and every task reads all entries to sum speeds.
     */
    private class ConnectionStats {
        private double speed = 0.0;     // total speed of all connections at the last read of this one
        /**
         * Bytes read so far, kept as a double so the speed sums divide in floating point.
         */
        private double bytes = 0.0;
        private long startTime;
        private DownloadTask task;

        private String[] params;
        private ThreadPoolExecutor executor;

        ConnectionStats(DownloadTask task, String serverUrl, String connectionNo, ThreadPoolExecutor executor) {
            this.task = task;
            this.params = new String[] {serverUrl, connectionNo};
            this.executor = executor;
        }

        void start() {
            // Called from the setup Runnable on the UI thread.
            this.task.executeOnExecutor((ThreadPoolExecutor) executor, params);
        }

        public double getSpeed() {
            return speed;
        }

        public double getBytes() {
            return bytes;
        }

        public long getStartTime() {
            return startTime;
        }

        public void setSpeed(double speed) {
            this.speed = speed;
        }

        public void setBytes(double bytes) { this.bytes = bytes; }

        public void setStartTime(long startTime) { this.startTime = startTime; }
    } // class ConnectionStats

    public static String extractHost(String url) throws URISyntaxException {
        try {
            URI domain = new URI(url);
            String root = domain.getHost();

            if (root.startsWith("www.")) {
                root = root.substring(4);
                return root;
            }
            else
                return root;
        } catch (Exception e) {
            String err = "Wrong domain: " + url;
            AppState.INSTANCE.getActivity().reportError(err);
            throw new URISyntaxException(err, "");
        }
    }

    /**
     * Runs the command, through su -c when withSu is set, reads all its standard output, and
     * returns the integer part of the first time= value. It returns ? when there is no output, no
     * time=, or parsing fails.
     */
    public static String pingHost(String cmd, boolean withSu) {
        String s = "";

        try {
            String[] command = null;
            Process proc = null;

            if (!withSu){
                proc = Runtime.getRuntime().exec(cmd);
            }
            else {
                command = new String[] {"su", "-c", cmd};
                proc = Runtime.getRuntime().exec(command);
            }
            BufferedReader reader =  new BufferedReader(new InputStreamReader(proc.getInputStream()));

            String line = "";
            while ((line = reader.readLine()) != null) {
                s += line + "\n";
            }

            proc.destroy();

            if (s.equals("")) {
                return "?";
            } else {
                int curTimeIndex = s.indexOf("time=");
                if (curTimeIndex == -1)
                    return "?";
                String strTime = s.substring(curTimeIndex + 5, curTimeIndex + 15).trim();	// e.g. 0.164 ms ... 1000 ms
                // Example: "time=23.4 ms" gives strTime "23.4 ms", timeValue "23.4" and the result
                // 23. No space within the next 10 characters, or output ending too soon after
                // time=, throws and yields ?.
                String timeValue = strTime.substring(0, strTime.indexOf(" ")).trim();

                // only the integer part is kept
                int dotIndex = timeValue.indexOf(".");
                if (dotIndex != -1)
                    return timeValue.substring(0, dotIndex);

                int commaIndex = timeValue.indexOf(",");
                // A comma decimal separator is cut off the same way.
                if (commaIndex != -1)
                    timeValue = timeValue.substring(0, commaIndex);

                return timeValue;
            }
        }
        catch (Exception e) {
            return "?";
        }
    }
}
