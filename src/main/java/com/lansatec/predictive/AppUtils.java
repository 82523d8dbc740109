package com.lansatec.predictive;

import android.content.Context;
import android.content.res.Resources;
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
import java.lang.reflect.Type;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * AppUtils
 *
 * Utility class providing common helper methods for file operations, resource handling,
 * JSON parsing, date formatting, and unit conversions
 * Std Android APIs and Google Gson library are used for JSON data handling
 */
public abstract class AppUtils {

	/**
	 * Copies a file from source to destination
	 *
	 * @param src  Source file
	 * @param dest Destination file
	 * @throws IOException if IO fails
	 */
	public static void copyFile(File src, File dest) throws IOException {
		// dest must name a parent directory; a bare file name has no parent here.
		if (!dest.getParentFile().exists())
			dest.getParentFile().mkdirs();

		if (!dest.exists())
			dest.createNewFile();

		FileChannel inChannel = null;
		FileChannel outChannel = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			// Opening the output stream truncates dest, so an existing file is overwritten.
			outChannel = new FileOutputStream(dest).getChannel();
			outChannel.transferFrom(inChannel, 0L, inChannel.size());
		} finally {
			if (inChannel != null)
				inChannel.close();
			if (outChannel != null)
				outChannel.close();
		}
	}

	/**
	 * Copies a raw file from resources to a destination path
	 *
	 * @param context Application context
	 * @param resId   Raw file ID
	 * @param to      Destination path
	 */
	public static void copyRawResource(final Context context, final int resId, final String to) {
		// An existing file is never replaced. IO errors are printed and swallowed, so the caller
		// gets no failure signal.
		final File file = new File(to);
		if (!file.exists()) {
			InputStream is = null;
			FileOutputStream os = null;
			try {
				is = context.getResources().openRawResource(resId);
				final byte[] buffer = new byte[1024];
				os = new FileOutputStream(to);
				int bytes = 0;

				// read returns -1 at end of stream, which stops the loop.
				while ((bytes = is.read(buffer)) > 0)
					os.write(buffer, 0, bytes);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				try {
					if (os != null)
						os.flush();
					if (is != null)
						is.close();
					if (os != null)
						os.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
		}
	}

	/**
	 * Debug logging hook; does nothing
	 */
	private static void logDebug(String aValue) {
	}

	/**
	 * Converts DP to PX
	 *
	 * @param context Application context
	 * @param dp      Value in DP
	 * @return Value in PX
	 */
	public static float dpToPx(Context context, float dp) {
		Resources r = context.getResources();
		return TypedValue.applyDimension(
			TypedValue.COMPLEX_UNIT_DIP,
			dp,
			r.getDisplayMetrics()
		);
	}

	/**
	 * All parse formats use UTC. SimpleDateFormat keeps parse state, so these shared instances
	 * must be used from one thread at a time.
	 */
	private static final DateFormat dashColonFormat = createDateFormat("yyyy-MM-dd HH:mm:ss");
	private static final DateFormat dotColonFormat = createDateFormat("yyyy.MM.dd HH:mm:ss");
	private static final DateFormat slashColonFormat = createDateFormat("yyyy/MM/dd HH:mm:ss");
	private static final DateFormat dashDotFormat = createDateFormat("yyyy-MM-dd HH.mm.ss");
	private static final DateFormat dotDotFormat = createDateFormat("yyyy.MM.dd HH.mm.ss");
	private static final DateFormat slashDotFormat = createDateFormat("yyyy/MM/dd HH.mm.ss");
	private static final DateFormat dashCommaFormat = createDateFormat("yyyy-MM-dd HH,mm,ss");

	/**
	 * Formats a Date to string
	 *
	 * @param date Date object
	 * @param dateFormat Format pattern
	 * @return Formatted date string
	 */
	public static String formatDate(Date date, String dateFormat) {
		// Uses the default time zone, unlike the UTC parse formats.
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		return formatter.format(date);
	}

	/**
	 * Parses a date string to Date object using multiple format attempts
	 *
	 * @param aValue Date string
	 * @return Parsed Date or current date if parsing fails
	 */
	public static Date parseDate(String aValue) {
		// A null or blank input returns the current time. The formats are tried in order and the
		// first that parses wins; if none parses, the current time is returned.
		Date result = new Date();

		if (aValue != null && aValue.trim().length() > 0) {
			try {
				result = dashColonFormat.parse(aValue);
			} catch (Exception e) {
				try {
					result = dotColonFormat.parse(aValue);
				} catch (Exception ex) {
					try {
						result = slashColonFormat.parse(aValue);
					} catch (Exception e1) {
						try {
							result = dashDotFormat.parse(aValue);
						} catch (Exception e2) {
							try {
								result = dotDotFormat.parse(aValue);
							} catch (Exception e3) {
								try {
									result = slashDotFormat.parse(aValue);
								} catch (Exception e4) {
									try {
										result = dashCommaFormat.parse(aValue);
									} catch (Exception e5) {
                                        // Same result as falling through to the final return.
                                        return result;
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
	 * Reads JSON file and converts to object
	 *
	 * @param jsonFullFileName Full path to JSON file
	 * @param classType        Class type
	 * @param caption          Log caption
	 * @return Parsed object
	 */
	public static Object readJson(String jsonFullFileName, Class classType, String caption) {
		// Always decodes with xorSpace before parsing.
		return readJsonFile(jsonFullFileName, classType, true, caption);
	}

	/**
	 * Reads and optionally decodes a JSON file into an object
	 *
	 * @param jsonFullFileName Full path to JSON file
	 * @param classType        Class type
	 * @param decode           Whether to decode content
	 * @param caption          Log caption
	 * @return Parsed object
	 */
	public static Object readJsonFile(String jsonFullFileName, Class classType, boolean decode, String caption) {
		logDebug("----------------------------------------------------------------------");
		logDebug("getJson from " + caption);

		Object result = null;
		Gson gson = new Gson();
		FileInputStream inputStream = null;

		try {
			// A missing path or a directory returns null without logging.
			if (new File(jsonFullFileName).isFile()) {
				inputStream = new FileInputStream(jsonFullFileName);
				byte[] buffer = new byte[inputStream.available()];
				inputStream.read(buffer);

				// Bytes are decoded with the platform default charset.
				String json = new String(buffer);
				if (decode) {
					json = XorStrings.xorSpace(json);
				}

				logDebug("json result = " + json.replaceAll("\\\\n", "\n").replaceAll("\\n", ""));
				// Any exception while reading or parsing is logged and null is returned.
				result = gson.fromJson(json, (Type) classType);
			}
		} catch (IOException e) {
			Log.e("*Utils*", e.getMessage(), e);
			logDebug("ERROR: getJson IOException " + e.getMessage());
		} catch (Exception e) {
			Log.e("*Utils*", e.getMessage(), e);
			logDebug("ERROR: getJson Exception " + e.getMessage());
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					Log.e("*Utils*", e.getMessage(), e);
					logDebug("ERROR: getJson finally Exception " + e.getMessage());
				}
			}
		}
		return result;
	}

	/**
	 * Checks if a string is blank (null or empty after trim)
	 *
	 * @param aValue Input string
	 * @return true if blank, false otherwise
	 */
	public static boolean isBlank(String aValue) {
		// The isEmpty check skips the trim for empty strings.
		return aValue == null || aValue.isEmpty() || aValue.trim().isEmpty();
	}

	/**
	 * Creates a date format with UTC timezone
	 *
	 * @param dateFormat Date pattern
	 * @return DateFormat instance
	 */
	private static DateFormat createDateFormat(String dateFormat) {
		SimpleDateFormat formatter = new SimpleDateFormat(dateFormat);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter;
	}

	/**
	 * Converts a JSON string to an object
	 *
	 * @param jsonString JSON text
	 * @param classType Target class
	 * @param decode Whether to decode
	 * @return Parsed object
	 */
	public static Object fromJsonString(String jsonString, Class classType, boolean decode) {
		// Only JsonSyntaxException is caught; other exceptions reach the caller.
		Gson gson = new Gson();
		try {
			String json = decode ? XorStrings.xorSpace(jsonString) : jsonString;
			return gson.fromJson(json, (Type) classType);
		} catch (JsonSyntaxException e) {
			Log.e("*Utils*", e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Converts pixels to density-independent pixels (dp)
	 *
	 * @param context Application context
	 * @param px      Value in pixels
	 * @return Value in dp
	 */
	public static float pxToDp(Context context, float px) {
		Resources r = context.getResources();
		// Density comes from the system resources, not from context. The result is cut to whole
		// dp, e.g. 100 px at density 2.625 gives 38.0.
		final float scale = Resources.getSystem().getDisplayMetrics().density;
		return (int) (px / scale);
	}

	/**
	 * Reads a text resource and returns it as string
	 *
	 * @param context Application context
	 * @param resId   Raw resource ID
	 * @return File content as string
	 */
	public static String readRawText(Context context, int resId) {
		// Lines are joined with no separator, so "a\nb" becomes "ab".
		StringBuilder content = new StringBuilder();
		InputStream inputStream = context.getResources().openRawResource(resId);
		BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
		try {
			String line;
			while ((line = reader.readLine()) != null) {
				content.append(line);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				inputStream.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return content.toString();
	}
}
