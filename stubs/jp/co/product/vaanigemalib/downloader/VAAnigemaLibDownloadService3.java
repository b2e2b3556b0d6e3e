/*
 * Stand-in for the vendor downloader library's bound service, which is not available here:
 * it holds the fields that the app's controllers set and read, runs the app's DownloadTask,
 * and hands itself on through LocalBinder.
 */
package jp.co.product.vaanigemalib.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import app.download.dialog.DownloadTask;

public class VAAnigemaLibDownloadService3
extends Service {

	public class LocalBinder
	extends Binder {

		public VAAnigemaLibDownloadService3 owner = VAAnigemaLibDownloadService3.this;

	}

	public String sourceUrl = null;
	public String title = null;
	public int downloadOption = 0;
	public int version = 0;
	// 4 nothing to fetch, 5 error, 6 cancelled, 7 complete
	public int state = 0;
	public String errorMessage = null;
	public DownloadTask task = null;

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder();
	}

	public void loadClasses() throws ClassNotFoundException {
		// the task class that this service runs
		Class.forName("app.download.dialog.DownloadTask");
	}

}
