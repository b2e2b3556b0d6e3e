/*
 * Runs the same kind of service-polling dialog loop as DownloadController, but with all state kept
 * in static fields, so only one download session can be tracked at a time. activity, connection,
 * handler, title and callback must be assigned before the first message is handled. StateHandler
 * maps the task status or service state to spinner and progress dialogs. On states 4 to 7 it
 * closes the dialogs, unbinds and stops the service, and reports the outcome to a
 * MainActivity.TaskCallback or the native bridge. unbindAndStop clears active, which ends the
 * polling loop.
 */
package app.download.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.Message;

import app.main.MainActivity;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

public class DownloadSession {

	public interface DownloadListener {
	}

	/**
	 * Task statuses 0 to 3 are used directly. Any other status, or a missing task, falls back to
	 * service.state, and no service at all gives state 0, which does nothing.
	 */
	public static class StateHandler
	extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (DownloadSession.active) {
				Context applicationContext = DownloadSession.activity.getApplicationContext();
				int state;

				if (DownloadSession.service != null) {
					if (DownloadSession.service.task != null) {
						DownloadTask task = DownloadSession.service.task;
						if (task.status == 0) {
							state = 0;
						} else if (task.status == 1) {
							state = 1;
						} else if (task.status == 2) {
							state = 2;
						} else if (task.status == 3) {
							state = 3;
						} else {
							state = DownloadSession.service.state;
						}
					} else {
						state = DownloadSession.service.state;
					}
				} else {
					state = 0;
				}

				if (state == 1) {
					// suppressDialogs only stops dialogs from being created. Progress updates and
					// the final states still run.
					if (!DownloadSession.suppressDialogs) {
						DownloadSession.showMessage("国崎往人赛高，国崎往人赛高…");
					}
				} else if (state == 2) {
					DownloadSession.dismissMainDialog();

					if (!DownloadSession.suppressDialogs) {
						if (DownloadSession.subDialog == null) {
							DownloadSession.subDialog = new ProgressDialog(DownloadSession.activity);
							DownloadSession.subDialog.setCancelable(false);
							DownloadSession.subDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
							DownloadSession.subDialog.setTitle(DownloadSession.title);
							DownloadSession.subDialog.setMessage("祈祷明天对于悠马来说\n又是快乐的一天………");
							DownloadSession.subDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "晚安", new CancelListener());
							DownloadSession.subDialog.setMax(100);
							DownloadSession.subDialog.show();
						} else {
							DownloadSession.subDialog.setMessage("祈祷明天对于悠马来说\n又是快乐的一天………");
						}
					}

					// The bar is updated whenever it exists, even while dialogs are suppressed,
					// provided it was built earlier.
					if (DownloadSession.subDialog != null) {
						DownloadSession.subDialog.setMax(
								DownloadSession.service.task != null ? DownloadSession.service.task.maxProgress : 0
								);
						DownloadSession.subDialog.setProgress(
								DownloadSession.service.task != null ? DownloadSession.service.task.progress : 0
								);
					}
				} else if (state == 3) {
					DownloadSession.dismissSubDialog();

					if (!DownloadSession.suppressDialogs) {
						DownloadSession.showMessage("祈祷明天对悠马来说，又是幸福的一天，对我来说，又是怎样的一天呢。希望，能每天看着你！悠马！恋爱啊，恋爱，我办不到的事，就由你来实现吧！明天见，悠马，晚安…");
					}
				} else {
					if (state == 4) {
						// progressHidden only skips closing the spinner dialog. The progress bar
						// is always dismissed.
						if (!DownloadSession.progressHidden) {
							DownloadSession.dismissMainDialog();
						}
						DownloadSession.dismissSubDialog();
						// States 4 and 7 both report success through onComplete. callback must be
						// a MainActivity.TaskCallback or the cast throws.
						DownloadSession.unbindAndStop(applicationContext);

						((MainActivity.TaskCallback)DownloadSession.callback).onComplete();
					} else if (state == 5) {
						if (!DownloadSession.progressHidden) {
							DownloadSession.dismissMainDialog();
						}
						DownloadSession.dismissSubDialog();

						// Read the error before unbindAndStop sets service to null.
						String errorMessage = DownloadSession.service.errorMessage;
						DownloadSession.unbindAndStop(applicationContext);
						((MainActivity.TaskCallback)DownloadSession.callback).onError(errorMessage);
					} else if (state == 6) {
						if (!DownloadSession.progressHidden) {
							DownloadSession.dismissMainDialog();
						}
						DownloadSession.dismissSubDialog();
						DownloadSession.unbindAndStop(applicationContext);

						MainActivity.TaskCallback listener = (MainActivity.TaskCallback)DownloadSession.callback;
						// The cancel is passed to the native bridge while holding the owner's
						// lock.
						synchronized (listener.owner.lock) {
							listener.owner.nativeBridge.JniMarketFuncOnCancelOnDownload();
						}
					} else if (state == 7) {
						if (!DownloadSession.progressHidden) {
							DownloadSession.dismissMainDialog();
						}
						DownloadSession.dismissSubDialog();
						DownloadSession.unbindAndStop(applicationContext);

						((MainActivity.TaskCallback)DownloadSession.callback).onComplete();
					}
				}

				// Rescheduling happens only inside the active check. After unbindAndStop clears
				// active, the next message does nothing and posts no more, so the loop stops.
				if (DownloadSession.handler != null) {
					removeMessages(0);
					sendMessageDelayed(obtainMessage(0), 16L);
				}
			}
		}

	}

	/**
	 * suppressDialogs and progressHidden only change which dialogs are shown or dismissed, never
	 * how states are handled.
	 */
	public static boolean suppressDialogs = false;
	public static boolean progressHidden = false;
	public static boolean active = false;
	public static String dataPath = null;

	public static Activity activity = null;
	public static VAAnigemaLibDownloadService3 service = null;
	public static ServiceConnection connection = null;
	public static StateHandler handler = null;
	public static ProgressDialog mainDialog = null;
	public static ProgressDialog subDialog = null;
	public static String title = null;
	public static DownloadListener callback = null;

	public static void dismissMainDialog() {
		if (DownloadSession.mainDialog != null) {
			DownloadSession.mainDialog.dismiss();
			DownloadSession.mainDialog = null;
		}
	}

	public static void dismissSubDialog() {
		if (DownloadSession.subDialog != null) {
			DownloadSession.subDialog.dismiss();
			DownloadSession.subDialog = null;
		}
	}

	/**
	 * Reuses an existing spinner dialog and only replaces its text, so repeated polls in the same
	 * state do not stack dialogs.
	 */
	public static void showMessage(String message) {
		if (DownloadSession.mainDialog == null) {
			DownloadSession.mainDialog = new ProgressDialog(DownloadSession.activity);
			DownloadSession.mainDialog.setMessage(message);
			DownloadSession.mainDialog.setCancelable(false);
			DownloadSession.mainDialog.show();
		} else {
			DownloadSession.mainDialog.setMessage(message);
		}
	}

	/**
	 * Clearing active as well as service is what ends StateHandler's loop after a final state.
	 */
	public static void unbindAndStop(Context context) {
		context.unbindService(DownloadSession.connection);
		context.stopService(new Intent(context, VAAnigemaLibDownloadService3.class));

		DownloadSession.service = null;
		DownloadSession.active = false;
	}

}
