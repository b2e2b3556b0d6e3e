package app.main;

import android.app.AlertDialog;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import app.common.AppConstants;

/**
 * The start: serves stubs/data at the AppConstants.downloadUrl setting, launches MainActivity
 * with 1 GiB free, answers dialog +23 with OK, then makes one engine request of the same list.
 */
public class RunApp
extends AppTest {

	public String shown = "";

	public boolean watch(int calls) {
		String text = AppTest.message();
		if (!text.equals(this.shown)) {
			System.out.println("dialog: " + text);
			this.shown = text;
			if (text.contains("诺亚方舟")) {
				AppTest.click(AlertDialog.BUTTON_POSITIVE);
			}
		}
		return ShadowLog.getLogsForTag("NativeBridge").size() == calls;
	}

	@Test
	public void run() throws Exception {
		ShadowLog.stream = System.out;
		this.launch(new File("stubs/data"), new URL(AppConstants.downloadUrl).getPort(), 262144);
		this.idleUntil(() -> this.watch(1));
		System.out.println("engine request: " + AppConstants.downloadUrl);
		this.activity.startDownloadSession(AppConstants.downloadUrl, "Download");
		this.idleUntil(() -> this.watch(2));
		Files.walk(this.downloaded("").toPath()).filter(Files::isRegularFile).forEach(path -> System.out.println("files dir: " + path + " " + path.toFile().length() + " bytes"));
	}

}
