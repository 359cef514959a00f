/*
 * Runs an AsyncTask that deletes each given path on a background thread. It then hands one
 * all-deleted flag to the optional callback on the main thread.
 */
package com.ralrorel.sholawat;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files off the main thread and reports on the main thread whether all of them are gone.
 */
public class FileDeleter extends AsyncTask<String, Void, Boolean>
{
	public interface DeleteCallback
	{
		void onComplete(boolean status);
	}

	private final DeleteCallback callback;

	public FileDeleter(DeleteCallback callback)
	{
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths)
	{
		boolean ok = true;
		for (String path : paths)
		{
			File file = new File(path);
			// A path that is already absent counts as deleted, so only a failed delete of an
			// existing file makes the result false. An empty path list yields true.
			if (file.exists() && !file.delete())
				ok = false;
		}
		return ok;
	}

	@Override
	protected void onPostExecute(Boolean ok)
	{
		if (callback != null)
			callback.onComplete(ok);
	}
}
