/*
 * Hosts the app's two download paths. At launch, startController(0) runs a DownloadController
 * check. The engine's startDownloadSession binds the download service and runs a mode 1
 * DownloadTask there. Outcomes reach the engine through TaskCallback, which calls NativeBridge
 * while holding lock. Dialogs are built in onCreateDialog and take their text from the bundle in
 * onPrepareDialog; dialog +23 carries the buttons that restart the controller in mode 1 or drop
 * it.
 */
package app.main;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;

import app.common.AppConstants;
import app.download.dialog.DownloadController;
import app.download.dialog.DownloadSession;
import app.download.dialog.DownloadTask;
import app.download.dialog.ServiceCallback;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

public class MainActivity
extends Activity {

	/**
	 * Held around each NativeBridge call, so two calls from TaskCallback never run at the same
	 * time.
	 */
	public final Object lock = new Object();
	public NativeBridge nativeBridge = new NativeBridge();
	public DownloadController controller = null;

	/**
	 * Given to the controller wrapped in TaskWrapper, and to DownloadSession directly; it forwards
	 * an outcome to the engine.
	 */
	public class TaskCallback
	implements DownloadSession.DownloadListener {

		public MainActivity owner = MainActivity.this;

		public void onComplete() {
			synchronized (this.owner.lock) {
				this.owner.nativeBridge.JniMarketFuncOnCompleteOnDownload();
			}
		}

		public void onError(String message) {
			synchronized (this.owner.lock) {
				this.owner.nativeBridge.JniMarketFuncOnErrorOnDownload(message);
			}
		}

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mode 0 checks what is missing against the free space; dialog +23 asks for mode 1
		this.startController(0);
	}

	public void startController(int mode) {
		// Each call replaces the field with a new controller, so the buttons of dialog +23 act on
		// the latest one.
		this.controller = new DownloadController(this, AppConstants.downloadUrl, "Download", "data", null, mode, this.getFilesDir().getPath(), true, 0);
		this.controller.start(new TaskWrapper(new TaskCallback()));
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through its buttons.
		builder.setCancelable(false);
		// Set at creation so the dialog keeps a message view for onPrepareDialog to fill.
		builder.setMessage("");
		if (id == AppConstants.dialogIdBase + 23) {
			builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// The mode 0 controller is unbound and stopped before its mode 1 replacement
					// starts.
					MainActivity.this.controller.unbindAndStop(MainActivity.this.getApplicationContext());
					MainActivity.this.startController(1);
				}

			});
			builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					MainActivity.this.controller.unbindAndStop(MainActivity.this.getApplicationContext());
				}

			});
		} else {
			// Other dialogs only close on OK.
			builder.setPositiveButton("确定", null);
		}
		return builder.create();
	}

	/**
	 * Expects a bundle that holds "message". AppConstants.showDialog removes the dialog first, so
	 * this runs on every show.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		((AlertDialog)dialog).setMessage(args.getString("message"));
	}

	// the engine's request: download the list at url into the files dir
	public void startDownloadSession(final String url, final String title) {
		// DownloadSession's static fields carry this session, and a later call overwrites them.
		DownloadSession.activity = this;
		DownloadSession.title = title;
		DownloadSession.dataPath = this.getFilesDir().getPath();
		DownloadSession.callback = new TaskCallback();
		DownloadSession.connection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				VAAnigemaLibDownloadService3 downloadService = ((VAAnigemaLibDownloadService3.LocalBinder)service).owner;
				DownloadSession.service = downloadService;
				downloadService.sourceUrl = url;
				downloadService.title = title;
				downloadService.downloadOption = AppConstants.downloadOption;
				// Reset so that an outcome from an earlier session does not stay in the service.
				downloadService.state = 0;
				// Mode 1 skips the free-space pause, and resume is false, so every listed file is
				// fetched whole even when it is already on disk.
				downloadService.task = new DownloadTask(downloadService, 1, "data", null, null, DownloadSession.dataPath, null, false, new ServiceCallback(downloadService));
				downloadService.task.execute();
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				DownloadSession.service = null;
			}

		};
		DownloadSession.handler = new DownloadSession.StateHandler();
		DownloadSession.active = true;
		Context applicationContext = this.getApplicationContext();
		// onServiceConnected runs later on the main thread, not inside bindService, so the task
		// starts only once the binding is delivered.
		applicationContext.bindService(new Intent(applicationContext, VAAnigemaLibDownloadService3.class), DownloadSession.connection, Context.BIND_AUTO_CREATE);
		DownloadSession.handler.sendEmptyMessage(0);
	}

}
