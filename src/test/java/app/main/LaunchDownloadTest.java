/*
 * Drives MainActivity's launch check against DataServer. It covers the free-space dialog and the
 * mode 1 download after OK, resuming or rewriting a partial file, a short disk and a cancel. It
 * also covers three failures with their messages and data that is already complete. The last test
 * checks DownloadController.formatSize on its own.
 */
package app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import app.common.AppConstants;
import app.download.dialog.DownloadController;

public class LaunchDownloadTest
extends AppTest {

	@Test
	public void downloadsWhatIsMissingAfterTheSpaceCheck() throws Exception {
		byte[] a = this.serve("a.bin", 3000);
		byte[] c = this.serve("b/c.bin", 2000);
		this.launch(this.folder.getRoot(), 0, 1000);
		// 5000 bytes missing, 1000 blocks of 4096 bytes free
		String message = this.nextAlert();
		// 5000 / 1024 = 4.88, and 1000 * 4096 = 4096000 bytes, which is 3.90 in MiB; both are
		// truncated.
		assertTrue(message, message.contains("碎片：4.88KB\n五彩斑斓的未来还会持续：3.90MB\n"));
		AppTest.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("JniMarketFuncOnCompleteOnDownload()", this.nextEngineCall());
		assertArrayEquals(a, Files.readAllBytes(this.downloaded("a.bin").toPath()));
		assertArrayEquals(c, Files.readAllBytes(this.downloaded("b/c.bin").toPath()));
	}

	@Test
	public void resumesAPartialFileOrRewritesItWhenTheServerSendsItWhole() throws Exception {
		byte[] a = this.serve("a.bin", 3000);
		this.write(this.downloaded("a.bin"), Arrays.copyOf(a, 1000));
		this.launch(this.folder.getRoot(), 0, 1000);
		// only the 2000 missing bytes count and are fetched
		String message = this.nextAlert();
		// 2000 / 1024 = 1.953, shown as 1.95KB.
		assertTrue(message, message.contains("碎片：1.95KB\n"));
		AppTest.click(AlertDialog.BUTTON_POSITIVE);
		this.nextEngineCall();
		assertTrue(this.server.requests.toString(), this.server.requests.contains("/a.bin bytes=1000- 2000"));
		assertArrayEquals(a, Files.readAllBytes(this.downloaded("a.bin").toPath()));

		// With 1000 zero bytes and no range support, the server answers 200 with all 3000 bytes,
		// and the file is rewritten from its start.
		this.write(this.downloaded("a.bin"), new byte[1000]);
		this.server.ranges = false;
		// startController(1) downloads without the free-space dialog.
		this.activity.startController(1);
		this.nextEngineCall();
		assertArrayEquals(a, Files.readAllBytes(this.downloaded("a.bin").toPath()));
	}

	@Test
	public void stopsTheServiceWhenTheSpaceIsShort() throws Exception {
		this.serve("a.bin", 5000);
		// 5000 missing bytes against one 4096-byte block.
		this.launch(this.folder.getRoot(), 0, 1);
		assertTrue(this.nextAlert().startsWith("为什么会弹出这个，意思是你需要换个手机了"));
		assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService());
	}

	@Test
	public void cancelsFromTheProgressBar() throws Exception {
		this.serve("a.bin", 3000);
		this.launch(this.folder.getRoot(), 0, 1000);
		// Closed before OK, so the mode 1 run's request for a.bin waits while the bar shows;
		// list.txt is never held.
		this.server.hold = new CountDownLatch(1);
		this.nextAlert();
		AppTest.click(AlertDialog.BUTTON_POSITIVE);
		this.cancelFromTheBar();
		assertEquals("晨意微寒秋渐深，闲伴无事俏佳人\n梦里不觉秋已深，余情岂是为他人", this.nextAlert());
	}

	@Test
	public void showsWhatFailed() throws Exception {
		// a listed file that the server does not have
		this.serve("a.bin", 300);
		// The list keeps its a.bin line, so the file request gets 404.
		new File(this.folder.getRoot(), "a.bin").delete();
		this.launch(this.folder.getRoot(), 0, 1000);
		this.nextAlert();
		AppTest.click(AlertDialog.BUTTON_POSITIVE);
		assertEquals("java.io.IOException: HTTP 404 " + AppConstants.downloadUrl.replace("list.txt", "a.bin"), this.nextAlert());

		// a file shorter than listed
		AppTest.click(AlertDialog.BUTTON_POSITIVE);
		// The server now sends 200 bytes of the 300 listed, and the status 3 check rejects the
		// file.
		this.write(new File(this.folder.getRoot(), "a.bin"), new byte[200]);
		this.activity.startController(1);
		assertEquals("java.io.IOException: a.bin has 200 of 300 bytes", this.nextAlert());

		// no server
		AppTest.click(AlertDialog.BUTTON_POSITIVE);
		// With the server gone, the list request fails to connect, and the mode 0 check shows the
		// error.
		this.server.server.stop(0);
		this.activity.startController(0);
		assertTrue(this.nextAlert().startsWith("java.net.ConnectException"));
	}

	@Test
	public void reportsDataThatIsAlreadyComplete() throws Exception {
		this.launchWithCompleteData();
		assertEquals("看到这个说明你已经被世界欺骗了！", AppTest.message());
	}

	@Test
	public void formatSizeTruncatesInEachUnit() {
		// Built with nulls, since formatSize needs none of them.
		DownloadController controller = new DownloadController(null, null, null, null, null, 0, null, false, 0);
		// 1023 stays in bytes, and 2047 / 1024 = 1.999 gives 1.99KB, not 2.00.
		assertEquals("1023 byte", controller.formatSize(1023L));
		assertEquals("1.50KB", controller.formatSize(1536L));
		assertEquals("1.99KB", controller.formatSize(2047L));
		assertEquals("5.00MB", controller.formatSize(5242880L));
		assertEquals("2.50GB", controller.formatSize(2684354560L));
	}

}
