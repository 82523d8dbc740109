/*
 * Measures download speed in stages: a background task fetches a fast.com test-server descriptor
 * (and, outside active scanning, a speedtest.net config for ISP data), builds a
 * SpeedTestTaskResult and pings the server. It then, on the UI thread, launches resultScans
 * parallel DownloadFileFromURL tasks through SpeedTestTask wrappers on a fixed pool. Each download
 * publishes its byte count and start time in its wrapper and refreshes the shared tempRealSpeed
 * shown by the speedometer; the last one to finish, counted down by totalScans, merges all figures
 * into the final speed and delivers the result through a Handler that waits out the pie-chart
 * animation. The listener must be a SpeedTestFragment, or a MapViewFragment when active scanning,
 * because the interruption and liveness checks cast it.
 */
package com.lansatec.netspot.speedtest;

import android.app.Activity;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Handler;

import com.lansatec.netspot.AppState;
import com.lansatec.netspot.R;
import com.lansatec.netspot.core.map.Map;
import com.lansatec.netspot.core.map.maploader.MapLoader;
import com.lansatec.netspot.menu.mapview.MapViewFragment;
import com.lansatec.netspot.util.FileUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//Download speed test: obtains the test url from api.fast.com, then measures the speed with several parallel downloads.
public class TestSpeedFast {
    private static final String TAG = "TestSpeedFast";
    private static final String newUrlInt = "speedtest.vendor.example";//host only, no scheme here
    /**
     * Base of the test url in non-fast.com mode; each download task appends
     * buffer?size=...&add=<random UUID> to it, so every request has a distinct query.
     */
    private static final String newUrl    = "https://" + newUrlInt + "/";
    /**
     * Number of parallel downloads; it seeds both totalScans, counted down as tasks end, and
     * resultScans, the pool size and loop bound.
     */
    private static final int SPEED_TEST_THREADS_COUNT = 8;

    private double   maxSpeed;

    //---- constructor                    obtain url list, then parse it to get the test server url
    public TestSpeedFast(SpeedTestParsedListener speedTestParsedListener, Activity activity, boolean activeScanning, Map map) {
        mSpeedTestParsedListener = speedTestParsedListener;
        this.activity            = activity;//used to start the download tasks on the main thread
        mActiveScan              = activeScanning;
        mMap                     = map;

        // Per-run state reset: totalScans reaches 0 only when every one of the resultScans
        // downloads has posted its result.
        tempRealSpeed            = 0.0;
        alwaysError              = false;
        totalScans               = SPEED_TEST_THREADS_COUNT;
        resultScans              = SPEED_TEST_THREADS_COUNT;

        String[] sites;
        // Active scanning fetches only the fast.com descriptor, so url2str stays empty and the ISP
        // step is skipped for it.
        if(!activeScanning)
            sites  = new String[]{"https://api.fast.com/netflix/speedtest/v2?https=true&token=YOUR_FAST_COM_TOKEN&urlCount=5", "https://www.speedtest.net/speedtest-config.php"};
        else
            sites  = new String[]{"https://api.fast.com/netflix/speedtest/v2?https=true&token=YOUR_FAST_COM_TOKEN&urlCount=5"};//scanning - obtain url only
        // The fetch runs on the shared AsyncTask pool, so the constructor returns at once and
        // results arrive later through the listener.
        new DownloadWebPageTask(sites).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    // params
    private Activity activity;
    private SpeedTestParsedListener mSpeedTestParsedListener;
    /**
     * Test server address: set from the first fast.com target by parseResponse, replaced by newUrl
     * or per-task buffer urls when isFastComMode is false, and used for both ping and downloads.
     */
    private String url = "";
    /**
     * Filled on the UI thread before any task starts; download threads index it by task number
     * minus one, so it must hold all resultScans entries first.
     */
    private List <SpeedTestTask> speedTestTasksArray = new ArrayList<>();
    /**
     * Created by parseResponse; the ping and ISP steps check it for null before writing into it.
     */
    private SpeedTestTaskResult mSpeedTestTaskResult = null;
    /**
     * Set when starting the downloads runs out of memory; isInterruption then reports true for the
     * rest of the run.
     */
    private boolean outOfMemoryStop = false;

    //----OUTER INTERFACE
    public interface SpeedTestParsedListener {
        /**
         * onNewSpeedTestData receives the finished result, or null when stopped; onUpdateTestData
         * receives live and final speeds; onError may be called from a download's background
         * thread.
         */
        void onNewSpeedTestData(SpeedTestTaskResult speedTestTaskResult, boolean active);
        void onUpdateTestData(double speed);
        void onUpdateServerAndPing(String server, String ping);
        void onToastFromBackground(String message);
        void onError(String error);
    }


    //----1. parse all urls, get needed, obtain ping, display progress, start testing
    private class DownloadWebPageTask extends AsyncTask<String, Void, String> {
        /**
         * Holds every pre-download network step in one background call; any failure comes back as
         * a string containing "Error:", which later steps and onPostExecute detect by substring.
         */
        String[] urls;
        public DownloadWebPageTask(String[] urls){
            this.urls = urls;
        }

        @Override
        protected String doInBackground(String... params) {
            //urls: get url from api.fast.com & ISP info from speedtest.net
            String url1str = "";
            String url2str = "";

            String log = "";
            // Urls are fetched in order and the first connection or read failure ends the whole
            // task with an error string, so the speedtest.net request is not made when the
            // fast.com one fails.
            if(urls != null && urls.length > 0) {//-------------------------------------------------
                for (String u : urls) {
                    URL url;
                    try {
                        url = new URL(u);
                    } catch (MalformedURLException e) {
                        return ("Error: " + e.getMessage());
                    }

                    // Create an HTTP connection
                    HttpURLConnection urlConn;
                    try {
                        urlConn = (HttpURLConnection) url.openConnection();
                        urlConn.setConnectTimeout(5000);
                        urlConn.connect();
                    } catch (IOException e) {
                        return ("Error: " + e.getMessage());
                    }

                    // Get the charset from the Content-Type header. The content may be any text
                    // type (text/html, text/plain etc.)
                    String charset = "UTF-8";
                    boolean quickDirtyFix = false;//true when the header names a charset
                    String contentType = urlConn.getContentType();
                    if (contentType != null && contentType.trim().length() > 0) {
                        // Example: "application/json; charset=utf-8" splits into two params, the
                        // second yields charset "utf-8", and the reader path below is taken.
                        for (String param : contentType.split(";")) {
                            param = param.trim();
                            if (param.toLowerCase().startsWith("charset=")) {
                                charset = param.substring("charset=".length());
                                quickDirtyFix = true;
                            }
                        }
                    }
                    if (!quickDirtyFix) {
                        // no charset given - read raw bytes
                        BufferedInputStream bis = null;
                        InputStream in = null;
                        try {//-----input stream
                            in = urlConn.getInputStream();//InputStream
                            bis = new BufferedInputStream(in);
                            int read = 0;
                            int bufSize = 1024;
                            byte[] buffer = new byte[bufSize];
                            ByteArrayOutputStream configBytes = new ByteArrayOutputStream();
                            while ((read = bis.read(buffer)) != -1) {
                                // A body's destination depends only on whether its url contains
                                // the config page name, which keeps each site's text separate.
                                if (u.toLowerCase().contains("speedtest-config.php".toLowerCase())) {//for speedtest.net
                                    // Decoded with the platform default charset once fully read.
                                    configBytes.write(buffer, 0, read);
                                } else {//fast.com
                                    url1str = url1str + new String(buffer, 0, read, StandardCharsets.ISO_8859_1);//since response may include Non-printable symbols
                                }
                            }
                            url2str = url2str + configBytes.toString();
                        } catch (IOException e) {
                            return ("Error: " + e.getMessage());
                        } finally {
                            if (bis != null) {
                                try {
                                    bis.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (in != null) {
                                try {
                                    in.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            // Disconnect the connection
                            urlConn.disconnect();
                        }
                    }
                    else {
                        // Create a reader using the charset
                        Reader reader = null;
                        try {
                            try {
                                reader = new BufferedReader(
                                        new InputStreamReader(urlConn.getInputStream(), charset));
                                int read;
                                StringBuilder urlLocal1 = new StringBuilder();
                                StringBuilder urlLocal2 = new StringBuilder();
                                long start = System.nanoTime();
                                while ((read = reader.read()) >= 0) {
                                    if (u.toLowerCase().contains("speedtest-config.php".toLowerCase())) {//for speedtest.net
                                        urlLocal2.append((char) read);
                                    } else {//fast.com
                                        urlLocal1.append((char) read);
                                    }
                                }
                                long elapsedTime = System.nanoTime() - start;
                                log = (elapsedTime / 1000000) + " ms" + u;

                                // Only a non-empty body replaces the stored string, so a pass for
                                // one site never clears the other site's text.
                                if (urlLocal2.length() > 0) {
                                    url2str = urlLocal2.toString();
                                }
                                if (urlLocal1.length() > 0)
                                    url1str = urlLocal1.toString();

                                reader.close();
                            } catch (Exception e) {
                                if (reader != null) {
                                    reader.close();
                                }
                                return ("Error: " + e.getMessage());
                            }
                        } catch (IOException e) {
                            return ("Error: " + e.getMessage());
                        } finally {
                            // Disconnect the connection
                            urlConn.disconnect();
                        }
                    }
                }//for urls
            }//-------------------------------------------------

            String ResultStatus = "";

            //---response for fast.com
            ResultStatus = parseResponse(url1str);//obtain url of server
            // parseResponse returns either a readable client/server line or an error string; only
            // the latter stops the task.
            if(ResultStatus.trim().length()>0){
                if(ResultStatus.indexOf("Error:")!=-1){
                    return ResultStatus;//---
                }
            }
            // set url
           if(!isFastComMode){
               url = newUrl;
           }
            if(!mActiveScan){//----not active scanning
                //---parse response for speedtest.net - for ISP info only
                ResultStatus = parseResponseISP(url2str);
                if(ResultStatus.indexOf("Error:")!=-1){
                    return ResultStatus;//---
                }
            }

            {//------------------------------------------------
                {//----#######################################    ping
                    try {
                        // An empty or hostless url makes getDomainName toast and throw, ending the
                        // task with an error; for example an empty fast.com body leaves url as "".
                        String domainName = getDomainName(url);
                        String cmd;
                        String ping = mActiveScan?"0":null;    //does not calculate ping for active scanning
                        if (ping == null) {
                            // -c 1 sends one echo request and -w 1 caps the whole run at one
                            // second, so getPingInfo waits about a second at most.
                            cmd     = "ping -c 1 -w 1 " + domainName;
                            ping    = getPingInfo(cmd, false);
                        }

                        // The server shown to the user is the parsed country plus town, not the
                        // host name.
                        if(mSpeedTestTaskResult!=null) {
                            mSpeedTestTaskResult.setPing(ping);
                            mSpeedTestParsedListener.onUpdateServerAndPing(mSpeedTestTaskResult.getRemoteCoutry()+" "+mSpeedTestTaskResult.getRemoteTown(), mSpeedTestTaskResult.getPing());
                        }
                    }
                    catch (java.net.URISyntaxException e) {
                        return ("Error: " + e.getMessage());
                    }
                }//----#######################################

                // Downloads run for a normal test, or for an active scan only while the map still
                // has active scanning enabled; otherwise onPostExecute sends a null result.
                if((!mActiveScan || mMap.getActiveScanEnabled())){
                    // start tests
                    if(isFragmentLive() && !isInterruption()){
                        // AsyncTask execution has to be started from the main thread, so task
                        // creation and start are posted there; this block runs after
                        // doInBackground has returned.
                        activity.runOnUiThread(new Runnable() {
                                                   @Override
                                                   public void run() {
                                                       try {
                                                           // A fixed pool of resultScans threads lets all
                                                           // downloads run at once instead of queuing on the
                                                           // shared AsyncTask pool.
                                                           ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newFixedThreadPool(resultScans);//restricts number of simultaneous threads
                                                           speedTestTasksArray.clear();
                                                           // Tasks are numbered 1..resultScans; that number
                                                           // travels as the second execute argument and equals
                                                           // the list index plus one.
                                                           for (int j = 1; j <= resultScans; j++) {     //fast.com - Download from server netflix
                                                               if(!isFastComMode){
                                                                   UUID dd = UUID.randomUUID();
                                                                   // A fresh UUID per task makes every url distinct,
                                                                   // e.g. base + "buffer?size=" + BUFFER_SIZE_LEN +
                                                                   // "&add=" + a random UUID.
                                                                   url = newUrl + "buffer?size="+BUFFER_SIZE_LEN+"&add="+dd.toString();
                                                               }
                                                               speedTestTasksArray.add(new SpeedTestTask(new DownloadFileFromURL(), url, String.valueOf(j), executor));
                                                           }
                                                           // All tasks are added before any starts, because a
                                                           // running download reads other tasks' entries by
                                                           // index.
                                                           for (SpeedTestTask task : speedTestTasksArray) {
                                                               task.start();
                                                           }
                                                           // shutdown lets the submitted downloads finish but
                                                           // accepts no further work.
                                                           executor.shutdown();
                                                       }
                                                       catch (OutOfMemoryError ex){
                                                           // The flag makes isInterruption true, so running
                                                           // downloads stop and later callbacks deliver a null
                                                           // result.
                                                           outOfMemoryStop = true;
                                                           AppState main = AppState.INSTANCE;
                                                           String s = String.valueOf(main.getActivity().getResources().getText(R.string.outOfMemoryForSpeed));
                                                           main.getActivity().showSnackbar(s, 0, true, true);
                                                       }
                                                   }
                                               }
                        );
                    }//----

                }//----
            }//------------------------------------------------
           return ResultStatus;//---
        }

        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
            // Errors reach the listener only while the UI is attached; setting alwaysError also
            // silences later download errors and, in active scanning, stops any result from being
            // delivered.
            if (result.indexOf("Error:") != -1) {
                AppState.INSTANCE.getActivity().debugMarkerOperation("onPostExecute error: "+result);
                if(isFragmentLive()) {
                    alwaysError = true;
                    mSpeedTestParsedListener.onError(result);
                }
            }
            // A stopped test still goes through updateData so the listener receives a null result.
            if(isInterruption()){
                updateData(null);
                return;
            }
            if(mActiveScan && !mMap.getActiveScanEnabled()){
                updateData(null);
            }
        }
    }

    //----parse the fast.com response: client and server location, test url
    private String parseResponse(String strResponse){
        String ResultURL = "";
        String serverLoc= "";
        String serverLocIn = "";
        String serverLocDefault = "";//used when the response has no targets
        String ClientLoc= "";
        String ClientLocIn = "";
        String ClientPublicIP = "";
        if(strResponse.trim().length()>0) {

            //fast.com
            JSONObject jObject = null;
            try {
                // Any body that is not a JSON object ends parsing with an error.
                jObject = new JSONObject(strResponse.trim());
            } catch (JSONException e) {
                return ("Error: " + e.getMessage());
            }

            if(isFastComMode) {
                //---------client, fast.com
                JSONObject clientSTR = jObject.optJSONObject("client");
                if (clientSTR != null) {
                    ClientPublicIP = clientSTR.optString("ip");
                    JSONObject cl = null;
                    try {
                        // location is read as text and parsed again, which also works for a nested
                        // object since optString returns its JSON text; a missing location gives
                        // "", which fails to parse and returns an error.
                        cl = new JSONObject(clientSTR.optString("location"));
                        ClientLoc = cl.optString("country");
                        ClientLocIn = cl.optString("city");
                    } catch (JSONException e) {
                        return ("Error: " + e.getMessage());
                    }
                }
            }else{
                //---------own server
                if(jObject.optString("countryCode") != null) {
                    serverLocDefault = "Vendor";
                }
                if(jObject.optString("city") != null) {
                    serverLocIn = "CDN";
                }
            }

            //---------server & url, fast.com
            JSONArray arrayOfServer = jObject.optJSONArray("targets");
            if(arrayOfServer != null) {
                JSONObject server;
                try {
                    // Only the first target is used; an empty targets array throws here and
                    // returns an error.
                    server = arrayOfServer.getJSONObject(0);//fast.com
                    url = server.optString("url");

                    try {
                        JSONObject certifiedServer = new JSONObject(server.optString("location"));
                        serverLoc = certifiedServer.optString("country");
                        serverLocIn = certifiedServer.optString("city");
                    } catch (JSONException e) {
                        return ("Error: " + e.getMessage());
                    }
                } catch (JSONException e) {
                    return ("Error: " + e.getMessage());
                }
                // When the target's country reads that literal, the client's country is shown
                // instead and the town is dropped.
                if(serverLoc.equals("Netflix")){
                    serverLoc = ClientLoc;
                    serverLocIn = "";
                }
            }else{
                // With no targets array the server country falls back to serverLocDefault, which
                // stays empty in fast.com mode.
                serverLoc = serverLocDefault;
            }
            //------
            ResultURL =  ClientPublicIP + " " + ClientLocIn + "   >   " + serverLoc + " " + serverLocIn;
        }
        // The result object is built even for an empty body, with ping "0" and blank ISP fields
        // until the ping and ISP steps fill them; id starts at -1 and both speeds at 0.
        String AP = getConnectedAP();
        mSpeedTestTaskResult = new SpeedTestTaskResult(-1,
                                                        new Date(),
                                                        url,         /*Server*/
                                                        "0",/*Ping*/
                                                        ClientPublicIP,/*local ip*/
                                                        ClientLocIn,   /*local town*/
                                                        serverLoc,     /*remote coutry*/
                                                        serverLocIn,   /*remote town*/
                                                        0,           /*RX*/
                                                        0,           /*TX*/
                                                        "",          /*ISP*/
                                                        "",          /*ISP rating*/
                                                        AP);         /*Connected AP ssid*/
        return ResultURL;
    }

    //---ssid
    private String getConnectedAP() {
        // Returns "" whenever the wifi controller, manager or connection info is missing. Quotes
        // become spaces and are trimmed, so "\"Home\"" gives Home; an unknown SSID is replaced by
        // the carrier name.
        if(AppState.INSTANCE.getWifiController()!=null) {
            WifiManager m = AppState.INSTANCE.getWifiController().getWifiManager();
            if(m!=null) {
                WifiInfo wifiInfo = m.getConnectionInfo();
                if(wifiInfo != null){
                    String ssid = wifiInfo.getSSID();
                    ssid = ssid.replace('"',' ').trim();
                    if(ssid.equals("<unknown ssid>"))
                        ssid = AppState.INSTANCE.getActivity().getCarrierName();
                    return ssid;
                }
            }
        }
        return "";
    }
    //parse ISP info from the speedtest.net config
    private String parseResponseISP(String strResponse){
        String ISP      = "";
        String ISPRation= "";
        int startIdx = strResponse.indexOf("ip=");
        int endIdx = strResponse.indexOf("<server-config")-3;
        // With no config text, or no client info in it, the ISP is "?" and its rating is "0".
        if(strResponse.trim().length() == 0 || startIdx < 0 || endIdx < startIdx){
            ISP = "?";
            ISPRation = "0";
        }else{
            //---------client info,  speedtest.net
            String str = strResponse.substring(startIdx, endIdx);
            String[] arr = str.trim().split("[\"]+");
            // Stopping at length-1 keeps arr[i+1] in range; a name in the last slot, with no value
            // after it, is ignored.
            for(int i=0;i< arr.length-1;i++) {
                if(arr[i].trim().equals("isp=")){
                    ISP = arr[i+1];
                }
                if(arr[i].trim().equals("isprating=")){
                    ISPRation = arr[i+1];
                }
            }
        }
        if(mSpeedTestTaskResult != null) {
            mSpeedTestTaskResult.setISP(ISP);
            mSpeedTestTaskResult.setISPRating(ISPRation);
        }
        return ISP+" "+ISPRation;
    }

    //ping
    public static String getPingInfo(String command, boolean asRoot) {
        // Runs the command, joins its stdout and returns the whole-number part of the first
        // "time=" value, or "?" for no output, no time= or any exception. Example: "time=23.4 ms"
        // takes ten characters after time=, trims to "23.4 ms", cuts at the first space to "23.4",
        // then at the dot to "23"; too short a tail or no space makes substring throw, giving "?".
        String lineResult = "";
        int startIdx;
        int endIdx;
        try {
            Process process;
            if (!asRoot) {
                process = Runtime.getRuntime().exec(command);
            } else {
                // With asRoot the command runs through su -c.
                process = Runtime.getRuntime().exec(new String[]{"su","-c",command});
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            String resultLine = "";
            while ((line = in.readLine()) != null) {
                resultLine += line + "\n";
            }
            // readLine returned null, so the output has ended and destroy only releases the
            // process.
            process.destroy();

            if(resultLine.equals("")){//----error
                lineResult = "?";
            }
            else{//---  ok, get ping

                startIdx = resultLine.indexOf("time=");
                if (startIdx == -1)
                    return "?";
                endIdx = startIdx + "time=".length();

                lineResult = resultLine.substring(endIdx, endIdx+10);
                lineResult = lineResult.trim();

                String newString = lineResult.substring(0, lineResult.indexOf(" ")).trim();
                int idx = newString.indexOf(".");
                if(idx!=-1){
                    lineResult = newString.substring(0,idx);
                }
                else{
                    // A comma decimal separator is cut the same way, e.g. "23,4" gives "23".
                    idx = newString.indexOf(",");
                    if(idx!=-1){
                        lineResult = newString.substring(0,idx);
                    }
                    else{
                        lineResult = newString;
                    }
                }
            }
        } catch (Exception e) {
            lineResult = "?";
        }
        return lineResult;
    }

    // test ping here
    private boolean executeCommand(){
        System.out.println("executeCommand");
        Runtime runtime = Runtime.getRuntime();
        Process  mIpAddrProcess = null;
        int mExitValue = 1;
        try{
            mIpAddrProcess = runtime.exec("/system/bin/ping -c 1 8.8.8.8");
            mExitValue = mIpAddrProcess.waitFor();
            System.out.println(" mExitValue "+mExitValue);

            if(mExitValue==0){
                return true;
            }else{
                return false;
            }
        }
        catch(InterruptedException ignore){
            ignore.printStackTrace();
            System.out.println(" Exception:"+ignore);
        }
        catch (IOException e){
            e.printStackTrace();
            System.out.println(" Exception:"+e);
        }
        return false;
    }

    public static String getDomainName(String url) throws URISyntaxException {
        try {
            URI uri = new URI(url);
            String domain = uri.getHost();
            return domain.startsWith("www.") ? domain.substring(4) : domain;
        }
        catch(Exception e){
            String str = "Wrong domain: "+url;
            AppState.INSTANCE.getActivity().toastFromMainThread(str);
            throw new URISyntaxException(str,"");
        }
    }

    //----2. download file
    class DownloadFileFromURL extends AsyncTask<String, String, String> {
        /**
         * Time base for progress publishing; starts at startTime and moves forward in 500 ms
         * steps.
         */
        long nextProgressTime = 0;
        int tempCount = 0;
        private String threadNum;
        /**
         * Set in onPreExecute, so this task's own elapsed time and the 15 s limit include
         * connecting.
         */
        long startTime;
        private Double maxSpeedLocalForThread = 0d;
        /**
         * This download's own speed in Mbit/s (1024*1024 bits), from its byte count and startTime.
         */
        private Double realSpeed = maxSpeedLocalForThread;
        long endTime;
        List<SpeedTestValues> arrTemp = new ArrayList<>();
        private double getRealSpeedLocalForThread() {
            return realSpeed;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            startTime = System.currentTimeMillis();
        }

        private double calculateAverage(List < SpeedTestValues > marks) {
            // Sums every mark but divides only by the count of positive ones, e.g. speeds 2, 0, 4
            // give 6 / 2 = 3; with no positive mark the division is 0/0.
            if (!marks.isEmpty()) {
                double sum     = 0;
                double len     = 0;
                for (SpeedTestValues mark : marks) {
                    sum += mark.speed;
                    if (mark.speed > 0) {
                        len++;
                    }
                }
                return sum / len;
            }
            return 0;
        }

        @Override
        protected String doInBackground(String... f_url) {
            // f_url[0] is the download url and f_url[1] the task number as text, exactly as passed
            // by SpeedTestTask.start.
            InputStream input = null;
            BufferedInputStream bis = null;
            FileOutputStream bos = null;
            HttpURLConnection urlConn = null;
            try {
                threadNum = f_url[1];
                URL url = new URL(f_url[0]);
                urlConn = (HttpURLConnection) url.openConnection();
                urlConn.setConnectTimeout(5000);

                if(!isFastComMode){
                    // Outside fast.com mode the request asks not to be served cached or compressed
                    // content, so the counted bytes are the transferred payload.
                    urlConn.setDefaultUseCaches(false);
                    urlConn.setUseCaches(false);
                    urlConn.setRequestProperty("Cache-Control", "no-cache");
                    urlConn.setRequestProperty("Cache-Control", "no-store");
                    urlConn.setRequestProperty("Pragma", "no-cache");
                    urlConn.setRequestProperty("Pragma", "max-age=0");
                    urlConn.setRequestProperty("Accept-Encoding", "identity");
                    urlConn.setRequestProperty("If-Modified-Since", "Sat, 1 Jan 2000 00:00:00 GMT");
                    urlConn.setRequestProperty("User-agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.4 (KHTML, like Gecko) Chrome/22.0.1229.94 Safari/537.4");
                }

                urlConn.connect();
                input = urlConn.getInputStream();
                bis = new BufferedInputStream(input);

                File downloadedFile=null;
                // With debugFile on, every byte is also written to speedtest<n>.data in the app
                // directory, replacing any earlier copy.
                if(debugFile) {
                    downloadedFile = new File(MapLoader.DEFAULT_APP_DIR_PATH + "speedtest" + threadNum + ".data");
                    if (downloadedFile.exists()) {
                        downloadedFile.delete();
                    }
                    bos = new FileOutputStream(downloadedFile);
                }

                byte[] data = new byte[4096];
                nextProgressTime = startTime;//now
                long totalBytesRead = 0;
                int count;

                // This start time, taken after connecting, is the one the combined speed uses,
                // unlike the local startTime from onPreExecute.
                speedTestTasksArray.get(Integer.valueOf(threadNum) -1 /*0 based index*/).setStartTime(System.currentTimeMillis());

                // Ends at end of stream, once 15 whole seconds have passed since onPreExecute, or
                // on interruption; a block read after time has run out is not counted.
                while ((count = bis.read(data)) != -1 && (((System.currentTimeMillis() - startTime) / 1000) < SPEED_TEST_SECONDS) && !isInterruption()) {
                    totalBytesRead += count; //byte
                    if(debugFile) {
                        bos.write(data, 0, count);
                    }
                    endTime = System.currentTimeMillis();
                    double downSpeed = (double) totalBytesRead;              /*byte    */
                    // 8 bits per byte over 1024*1024, so 2,097,152 bytes is 16 Mbit.
                    downSpeed = (double) downSpeed / 1024.0 / 1024.0 * 8.0; /* Megabit*/
                    // Elapsed time is divided as longs into whole seconds, so in the first second
                    // the divisor is 0 and the infinite result is reset to 0 below; e.g. 16 Mbit
                    // after 2.7 s divides by 2 and gives 8.
                    realSpeed = (double) (downSpeed / ((endTime - startTime) / 1000));    /*whole seconds*/
                    if (Double.isInfinite(realSpeed)) {
                        realSpeed = 0.0;
                    }
                    // Publishes this task's byte total for the other tasks and for the final
                    // merge.
                    speedTestTasksArray.get(Integer.valueOf(threadNum) -1 /*0 based index*/).setLoadedData((double) (totalBytesRead));//write progress for thread

                    // Whole elapsed seconds scaled so SPEED_TEST_SECONDS is 100, e.g. 7.9 s gives
                    // 7 * 100 / 15 = 46.
                    final int percent = (int) ((endTime - startTime) / 1000 * 100 / SPEED_TEST_SECONDS);  // %
                    //calculate total speed
                    double  tempRealSpeedCopy = 0.0;
                    // Sums each task's speed from its latest byte count and its own start time,
                    // using 1,000,000 bytes per 8 Mbit; tasks inside their first second divide by
                    // 0 and count as 0. Example: 8 tasks each at 20,000,000 bytes after 10 s give
                    // 8 × 16 = 128.
                    for (int j = 1; j <= resultScans; j++) {
                        double downSpeedTemp = (double) (speedTestTasksArray.get(j - 1).getLoadedData()) / 1000000 * 8;    // totalBytesRead - byte ;  downSpeedTemp - Mb
                        double realSpeedTemp = downSpeedTemp / ((endTime - speedTestTasksArray.get(j - 1).getStartTime()) / 1000);
                        if (Double.isInfinite(realSpeedTemp) || Double.isNaN(realSpeedTemp)) {
                            realSpeedTemp = 0.0;
                        }
                        tempRealSpeedCopy += realSpeedTemp;
                    }
                    // Every download thread writes this volatile total; onProgressUpdate shows
                    // whichever value was written last.
                    tempRealSpeed = tempRealSpeedCopy;
                    //set average speed for thread
                    speedTestTasksArray.get(Integer.valueOf(threadNum) -1 /*0 based index*/).setAverageSpeed(tempRealSpeedCopy);

                    //publishing updating PieChar
                    if (((System.currentTimeMillis() - nextProgressTime) / 1000) > 0.5) {//----just for speedometer
                        nextProgressTime += 500;//0.5 sec
                        publishProgress("" + percent, "");   //displays for updating progressbar-speedometer
                    }
                }//while

                try {
                    bis.close();
                    if (debugFile && bos != null) {
                        bos.flush();
                        bos.close();
                    }
                    if(debugFile && threadNum.equals("2") && downloadedFile!=null){
                        if(downloadedFile.exists()) {
                            System.out.println("-------TOTAL TIME = "+((System.currentTimeMillis()-startTime)/1000) +" sec, filesize = "+FileUtils.getSize(downloadedFile));
                        }
                        else{
                            System.out.println("-------ERROR: no downloaded file");
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

            } catch (Exception publish_string) {
                // Download errors reach the listener at most once per run: the first thread to
                // flip alwaysError under the outer-instance lock reports, later ones stay silent.
                if (isFragmentLive()) {
                    boolean report;
                    synchronized (TestSpeedFast.this) {
                        report = !alwaysError;
                        alwaysError = true;
                    }
                    if(report) {
                        mSpeedTestParsedListener.onError(publish_string.getMessage());
                    }
                }
            } finally {
                if (bos != null) {
                    try {
                        bos.flush();
                        bos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (urlConn != null) {
                    urlConn.disconnect();
                }
            }
            // Returns null in every case, so onPostExecute runs and counts down totalScans after a
            // failure too.
            return null;
        }

        // Displaying loading progress in SpeedoMeter
        @Override
        protected void onProgressUpdate(String... progress) {
            // Shows the combined speed of all downloads, so a progress tick from any task
            // refreshes the same value.
            if(isFragmentLive()) {
                if(!isInterruption()){
                    mSpeedTestParsedListener.onUpdateTestData(tempRealSpeed);
                }
            }
        }

        //when all threads are done, combines their speeds into the final result
        @Override
        protected void onPostExecute(String unused) {
            // onPostExecute runs on the main thread, so the countdown is not raced; only the call
            // that brings it to 0 computes the result.
            totalScans--;
            if(totalScans == 0){//all data from threads have been calculated, TestTask list is full with data
                double finalSpeed = 0.0;
                long currentTime = System.currentTimeMillis();
                double realSpeed = 0.0;
                for (int j = 1; j <= resultScans; j++) {
                    double downSpeedTemp = (double) (speedTestTasksArray.get(j - 1).getLoadedData()) / 1000000 * 8;    // totalBytesRead - byte ;  downSpeedTemp - Mb
                    double realSpeedTemp = downSpeedTemp / ((currentTime - speedTestTasksArray.get(j - 1).getStartTime()) / 1000);
                    if (Double.isInfinite(realSpeedTemp) || Double.isNaN(realSpeedTemp)) {
                        realSpeedTemp = 0.0;
                    }
                    realSpeed += realSpeedTemp;
                    finalSpeed += speedTestTasksArray.get(j - 1).getAverageSpeed();
                }
                // Averages two estimates: the mean of the combined speeds each task last stored,
                // and a fresh sum of per-task speeds measured up to now. Example: stored values
                // averaging 120 and a current sum of 110 give (120 + 110) / 2 = 115.
                finalSpeed = (finalSpeed / resultScans + realSpeed)/2.0;
                if(isFragmentLive()) {
                    if (!isInterruption()) {
                        mSpeedTestParsedListener.onUpdateTestData(finalSpeed);
                        // mSpeedTestTaskResult was created by parseResponse, which ran before any
                        // download started.
                        mSpeedTestTaskResult.setDownSpeed(finalSpeed);
                        updateData(mSpeedTestTaskResult);
                    }else{
                        updateData(null);
                    }
                }
            }
        }
    }
    /**
     * Turns on the per-task file copy and a size printout for task 2.
     */
    boolean debugFile = false;
    /**
     * true uses the fast.com target url for every task; false switches to newUrl with per-task
     * buffer urls, extra no-cache headers and fixed server labels.
     */
    boolean isFastComMode = true;

    //----3. obtain all needed data, class
    public static class SpeedTestTaskResult{
        /**
         * id is -1 when built by parseResponse; setId lets a caller assign one later.
         */
        private long id;
        private Date start;
        private String server;
        private String ping;
        private String localIP;
        private String localTown;
        private String remoteCoutry;
        private String remoteTown;
        private double downSpeed;
        private double upSpeed;
        private String isp;
        private String ispRating;
        /**
         * SSID or carrier name taken by getConnectedAP when the result was built.
         */
        private String AP;

        public SpeedTestTaskResult(
                long id,
                Date start,
                String server,
                String ping,
                String localIP,
                String localTown,
                String remoteCoutry,
                String remoteTown,
                double downSpeed,
                double upSpeed,
                String isp,
                String ispRating, String AP){
            this.id = id;
            this.start = start;
            this.server = server;
            this.ping = ping;
            this.localIP = localIP;
            this.localTown = localTown;
            this.remoteCoutry = remoteCoutry;
            this.remoteTown = remoteTown;
            this.downSpeed = downSpeed;
            this.upSpeed = upSpeed;
            this.isp = isp;
            this.ispRating = ispRating;
            this.AP = AP;
        }

        //---sets
        public void setDownSpeed(double downSpeed) { this.downSpeed = downSpeed; }
        public void setISP(String isp) { this.isp = isp; }
        public void setISPRating(String ispRating) { this.ispRating = ispRating; }
        public void setPing(String ping) { this.ping = ping; }

        //---gets
        public Date getStart() { return start; }
        public String getISP() { return isp; }
        public String getAP() { return AP; }

        public void setId(long id){
            this.id=id;
        }

        public long getId(){
            return id;
        }

        public String getISPRating() { return ispRating; }

        public String getServer() { return server; }

        public String getPing() { return ping; }

        public String getLocalIP() { return localIP; }

        public String getLocalTown() { return localTown; }

        public String getRemoteCoutry() { return remoteCoutry; }

        public String getRemoteTown() { return remoteTown; }

        public double getDownSpeed() { return downSpeed; }

        public double getUpSpeed() { return upSpeed; }
    }

    // delivers the result to the listener once the pie chart has stopped animating
    public void inThreadUpdateData(SpeedTestTaskResult speedTestTaskResult) {
        // The Handler binds to the calling thread's looper; each caller here is an onPostExecute
        // on the main thread. The first check runs after 500 ms, then every 100 ms while the pie
        // chart animates.
        final Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                boolean isPieCharAnimating;
                boolean isActiveScanningStarted;
                if(mActiveScan){
                    isPieCharAnimating = false;
                    // In active scanning a result is delivered only when no error was reported
                    // during the run.
                    isActiveScanningStarted = !(mActiveScan && alwaysError);
                }else{
                    isPieCharAnimating = ((SpeedTestFragment)mSpeedTestParsedListener).getPieCharAnimatingStatus();
                    isActiveScanningStarted = true;
                }
                if(isPieCharAnimating) {    //pie char is animated now - delay sending data
                    handler.postDelayed(this, 100);//ms
                }
                else{
                    if(isActiveScanningStarted) {
                        // The active flag passed here is false on every delivery.
                        mSpeedTestParsedListener.onNewSpeedTestData(speedTestTaskResult,false);
                    }
                }
            }
        }, 500);
    }

    /**
     * Single path for delivering results, including null for stopped or skipped runs.
     */
    private void updateData(SpeedTestTaskResult speedTestTaskResult) {
        //---call onNewSpeedTestData
        inThreadUpdateData(speedTestTaskResult);
    }

    private boolean mActiveScan;
    private Map mMap;//only for active scanning

    private boolean alwaysError; //to avoid many errors
    /**
     * Memory exhaustion takes priority; otherwise the user stop flag is read from the listener
     * cast by mode, so the listener must be the matching fragment type.
     */
    private boolean isInterruption() {
        if(outOfMemoryStop){
            return true;
        }
        if(mActiveScan)
            return ((MapViewFragment)mSpeedTestParsedListener).getInterruptionStatus();//user has stopped test
        return ((SpeedTestFragment)mSpeedTestParsedListener).getInterruptionStatus();//user has stopped test
    }
    private boolean isFragmentLive(){//added to prevent exception if user closed context before update UI
        // Live means the listener exists and its check listener is still set; the cast follows
        // mActiveScan as in isInterruption.
        if(mActiveScan)
            return (mSpeedTestParsedListener != null && ((MapViewFragment)mSpeedTestParsedListener).getCheckListener() != null);
        else
            return (mSpeedTestParsedListener != null && ((SpeedTestFragment)mSpeedTestParsedListener).getCheckListener() != null);
    }
    /**
     * Combined speed of all downloads in Mbit/s (1,000,000-byte basis), written by download
     * threads and read on the main thread.
     */
    volatile double tempRealSpeed;
    /**
     * Per-download time limit in whole seconds and the 100 % point of the progress value.
     */
    private static final int SPEED_TEST_SECONDS = 15;
    /**
     * Sent as the size query parameter of buffer urls in non-fast.com mode.
     */
    private static final int BUFFER_SIZE_LEN = 19996672;

    //---compare for download speed
    private class SpeedTestValues implements Cloneable {
        private double speed;
        public SpeedTestValues(double sp) {
            this.speed = sp;
        }
        @Override
        protected SpeedTestValues clone(){
            return new SpeedTestValues(this.speed);
        }
    }
    class SortByCost implements Comparator<SpeedTestValues> {// not in use
        public int compare(SpeedTestValues a, SpeedTestValues b) {
            // A null entry compares as speed 0, so nulls sort among the slowest.
            a = (a==null)?new SpeedTestValues(0) : a;
            b = (b==null)?new SpeedTestValues(0) : b;
            if(a.speed < b.speed){
                return -1;
            }
            else if (a.speed == b.speed){
                return 0;
            }
            else
                return 1;
        }
    }

    //----4. speed test task
    private class SpeedTestTask {
        /**
         * Pairs one download with its url, number and pool; the volatile fields below are written
         * by that download's thread and read by the other downloads and the final merge.
         */
        private DownloadFileFromURL speedTestTask;
        private String taskUrl;
        private String taskNum;
        private ThreadPoolExecutor taskExecutor;
        /**
         * Stays 0 until the download connects, which counts as zero speed in the combined sum.
         */
        private volatile long startTime;
        private volatile double averageSpeed = 0.0;
        private volatile double loadedData = 0.0;

        /**
         * Constructing a task prepares its download; start() runs it on the given executor.
         */
        SpeedTestTask(DownloadFileFromURL speedTestTask, String url, String num, ThreadPoolExecutor e) {
            this.speedTestTask = speedTestTask;
            this.taskUrl = url;
            this.taskNum = num;
            this.taskExecutor = e;
        }

        void start() {
            // The number goes as a string argument and is parsed back by the download to find this
            // entry.
            speedTestTask.executeOnExecutor(taskExecutor, taskUrl, taskNum);
        }

        public void setLoadedData(double loadedData){
            this.loadedData = loadedData;
        }
        public double getLoadedData(){
            return loadedData;
        }
        public void setStartTime(long startTime){
            this.startTime = startTime;
        }
        public long getStartTime() {
            return startTime;
        }

        public void setAverageSpeed(double averageSpeed) { this.averageSpeed = averageSpeed; }

        public double getAverageSpeed() { return averageSpeed; }

    }

    /**
     * Number of parallel downloads for the run, fixed in the constructor.
     */
    private int resultScans;
    /**
     * Downloads still to finish; reaching 0 triggers the final merge.
     */
    private int totalScans;
}
