/*
 * Deletes a stored folder on a background thread, even though the class is named for saving.
 * doInBackground ignores its arguments. saveHeatmap passes the constructor's file and bitmapSource
 * to FileUtils.deleteRecursive, then reports the folder name to listener if one is set.
 */
package app.maps;

import android.os.AsyncTask;

import java.io.File;

import app.database.FileUtils;
import app.storage.AppPaths.MapManagerCallback;
import app.storage.AppPaths.MapManagerDeleteCallback;

public class HeatmapSaveTask extends AsyncTask<File, Void, Void> {
	// Fields
	private File file;
	private MapManagerCallback listener;
	private MapManagerDeleteCallback bitmapSource;
	public HeatmapSaveTask(File file, MapManagerCallback listener, MapManagerDeleteCallback bitmapSource)
	{
		this.file = file;
		this.listener = listener;
		this.bitmapSource = bitmapSource;
	}
protected Void saveHeatmap(File... sFile)
{
  FileUtils.deleteRecursive(file, bitmapSource);
   
	if(listener != null)
	{
		// Only the last path segment goes to onFolderDeleted, not the full path.
		String saveFolder = file.getName();
	
		listener.onFolderDeleted(saveFolder);
	}
	return null;
}

@Override
protected Void doInBackground(File... files)
{
	return saveHeatmap(files);
}
}
