/*
 * Checks startDownloadSession after a launch with complete data. The engine hears of a completed
 * download, of an HTTP error on the list request, and of a cancel from the progress bar.
 */
package app.main;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import app.common.AppConstants;

// The engine asks once the launch check has ended.
public class DownloadSessionTest
extends AppTest {

	@Test
	public void downloadsTheFilesAndTellsTheEngine() throws Exception {
		this.launchWithCompleteData();
		// b/c.bin is added to the list after the launch, so only this session sees it.
		byte[] c = this.serve("b/c.bin", 2000);
		this.activity.startDownloadSession(AppConstants.downloadUrl, "Download");
		assertEquals("JniMarketFuncOnCompleteOnDownload()", this.nextEngineCall());
		assertArrayEquals(c, Files.readAllBytes(this.downloaded("b/c.bin").toPath()));
		// the engine's request fetches complete files again
		assertTrue(this.server.requests.toString(), this.server.requests.contains("/a.bin null 3000"));
	}

	@Test
	public void tellsTheEngineTheError() throws Exception {
		this.launchWithCompleteData();
		// none.txt is not in the folder, so the list request gets 404.
		String url = AppConstants.downloadUrl.replace("list.txt", "none.txt");
		this.activity.startDownloadSession(url, "Download");
		assertEquals("JniMarketFuncOnErrorOnDownload(java.io.IOException: HTTP 404 " + url + ")", this.nextEngineCall());
	}

	@Test
	public void cancelsFromTheProgressBar() throws Exception {
		this.launchWithCompleteData();
		// A closed hold keeps the file requests waiting until cancelFromTheBar releases them.
		this.server.hold = new CountDownLatch(1);
		this.activity.startDownloadSession(AppConstants.downloadUrl, "Download");
		this.cancelFromTheBar();
		assertEquals("JniMarketFuncOnCancelOnDownload()", this.nextEngineCall());
	}

}
