/*
 * Reads the scan points of the current snap from the database on a background thread and turns
 * them into map markers. The query joins each scan point to its networks, so one point spans
 * several consecutive rows. importMarkers groups rows by point ID, parses each network row with
 * parseWifiRecord, and adds one marker per point to mapController. It then waits until
 * mapController is no longer busy. onPostExecute reports success to callback and to loader, or
 * reports null to loader when the import was cancelled or failed.
 */
package app.maps;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.SystemClock;

import com.lansatec.netspot.MiscUtils;
import com.lansatec.netspot.AppState;
import com.lansatec.netspot.core.map.gson.MarkerGson;
import com.lansatec.predictive.AppUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import app.database.DatabaseManager;
import app.enums.EnumUtils;
import app.map.data.MapData;
import app.storage.AppPaths.ImportCallback;
import app.storage.AppPaths.MapPositionListener;
import app.wifi.ChannelInfo;
import app.wifi.WiFiDetail;
import app.wifi.types.ChannelWidth;
import app.wifi.types.WifiBand;

public class MarkerImportTask extends AsyncTask<Void, Integer, Void> {

	// Fields
	private MapData mapController;
	private MapPositionListener loader;
	private ImportCallback callback;
	/**
	 * Written by cancel, by failures, and by a refused progress step, and read by the row loop and
	 * the wait loop on the worker thread; volatile makes the change visible across threads.
	 */
	private volatile boolean cancelled;
private Gson gson;
/**
 * Given to loader after a successful import; loader gets null otherwise.
 */
Date snapDate;

		public MarkerImportTask(ImportCallback callback, MapPositionListener loader, MapData mapController, Gson gson, Date snapDate)
	{
		this.callback = callback;
		this.loader = loader;
		this.mapController = mapController;
		this.gson = gson;
		this.snapDate = snapDate;
		cancelled = false;
	}

	     /**
	      * Together with the two offsets below, this shifts each record's X value down by a random
	      * amount between 0.0001 and 0.008.
	      */
	     Random random = new Random();
     double minOffset = 1.0 / 10000;
     double maxOffset = 8.0/1000;

/**
 * Returns null when column 4, the first column from WlanNetworks, is null or blank. The LEFT JOIN
 * leaves it null for a scan point with no networks, so such rows add no record. Any exception
 * inside the outer try also yields null, so a bad row is skipped instead of ending the import.
 */
private WiFiDetail parseWifiRecord(Cursor cursor, boolean supports5GHz)
{
	WiFiDetail comBaseWifiSample = null;
	if(cursor.getString(4) == null || cursor.getString(4).trim().length() == 0) return null;
	try
	{
	ChannelWidth mChannelWidth;  
	try
	{
		// A null or unknown value makes valueOf throw, so the width falls back to MHZ_20.
		mChannelWidth = ChannelWidth.valueOf(cursor.getString(12));
	}
	catch(Exception e)
	{
		mChannelWidth = ChannelWidth.MHZ_20;
	}
	Date mDateTime;
	try
	{
		// An unparsable time falls back to the current time.
		mDateTime = AppUtils.parseDate(cursor.getString(3));
	}
	catch(Exception e)
	{
		mDateTime = new Date();
	}
	// For example, nextDouble() = 0.5 gives 0.0001 + 0.0079 * 0.5 = 0.00405, so a stored 3.0
	// becomes 2.99595.
	double mPositionX = cursor.getDouble(8);
	// random offset between minOffset and maxOffset
	mPositionX = mPositionX - (minOffset + (maxOffset - minOffset) * random.nextDouble());
	String mSignalStr = cursor.getString(9);
	// -96 is used when the column is missing, blank or unparsable. A parsed value is truncated
	// toward zero, so "-67.8" becomes -67.
	int mPower = -96; 
	if(mSignalStr != null && mSignalStr.trim().length() != 0)  
	{
		try
		{
			mPower = (int)Float.parseFloat(mSignalStr);
		}
		catch (NumberFormatException e)
		{
			mPower = -96;
		}
	}
	// Without band support every record is treated as 2.4 GHz. With it, a missing WiFiBand column
	// makes getColumnIndexOrThrow throw, and the row is dropped by the outer catch.
	int bandOrdinal = supports5GHz ? cursor.getInt(cursor.getColumnIndexOrThrow("WiFiBand")) : WifiBand.GHZ2.ordinal();
	WifiBand wifiBand = null;
	try
	{
	// If this throws, wifiBand stays null; it is then never GHZ6, so the standard channel map is
	// used.
	wifiBand = (WifiBand) EnumUtils.enumAt(WifiBand.class, bandOrdinal, WifiBand.GHZ2);
	}
	catch (Exception e)
	{
		
	}
	int mPrimaryChannel = cursor.getInt(10);
	// Channel 0 is looked up as channel 1.
	int mPrimaryChannelInd = mPrimaryChannel == 0 ? 1 : mPrimaryChannel;
	int mCenterChannel = cursor.getInt(11);
	int mCenterChannelInd = mCenterChannel == 0 ? 1 : mCenterChannel;
	int primaryChannelFreqMHz;
	if(supports5GHz)
	{
		// The 6 GHz map is used only for GHZ6 records when bands are supported. A lookup that
		// throws is caught by the outer catch and the row is dropped.
		primaryChannelFreqMHz = wifiBand == WifiBand.GHZ6 ?  AppState.INSTANCE.getActivity().channelMap6Ghz.get(mPrimaryChannelInd) : 
			AppState.INSTANCE.getActivity().channelMap.get(mPrimaryChannelInd);
	}
	else
	{
		primaryChannelFreqMHz = AppState.INSTANCE.getActivity().channelMap.get(mPrimaryChannelInd);
	}
	int centerChannelFreqMHz;
	if(supports5GHz)
	{
		centerChannelFreqMHz = wifiBand == WifiBand.GHZ6 ?  AppState.INSTANCE.getActivity().channelMap6Ghz.get(mCenterChannelInd) :
			AppState.INSTANCE.getActivity().channelMap.get(mCenterChannelInd);
	}
	else
	{
		centerChannelFreqMHz = AppState.INSTANCE.getActivity().channelMap.get(mCenterChannelInd);
	}
	String type = cursor.getString(16);
	comBaseWifiSample = new WiFiDetail(MiscUtils.maskSsid(cursor.getString(7)),
	cursor.getString(6),type, new ChannelInfo(primaryChannelFreqMHz,centerChannelFreqMHz,mChannelWidth,
	mPositionX),false, mDateTime,mPower,(int)mPositionX - mPower, -1);
	}
	catch(Exception e)
	{
		
	}
	return comBaseWifiSample;
}

	/**
	 * Rows come back grouped by scan point. A change in _id closes the current marker, adds it,
	 * and opens a new one; rows with the same _id add network records to the open marker.
	 * previousCursorIndex starts at 0, so the first row always opens a marker as long as no point
	 * has _id 0.
	 */
	protected Void importMarkers(Void... values)
	{
		Cursor cursor = null;
		SQLiteDatabase database = null;
		Map<String, WiFiDetail>dataArrayInPointSet = null;
		MarkerGson.Marker lastMarker = null;
		int previousCursorIndex = 0;
		List<WiFiDetail> comBaseWifiSamples = null;
		boolean supports5GHz;

		try
		{
			if(mapController != null)
			{
				database = DatabaseManager.getInstance().getDatabase();

				if(database != null)
				{
					cursor = database.rawQuery(
							"SELECT ScanPoints._id, ScanPoints.x, ScanPoints.y, ScanPoints.time, " +
							"WlanNetworks.*, ScanPoints.SnapPathNum from ScanPoints LEFT JOIN WlanNetworks " +
							"on WlanNetworks.ScanPointId=ScanPoints._id where ScanPoints.SnapId=?", new String[] { String.valueOf(mapController.getSnapId()) });
					int rowCount = 0;
						
					supports5GHz = AppState.INSTANCE.getActivity().isWiFiBandSupported();
				
					int totalCount = cursor.getCount();
					mapController.startProgress(totalCount, "вычитка маркеров из базы");
					dataArrayInPointSet = new HashMap();
					if(cursor.moveToFirst())
					{
						do
						{
							// A cancel stops reading rows; the check after the loop then skips
							// adding the open marker.
							if(cancelled) break;
							rowCount++;
							if(previousCursorIndex == cursor.getInt(0))
							{
								WiFiDetail comBaseWifiSample = parseWifiRecord(cursor, supports5GHz);
								// Inside do-while, continue jumps to the moveToNext() condition,
								// so a skipped row still advances the cursor.
								if(comBaseWifiSample == null) continue;
								// In point-set mode, records are keyed by getRegion, so a later
								// record with the same region replaces the earlier one.
								if((AppState.INSTANCE.getActivity()).usePointSet())
									dataArrayInPointSet.put(comBaseWifiSample.getRegion(), comBaseWifiSample);
								else
									comBaseWifiSamples.add(comBaseWifiSample);
							}
							else
							{
								// Progress is updated once per new scan point, using rowCount rows
								// read so far out of the cursor's total.
								String message = (String)AppState.INSTANCE.getActivity().getResources().getText(2131820870);
								mapController.updateProgress(rowCount, message);
								// The finished marker is added even with no records. Its timestamp
								// is replaced by a record's timestamp only when records exist. In
								// set mode that record is whichever one comes first in the HashMap
								// key order.
								if(previousCursorIndex != 0 && lastMarker != null)
								{
									if((AppState.INSTANCE.getActivity()).usePointSet())
									{
										if(dataArrayInPointSet.size() > 0)
										{
											lastMarker.WiFiDetailArrayInPointSet = dataArrayInPointSet;
											lastMarker.timestamp =((WiFiDetail)(dataArrayInPointSet.get(dataArrayInPointSet.keySet().toArray()[0]))).getTimestamp();
										}
									}
									else if(comBaseWifiSamples.size() > 0)
									{
										lastMarker.WiFiDetailArrayInPoint = comBaseWifiSamples;
										lastMarker.timestamp = ((WiFiDetail)comBaseWifiSamples.get(0)).getTimestamp();
									}
									mapController.addMarker(lastMarker);
								}
								previousCursorIndex = cursor.getInt(0);
							
								lastMarker = new MarkerGson.Marker();
								// The product is cast to float before dividing by 100. Scale 4 at
								// 50 percent gives 2.0, so a point at x = 10 gets lon = 5.0.
								float mapScaledMetersPerPxX = (float) (mapController.getScaleX() * mapController.getScalePercent()) / 100;
								float mapScaledMetersPerPxY = (float) (mapController.getScaleY() * mapController.getScalePercent()) / 100;
								lastMarker.markerID = previousCursorIndex;
								float mPositionX = cursor.getFloat(1);
								float mPositionY = cursor.getFloat(2);
								
								lastMarker.lon = (double)(mPositionX / mapScaledMetersPerPxX );
								lastMarker.lat = (double)(mPositionY / mapScaledMetersPerPxY );
								lastMarker.hasWiFiData = true;

								lastMarker.snapPathNum = cursor.getInt(cursor.getColumnIndexOrThrow("SnapPathNum"));

								try
								{
									// The scan point's own time is used as a fallback, or the
									// current time if it cannot be parsed; records replace it when
									// the marker is closed.
									lastMarker.timestamp = AppUtils.parseDate(cursor.getString(3));
								}
								catch(Exception e)
								{
									lastMarker.timestamp = new Date();
								}
								// Fresh containers for each point, so the marker just added keeps
								// its own list and map.
								comBaseWifiSamples = new ArrayList();
								dataArrayInPointSet = new HashMap();
								WiFiDetail comBaseWifiSample = parseWifiRecord(cursor, supports5GHz);
								
								if(comBaseWifiSample == null) continue;

								if((AppState.INSTANCE.getActivity()).usePointSet())
									dataArrayInPointSet.put(comBaseWifiSample.getRegion(), comBaseWifiSample);
								else
									comBaseWifiSamples.add(comBaseWifiSample);
							
							}
						}
						while(cursor.moveToNext());
					}
					// The last group has no following _id change to close it, so it is added here
					// unless the import was cancelled.
					if(!cancelled && previousCursorIndex != 0 && lastMarker != null)
					{
						if((AppState.INSTANCE.getActivity()).usePointSet())
						{
							if(dataArrayInPointSet.size() > 0)
							{
								lastMarker.WiFiDetailArrayInPointSet = dataArrayInPointSet;
								lastMarker.timestamp =  dataArrayInPointSet.get(dataArrayInPointSet.keySet().toArray()[0]).getTimestamp();
							}
						}
						else if(comBaseWifiSamples.size() > 0)
						{
							lastMarker.WiFiDetailArrayInPoint = comBaseWifiSamples;
							lastMarker.timestamp = ((WiFiDetail)comBaseWifiSamples.get(0)).getTimestamp();
						}
						mapController.addMarker(lastMarker);
					}
					// Reached only without an exception; the catch below closes and releases on
					// the failure path.
					cursor.close();
					DatabaseManager.getInstance().release();
				}
			}

			// A refused progress step counts as a cancel, so onPostExecute gives loader null.
			if(!cancelled && !mapController.advanceProgress("вычитали маркеры из базы", false))
			{
				cancelled = true;
				return null;
			}
			// Polls every 100 ms, off the main thread, until mapController is no longer busy.
			while(!cancelled && mapController.isBusy())
			{
				(AppState.INSTANCE.getActivity()).log("onLoadMarkersComplete waiting...");
				SystemClock.sleep(100);
			}
			return null;
		}
		catch(Exception e)
		{
			// Any failure closes what was opened, logs the message, and marks the import cancelled
			// so that callback is skipped.
			if(cursor != null) cursor.close();
			if(database != null) DatabaseManager.getInstance().release();
			(AppState.INSTANCE.getActivity()).logError("Marker import exception: " + e.getMessage());
			cancelled = true;
		}
		return null;
	}

	/**
	 * Runs on the main thread through onPostExecute. callback hears only about success, while
	 * loader is told either way, with snapDate or null.
	 */
	protected void onImportFinished(Void result)
	{
		if(!cancelled)
		{
			if (callback != null)
			{
				callback.onImportComplete();
			}
		}
		if(loader != null)
		{
			if(!cancelled)
			{
				loader.onMarkersLoaded(snapDate);
			}
			else
				loader.onMarkersLoaded(null);
		}
	}

	/**
	 * Only sets the flag. This overload is not AsyncTask.cancel(boolean), so onPostExecute still
	 * runs and reports null to loader.
	 */
	public void cancel()
	{
			if (!cancelled)
		{
			cancelled = true;
		}
	}

	@Override
	protected Void doInBackground(Void... values)
	{
		return importMarkers(values);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		onImportFinished(result);
	}

}
