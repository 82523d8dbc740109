/*
 * Collects static helpers used across the package: dp/px conversion, drawing a drawable into a
 * bitmap, blank-string checks, parsing date text against seven fixed UTC patterns, copying raw
 * resources and files, and loading JSON into objects with Gson after an optional Cryption.Decrypt
 * step. The methods do not call one another, with two exceptions: the three-argument getJson hands
 * off to the four-argument one, and every method there logs through debugError. The only shared
 * state is the static DateFormat instances that getConvertStrToDate reads. The file-based getJson
 * turns any exception into a null result.
 */
package com.lansatec.predictive;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Utils {

    private static final String TAG = "*Utils*";

    /**
     * Scales by the context's display density through TypedValue, so 16 dp at density 2.0 gives
     * 32.0 px.
     */
    public static float dpToPx(Context context, float dp){
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /**
     * Divides by the system-wide display density rather than the context's, and truncates the
     * quotient to a whole number before returning it as a float. For example, 75 px at density 2.0
     * gives 37.5, returned as 37.0.
     */
    public static float pxToDp(Context context, float px) {
        context.getResources();
        return ((int) (px / Resources.getSystem().getDisplayMetrics().density));
    }

    /**
     * Draws the drawable at its intrinsic size onto a new ARGB_8888 bitmap and resets its bounds
     * to fill that bitmap. Bitmap.createBitmap throws IllegalArgumentException when either
     * intrinsic dimension is zero or negative, which is the case for drawables with no intrinsic
     * size.
     */
    public static Bitmap getBitmapFromVectorDrawable(Drawable drawable) {
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     *
     * null ou vazio ou espacos em branco
     */
    public static boolean isNullOrEmpty(String obj){
        // Returns true for null, for "" and for text made only of spaces such as "   ", because
        // trim strips those before the emptiness test.
        return obj == null || obj.isEmpty() || obj.trim().isEmpty();
    }

    //// U T C   D A T A   T I M E /////////////////////////////////////////////////////

    private static DateFormat newDateFormat(String format) {
        // Each pattern is read as UTC, so the same text gives the same instant whatever the
        // device's default time zone is.
        final DateFormat df = new SimpleDateFormat(format);
        df.setTimeZone(TimeZone.getTimeZone("UTC")); // <-- IMPORTANT
        return df;
    }

    /**
     * getConvertStrToDate tries these in this order. The patterns vary the date separator between
     * dash, dot and slash, and the time separator between colon, dot and comma.
     */
    private static final DateFormat dateFormat1 = newDateFormat("yyyy-MM-dd HH:mm:ss");
    private static final DateFormat dateFormat2 = newDateFormat("yyyy.MM.dd HH:mm:ss");
    private static final DateFormat dateFormat3 = newDateFormat("yyyy/MM/dd HH:mm:ss");

    private static final DateFormat dateFormat4 = newDateFormat("yyyy-MM-dd HH.mm.ss");
    private static final DateFormat dateFormat5 = newDateFormat("yyyy.MM.dd HH.mm.ss");
    private static final DateFormat dateFormat6 = newDateFormat("yyyy/MM/dd HH.mm.ss");
    private static final DateFormat dateFormat7 = newDateFormat("yyyy-MM-dd HH,mm,ss");

    /**
     * Formats in the device's default time zone, unlike the UTC parsing patterns. A Date parsed by
     * getConvertStrToDate is therefore shown in local wall-clock time, not in the UTC text it came
     * from.
     */
    public static String getConvertDateToStr(Date dtSource, String format) {
        return new SimpleDateFormat(format).format(dtSource);
    }

    public static Date getConvertStrToDate(String dateTimeValue) {

        // Starts as the current time, which is returned unchanged for null or blank input and when
        // no pattern matches.
        Date result = new Date();
        if ((dateTimeValue != null) && (dateTimeValue.trim().length() > 0)) {
            try {

                // Each parse failure falls through to the next pattern. For text with slashes in
                // the date and dots in the time, patterns one and two fail on the date separator
                // and three fails at the dot after the hour. Four and five fail on the date again,
                // and six matches. DateFormat.parse reads from the start of the text and can
                // ignore trailing characters.
                result = dateFormat1.parse(dateTimeValue);
            } catch (Exception e1) {
                try {
                    result = dateFormat2.parse(dateTimeValue);
                } catch (Exception e2) {
                    try {
                        result = dateFormat3.parse(dateTimeValue);
                    } catch (Exception e3) {

                        try {
                            result = dateFormat4.parse(dateTimeValue);
                        } catch (Exception e4) {
                            try {
                                result = dateFormat5.parse(dateTimeValue);
                            } catch (Exception e5) {
                                try {
                                    result = dateFormat6.parse(dateTimeValue);
                                } catch (Exception e6) {
                                    try {
                                        result = dateFormat7.parse(dateTimeValue);
                                    } catch (Exception e7) {
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Copies a raw resource to the given file if that file does not exist yet.
     * @param context context used to open the resource
     * @param resourceId id of the raw resource
     * @param filename path of the target file
     */
    public static void copyFileFromRes(Context context, int resourceId, String filename) {
        // Does nothing when the target already exists, so an existing file is never overwritten,
        // even if it differs from the resource.
        File file = new File(filename);
        if(!file.exists()) {
            InputStream inputStream = null;
            FileOutputStream outputStream = null;
            try {
                int length;
                inputStream = context.getResources().openRawResource(resourceId);
                byte[] buffer = new byte[1024];
                outputStream = new FileOutputStream(filename);
                // Copies in 1024-byte chunks until read returns -1 at the end of the stream; a
                // read of 0 also ends the loop.
                while((length = inputStream.read(buffer)) > 0) {
                    outputStream.write(buffer, 0, length);
                }
            } catch (IOException e) {
                // IO failures are only printed and the caller is not told; any bytes already
                // written stay in the target file.
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        // Flushes the output first, then closes the input before the output.
                        outputStream.flush();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                    if (outputStream != null) {
                        outputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    //// getJSON /////////////////////////////////////////////////////

    public static String readRawResourceFile(Context context, int rawFile) {
        // Reads the resource line by line with the platform default charset and joins the lines
        // without separators, so a "{" line followed by a "}" line returns "{}". On an IOException
        // the text read so far is returned.
        StringBuilder text = new StringBuilder();
        InputStream is = context.getResources().openRawResource(rawFile);
        BufferedReader buf = new BufferedReader(new InputStreamReader(is));

        String line;
        try {
            while ((line = buf.readLine()) != null)
                text.append(line);

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return text.toString();
    }

    public static <T> T getJson(String filename, Class<T> classOfT, String tag) {
        // Shorthand that always decrypts the file contents before parsing.
        return (getJson(filename, classOfT, true, tag));
    }

    public static char[] StringToArrayExample(String inString){
        try {
            // A null input throws NullPointerException, which the catch turns into a null result.
            char[] name = inString.toCharArray();
            return name;
        }
        catch(Exception e) {
            return null;
        }
    }

    /**
     * Runs the text through Cryption.Decrypt when isCryption is true, then maps it to classOfT
     * with Gson. Only JsonSyntaxException is caught and turned into null; other exceptions reach
     * the caller.
     */
    public static <T> T parseTextJsonData(String jsonData, Class<T> classOfT, boolean isCryption) {
        T result;
        Gson gsonLocal = new Gson();
        try {
            result = gsonLocal.fromJson((isCryption ? Cryption.Decrypt(jsonData) : jsonData), classOfT);
        }catch (JsonSyntaxException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            result = null;
        }
        return result;
    }

    public static <T> T getJson(String filename, Class<T> classOfT, boolean isCryption, String tag) {
        FileInputStream fis = null;

        debugError("----------------------------------------------------------------------");
        debugError("getJson from " + tag);

        T result;
        Gson gsonLocal = new Gson();
        try {
            // Opens a file and gets a response
            File file = new File(filename);
            // Returns null without logging when the path does not exist or is not a regular file,
            // for example a directory.
            if (!file.isFile()) return null;
            fis = new FileInputStream(filename);
            // Sizes the buffer from available() and fills it with a single read call, then decodes
            // the bytes with the default charset.
            int size = fis.available();
            byte[] buffer = new byte[size];
            fis.read(buffer);
            String fileContent = new String(buffer);
            fileContent = isCryption ? Cryption.Decrypt(fileContent) : fileContent;
            debugError("json result = " + (fileContent.replaceAll("\\\\n","\n")).replaceAll("\\n",""));
            result = gsonLocal.fromJson(fileContent, classOfT);

        } catch (IOException ex) {
            Log.e(TAG, ex.getMessage(), ex);
            debugError("ERROR: getJson IOException "+ex.getMessage());
            result = null;
        } catch (Exception ex) {
            Log.e(TAG, ex.getMessage(), ex);
            debugError("ERROR: getJson Exception "+ex.getMessage());
            result = null;
        } finally {
            if (fis != null) {
                try {
                    // A failure while closing is logged but leaves the parsed result as it is.
                    fis.close();
                } catch (IOException ex) {
                    Log.e(TAG, ex.getMessage(), ex);
                    debugError("ERROR: getJson finally Exception "+ex.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * The body is empty, so every debugError call produces no output, though its message string is
     * still built.
     */
    private static void debugError(String inText){
    }

    /**
     * Creates missing parent directories and the destination file, then copies the whole source
     * with FileChannel.transferFrom from position 0. Opening the FileOutputStream truncates any
     * existing destination content. IOExceptions propagate to the caller, and both channels are
     * closed in the finally block.
     */
    public static void copyFile(File source, File destination) throws IOException {
        // Create all necessary directories in the path
        if (!destination.getParentFile().exists()) {
            destination.getParentFile().mkdirs();
        }

        // Create the destination file if it doesn't exist
        if (!destination.exists()) {
            destination.createNewFile();
        }

        FileChannel sourceChannel = null;
        FileChannel destinationChannel = null;
        try {
            sourceChannel = new FileInputStream(source).getChannel();
            destinationChannel = new FileOutputStream(destination).getChannel();
            destinationChannel.transferFrom(sourceChannel, 0, sourceChannel.size());
        } finally {
            if (sourceChannel != null) {
                sourceChannel.close();
            }
            if (destinationChannel != null) {
                destinationChannel.close();
            }
        }
    }

}
