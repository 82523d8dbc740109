/*
 * Loads routes.json from the map directory on a background thread, parses it with Gson into a
 * RouteGson, and passes it to mapController.setRoutes. onPostExecute then calls
 * callback.onRoutesLoaded.
 */
package app.maps;

import android.os.AsyncTask;
import android.util.Log;

import com.lansatec.netspot.core.map.gson.RouteGson;
import com.google.gson.Gson;

import java.io.File;

import app.database.FileUtils;
import app.map.data.MapData;
import app.storage.AppPaths.RouteCallback;

public class RouteImportTask extends AsyncTask<Void, Void, Void> {

	// Fields
	private MapData mapController;
	private RouteCallback callback;

private Gson gson;

    public RouteImportTask(RouteCallback callback, MapData mapController, Gson gson)
	{
		this.callback = callback;
		this.mapController = mapController;
		this.gson = gson;

	}

	protected Void loadRoute(Void... values)
	{
		File route_file = new File(mapController.getMapDir(),"routes.json");
		// A missing file leaves the routes unset, but onRoutesLoaded still runs.
		if(!route_file.exists())
			return null;
		try
		{
		String routeJson = FileUtils.toText(FileUtils.readFile(route_file));
		RouteGson routeObj = gson.fromJson(routeJson, RouteGson.class);
		mapController.setRoutes(routeObj);

		}
		catch(Exception e)
		{
			// Read and parse errors are logged and swallowed, so callback is still notified.
			Log.e("MapRouteImportTask", e.getMessage(),e);
		}

		return null;
	}

	protected void onRouteLoaded(Void result)
	{

		if(callback!= null)
		{
			callback.onRoutesLoaded();
		}
	}

	@Override
	protected Void doInBackground(Void... values)
	{
		return loadRoute(values);
	}

	@Override
	protected void onPostExecute(Void result)
	{
		onRouteLoaded(result);
	}

}
