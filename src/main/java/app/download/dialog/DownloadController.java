/*
 * Drives a download that runs inside a bound Android service and mirrors its progress in dialogs
 * on the activity. start binds the service and begins a handler that polls about every 16 ms. Once
 * the service connects, the connection copies the controller's settings into it and launches a
 * DownloadTask. Each poll maps the task status or the service state to a dialog: a spinner, a
 * horizontal progress bar, a storage-space check, or a final result dialog shown after the service
 * is unbound and stopped. dialogState records which dialog is up, so dialogs for states 1 to 3 are
 * rebuilt only when the state changes.
 */
package app.download.dialog;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.StatFs;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import app.common.AppConstants;
import app.common.BaseController;
import app.main.TaskWrapper;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

public class DownloadController
extends BaseController {

	/**
	 * Set to true only by the storage-size check. After that, handleMessage skips all state
	 * handling but keeps rescheduling itself.
	 */
	public boolean cancelled = false;
	public BaseCallback callback = null;

	public Activity activity = null;
	public String sourceUrl = null;
	public String title = null;
	public String outputDir = null;
	public int mode = 0;
	public String storagePath = null;
	public int version = 0;
	public boolean resume = false;
	public String token = null;

	public String errorMessage = null;

	/**
	 * Set when the service connects and cleared on disconnect or by unbindAndStop. The poll treats
	 * null as nothing to show.
	 */
	public VAAnigemaLibDownloadService3 service = null;
	public ServiceConnection serviceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Settings are copied onto the service before its task is built and executed, and
			// state is reset to 0 so polling starts from the initial state.
			VAAnigemaLibDownloadService3.LocalBinder binder = (VAAnigemaLibDownloadService3.LocalBinder)service;
			VAAnigemaLibDownloadService3 downloadService = binder.owner;
			DownloadController.this.service = downloadService;
			downloadService.sourceUrl = DownloadController.this.sourceUrl;
			downloadService.title = DownloadController.this.title;
			downloadService.downloadOption = AppConstants.downloadOption;
			downloadService.version = DownloadController.this.version;
			downloadService.state = 0;
			// If loadClasses throws, the error only appears as a toast, and the task is still
			// created and run.
			try {
				downloadService.loadClasses();
			} catch (ClassNotFoundException e) {
				Toast.makeText(downloadService, e.toString(), Toast.LENGTH_LONG).show();
			}
			downloadService.task = new DownloadTask(downloadService, DownloadController.this.mode, DownloadController.this.outputDir, DownloadController.this.token, null, DownloadController.this.storagePath, null, DownloadController.this.resume, new ServiceCallback(downloadService));
			downloadService.task.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			DownloadController.this.service = null;
		}

	};

	public DialogInterface.OnClickListener cancelListener = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			// Before the service connects or creates its task there is nothing to cancel, so the
			// button does nothing.
			if (DownloadController.this.service != null) {
				if (DownloadController.this.service.task != null) {
					DownloadController.this.service.task.cancel(true);
				}
			}
		}

	};

	public class DialogHandler
	extends Handler {

		@Override
		public void handleMessage(Message msg) {
			if (DownloadController.this.cancelled == false) {
				Context applicationContext = DownloadController.this.activity.getApplicationContext();

				VAAnigemaLibDownloadService3 service = DownloadController.this.service;
				if (service != null) {
					DownloadTask task = service.task;
					// Task statuses 0 to 3 pass through unchanged and status 4 becomes 8, the size
					// check. Any other status, or a missing task, falls back to service.state, so
					// states 4 to 7 only arrive through the service.
					int state;
					if (task != null) {
						if (task.status == 0) {
							state = 0;
						} else if (task.status == 1) {
							state = 1;
						} else if (task.status == 2) {
							state = 2;
						} else if (task.status == 3) {
							state = 3;
						} else if (task.status == 4) {
							state = 8;
						} else {
							state = service.state;
						}
					} else {
						state = service.state;
					}

					if (state == 1) {
						if (DownloadController.this.dialogState != 1) {
							DownloadController.this.showProgressDialog(DownloadController.this.activity, "若能\n执子之手\n与子偕老\n或许\n就会发现\n爱恋的心境\n就是\n如此恬淡质朴");
							DownloadController.this.dialogState = 1;
						}
					} else if (state == 2) {
						if (DownloadController.this.dialogState != 2) {
							// Dismissing sets progressDialog to null, so the block below always
							// builds a fresh horizontal bar.
							DownloadController.this.dismissProgressDialog();
							if (DownloadController.this.progressDialog == null) {
								DownloadController.this.progressDialog = new ProgressDialog(DownloadController.this.activity);
								DownloadController.this.progressDialog.setCancelable(false);
								DownloadController.this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
								DownloadController.this.progressDialog.setTitle(DownloadController.this.title);
								DownloadController.this.progressDialog.setMessage("祈祷明天对于悠马来说\n又是快乐的一天………");
								DownloadController.this.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "晚安", DownloadController.this.cancelListener);
								DownloadController.this.progressDialog.setMax(100);
								DownloadController.this.progressDialog.show();
							}
							DownloadController.this.dialogState = 2;
						}
						// Max and progress are refreshed on every poll while in state 2, not only
						// when the bar is built. Without a task both are 0.
						DownloadController.this.progressDialog.setMax(task != null ? task.maxProgress : 0);
						DownloadController.this.progressDialog.setProgress(task != null ? task.progress : 0);
					} else if (state == 3) {
						if (DownloadController.this.dialogState != 3) {
							DownloadController.this.showProgressDialog(DownloadController.this.activity, "祈祷明天对悠马来说，又是幸福的一天，对我来说，又是怎样的一天呢。希望，能每天看着你！悠马！恋爱啊，恋爱，我办不到的事，就由你来实现吧！明天见，悠马，晚安…");
							DownloadController.this.dialogState = 3;
						}
					} else if (state == 8) {
						// compare the remaining download size with the free storage space
						boolean pendingCheck = task != null ? task.pendingSizeCheck : false;

						// The flag is cleared at once so the check runs once per flag. Setting
						// cancelled stops every later state branch in this controller.
						if (pendingCheck) {
							if (task != null) {
								task.pendingSizeCheck = false;
							}

							DownloadController.this.cancelled = true;
							DownloadController.this.dismissProgressDialog();

							// totalSize sums each file's size, and remainingSize sums size minus
							// downloaded. For example, files of 100 and 50 bytes with 30 bytes of
							// the first downloaded give a total of 150 and a remaining size of
							// 120.
							long totalSize = 0;
							DownloadTask totalTask = DownloadController.this.service.task;
							HashMap<String, DownloadTask.FileEntry> totalFiles;
							if (totalTask != null && (totalFiles = totalTask.files) != null) {
								for (Map.Entry<String, DownloadTask.FileEntry> entry : totalFiles.entrySet()) {
									totalSize = totalSize + entry.getValue().size;
								}
							}

							long remainingSize = 0;
							DownloadTask remainingTask = DownloadController.this.service.task;
							if (remainingTask != null) {
								HashMap<String, DownloadTask.FileEntry> remainingFiles = remainingTask.files;
								if (remainingFiles != null) {
									for (Map.Entry<String, DownloadTask.FileEntry> entry : remainingFiles.entrySet()) {
										DownloadTask.FileEntry fileEntry = entry.getValue();
										remainingSize = remainingSize + (fileEntry.size - fileEntry.downloaded);
									}
								}
							}

							StatFs statFs = new StatFs(DownloadController.this.storagePath);
							int availableBlocks = statFs.getAvailableBlocks();
							int blockSize = statFs.getBlockSize();
							// Both operands are widened before multiplying so the product cannot
							// overflow int. For example, 1,000,000 blocks of 4096 bytes is
							// 4,096,000,000 bytes, beyond the int range.
							long availableSize = (long)availableBlocks * (long)blockSize;

							// Without enough space, the service is unbound and stopped and dialog
							// dialogIdBase+24 is shown. Otherwise dialog +23 shows the needed size
							// and the free space while the service stays bound. The needed size is
							// the total when nothing has been downloaded yet and the remaining
							// size otherwise.
							if (availableSize < remainingSize) {
								DownloadController.this.unbindAndStop(applicationContext);

								Bundle bundle = new Bundle();
								bundle.putString("message", "为什么会弹出这个，意思是你需要换个手机了，你手机已经被射的满满的装不下了，被玩坏了哦。");
								AppConstants.showDialog(DownloadController.this.activity, AppConstants.dialogIdBase + 24, bundle);
							} else {
								Bundle bundle = new Bundle();
								if (remainingSize == totalSize) {
									String message = "当你打开游戏看到这个弹窗的时候\n说明你仍然深陷于这无尽轮回之中\n阅读文字教程如果仍无法进入游戏\n请加群后查看群文件里的视频教程\n–––––––––––\n颜色已经褪去，季节即将改变\n这个世界是仅属于你我的两人圣殿\n向着那光芒指引的地方与我共同前进\n–––––––––––\n诺亚方舟启航还缺少碎片：";
									message = message+DownloadController.this.formatSize(totalSize)+"\n五彩斑斓的未来还会持续："+DownloadController.this.formatSize(availableSize)+"\n示例小组分享交流企鹅群：123456789";
									bundle.putString("message", message);
								} else {
									String message = "当你打开游戏看到这个弹窗的时候\n说明你仍然深陷于这无尽轮回之中\n阅读文字教程如果仍无法进入游戏\n请加群后查看群文件里的视频教程\n–––––––––––\n颜色已经褪去，季节即将改变\n这个世界是仅属于你我的两人圣殿\n向着那光芒指引的地方与我共同前进\n–––––––––––\n诺亚方舟启航还缺少碎片：";
									message = message+DownloadController.this.formatSize(remainingSize)+"\n五彩斑斓的未来还会持续："+DownloadController.this.formatSize(availableSize)+"\n示例小组分享交流企鹅群：123456789";
									bundle.putString("message", message);
								}

								AppConstants.showDialog(DownloadController.this.activity, AppConstants.dialogIdBase + 23, bundle);
							}
						}
					} else if (state == 4) {
						// States 4, 5 and 6 each close the dialog, unbind and stop the service,
						// and then show dialog dialogIdBase+20, +21 or +22.
						DownloadController.this.dismissProgressDialog();
						DownloadController.this.unbindAndStop(applicationContext);

						Bundle bundle = new Bundle();
						bundle.putString("message", "看到这个说明你已经被世界欺骗了！");
						AppConstants.showDialog(DownloadController.this.activity, AppConstants.dialogIdBase + 20, bundle);
					} else if (state == 5) {
						DownloadController.this.dismissProgressDialog();
						// The service's error text is saved into errorMessage before unbindAndStop
						// clears the service field, and it becomes the dialog's message.
						DownloadController.this.errorMessage = service.errorMessage;
						DownloadController.this.unbindAndStop(applicationContext);

						Bundle bundle2 = new Bundle();
						bundle2.putString("message", DownloadController.this.errorMessage);
						AppConstants.showDialog(DownloadController.this.activity, AppConstants.dialogIdBase + 21, bundle2);
					} else if (state == 6) {
						DownloadController.this.dismissProgressDialog();
						DownloadController.this.unbindAndStop(applicationContext);

						Bundle bundle3 = new Bundle();
						bundle3.putString("message", "晨意微寒秋渐深，闲伴无事俏佳人\n梦里不觉秋已深，余情岂是为他人");
						AppConstants.showDialog(DownloadController.this.activity, AppConstants.dialogIdBase + 22, bundle3);
					} else if (state == 7) {
						// Completion goes through the TaskWrapper listener, so callback must be a
						// TaskWrapper or the cast throws ClassCastException.
						DownloadController.this.dismissProgressDialog();
						DownloadController.this.unbindAndStop(applicationContext);
						((TaskWrapper)DownloadController.this.callback).listener.onComplete();
					}
				}
			}

			// The poll reschedules itself even after cancelled or a final state. Once the service
			// is null, later passes do nothing.
			if (DownloadController.this.handler != null) {
				this.scheduleUpdate(16L);
			}
		}

		/**
		 * Removing pending message 0 first keeps at most one poll queued. A repeated call restarts
		 * the delay instead of stacking polls.
		 */
		public void scheduleUpdate(long delay) {
			removeMessages(0);
			sendMessageDelayed(obtainMessage(0), delay);
		}

	}

	//此类作为显示进度的handler
	public DialogHandler handler = null;
	public ProgressDialog progressDialog = null;
	public int dialogState = 0;



	/**
	 * The constructor only stores its arguments. Nothing is bound until start is called.
	 */
	public DownloadController(Activity activity, String url, String title, String outputDir, String token, int mode, String storagePath, boolean resume, int version) {
		super();

		this.activity = activity;
		this.sourceUrl = url;
		this.title = title;
		this.outputDir = outputDir;
		this.token = token;
		this.mode = mode;
		this.storagePath = storagePath;
		this.resume = resume;
		this.version = version;

	}

	/**
	 * The handler is created before binding, so start must run on a thread with a Looper. Polls
	 * before the connection completes see a null service and do nothing.
	 */
	public void start(BaseCallback callback) {
		this.callback = callback;
		this.handler = new DialogHandler();
		Context applicationContext = this.activity.getApplicationContext();
		applicationContext.bindService(new Intent(applicationContext, VAAnigemaLibDownloadService3.class), this.serviceConnection, Context.BIND_AUTO_CREATE);
		this.handler.scheduleUpdate(16L);
	}

	/**
	 * The service is both unbound and stopped. Clearing the service field makes later polls skip
	 * all state handling.
	 */
	public void unbindAndStop(Context context) {
		context.unbindService(this.serviceConnection);
		context.stopService(new Intent(context, VAAnigemaLibDownloadService3.class));
		this.service = null;
	}

	/**
	 * Two decimals are truncated, not rounded, from hundredths of the unit. For example, 1536
	 * bytes gives 1536*100/1024 = 150, and 150 % 100 = 50, so the result is "1.50KB". The MB and
	 * GB cases first truncate to KB and then MB, so 1,572,864 bytes becomes 1536 KB and then
	 * "1.50MB".
	 */
	public final String formatSize(long size) {
		String result;
		if (size < 1024L) {
			result = String.valueOf(size) + " byte";
		} else if (size < 1048576L) {
			result = String.format("%d.%02dKB", size / 1024L, size * 100L / 1024L % 100L);
		} else {
			long kiloBytes = size / 1024L;
			if (size < 1073741824L) {
				result = String.format("%d.%02dMB", kiloBytes / 1024L, kiloBytes * 100L / 1024L % 100L);
			} else {
				long megaBytes = kiloBytes / 1024L;
				result = String.format("%d.%02dGB", megaBytes / 1024L, megaBytes * 100L / 1024L % 100L);
			}
		}

		return result;
	}

	/**
	 * The old dialog is dismissed first, which also resets dialogState to 0, so callers set
	 * dialogState after this call.
	 */
	public final void showProgressDialog(Context context, String msg) {
		// Any old dialog is closed first, so a spinner is always created anew with the
		// given message.
		this.dismissProgressDialog();
		if (this.progressDialog == null) {
			this.progressDialog = new ProgressDialog(context);
			this.progressDialog.setCancelable(false);
			this.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			this.progressDialog.setMessage(msg);
			this.progressDialog.show();
		}
	}

	/**
	 * dialogState drops to 0 even when no dialog was shown, so the next poll rebuilds the dialog
	 * for the current state.
	 */
	public final void dismissProgressDialog() {
		if (this.progressDialog != null) {
			this.progressDialog.dismiss();
			this.progressDialog = null;
		}
		this.dialogState = 0;
	}
}
