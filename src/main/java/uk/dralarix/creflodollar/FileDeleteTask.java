package uk.dralarix.creflodollar;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the given files off the main thread and reports on the main thread whether every one
 * was deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

	public interface DeleteCallback {
		void onDeleteResult(boolean success);
	}

	private final DeleteCallback callback;

	public FileDeleteTask(DeleteCallback callback) {
		this.callback = callback;
	}

	@Override
	protected Boolean doInBackground(String... paths) {
		boolean success = true;
		for (String path : paths) {
			if (!new File(path).delete()) {
				success = false;
			}
		}
		return success;
	}

	@Override
	protected void onPostExecute(Boolean success) {
		if (callback != null) {
			callback.onDeleteResult(success);
		}
	}
}
