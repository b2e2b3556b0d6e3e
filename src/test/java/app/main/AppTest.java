/*
 * Shared setup for the Robolectric tests. serve builds a data folder and its list.txt, and launch
 * starts DataServer on that folder, binds the service class and sets the free space before
 * creating MainActivity. The download runs on a worker thread, so idleUntil alternates main-looper
 * time with real sleep until a condition holds. nextAlert, cancelFromTheBar and nextEngineCall
 * wait through it and then read dialogs or NativeBridge log lines.
 */
package app.main;

import static java.nio.file.StandardOpenOption.APPEND;
import static java.nio.file.StandardOpenOption.CREATE;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Random;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

import app.common.AppConstants;
import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

/**
 * The host's part for the start and the tests: the data server, the bound service and the free
 * space, then MainActivity launched as Android launches it and driven as a person would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	public DataServer server = null;
	public MainActivity activity = null;
	public int engineCalls = 0;

	// a file of the given size on the test's data server, added to its list
	public byte[] serve(String name, int size) throws IOException {
		// The bytes are random but seeded by size, so two files of one size hold the same bytes.
		byte[] bytes = new byte[size];
		new Random(size).nextBytes(bytes);
		this.write(new File(this.folder.getRoot(), name), bytes);
		// Each call appends a "<size> <name>" line, the format DownloadTask reads.
		Files.writeString(new File(this.folder.getRoot(), "list.txt").toPath(), size + " " + name + "\n", CREATE, APPEND);
		return bytes;
	}

	public void write(File file, byte[] bytes) throws IOException {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), bytes);
	}

	public File downloaded(String name) {
		// The path DownloadTask writes to: the files dir plus "data".
		return new File(RuntimeEnvironment.getApplication().getFilesDir(), "data/" + name);
	}

	public void launch(File data, int port, int freeBlocks) throws IOException {
		this.server = new DataServer(data, port);
		// Port 0 takes any free port, so the URL is rebuilt with the port the server got.
		AppConstants.downloadUrl = "http://127.0.0.1:" + this.server.server.getAddress().getPort() + "/list.txt";
		Application application = RuntimeEnvironment.getApplication();
		VAAnigemaLibDownloadService3 service = Robolectric.setupService(VAAnigemaLibDownloadService3.class);
		// bindService from the app then connects to this service instance's binder.
		shadowOf(application).setComponentNameAndServiceForBindService(new ComponentName(application, VAAnigemaLibDownloadService3.class), service.onBind(null));
		// Free space is freeBlocks blocks; the tests count a block as 4096 bytes.
		ShadowStatFs.registerStats(application.getFilesDir(), freeBlocks, freeBlocks, freeBlocks);
		// setup() takes the activity to resumed, so onCreate's mode 0 check has begun.
		this.activity = Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	// the data complete on disk: the launch check ends at dialog +20
	public void launchWithCompleteData() throws Exception {
		// a.bin is served and also written in full to the data dir, so nothing is missing.
		this.write(this.downloaded("a.bin"), this.serve("a.bin", 3000));
		this.launch(this.folder.getRoot(), 0, 1000);
		this.nextAlert();
	}

	@After
	public void stopServer() {
		if (this.server != null) {
			// Opens hold so that no handler thread stays blocked on it.
			this.server.hold.countDown();
			this.server.server.stop(0);
		}
	}

	public void idleUntil(BooleanSupplier done) throws InterruptedException {
		// At most 2000 rounds of 16 ms main-looper time and 5 ms real sleep. On timeout it returns
		// quietly, and the caller's next assertion fails.
		for (int i = 0; i < 2000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(5);
		}
	}

	public static String message() {
		AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
		// No dialog or no message gives "".
		CharSequence message = dialog == null ? null : shadowOf(dialog).getMessage();
		return message == null ? "" : message.toString();
	}

	// the message of the next dialog that is not a progress dialog
	public String nextAlert() throws InterruptedException {
		this.idleUntil(() -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// ProgressDialog is also an AlertDialog, so it is excluded here.
			return dialog != null && dialog.isShowing() && !(dialog instanceof ProgressDialog);
		});
		return AppTest.message();
	}

	public static void click(int which) {
		((AlertDialog)ShadowDialog.getLatestDialog()).getButton(which).performClick();
	}

	// presses the progress bar's button while the server holds the files, then lets them go
	public void cancelFromTheBar() throws InterruptedException {
		this.idleUntil(() -> AppTest.message().startsWith("祈祷明天对于悠马来说"));
		AppTest.click(DialogInterface.BUTTON_NEGATIVE);
		// The click's work runs before the held request is released.
		shadowOf(Looper.getMainLooper()).idle();
		this.server.hold.countDown();
	}

	public String nextEngineCall() throws InterruptedException {
		// engineCalls counts the log lines already returned, so each call returns the next one in
		// order.
		this.idleUntil(() -> ShadowLog.getLogsForTag("NativeBridge").size() > this.engineCalls);
		return ShadowLog.getLogsForTag("NativeBridge").get(this.engineCalls++).msg;
	}

}
