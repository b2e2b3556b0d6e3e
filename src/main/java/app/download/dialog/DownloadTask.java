/*
 * Runs a list-driven download on an AsyncTask worker. It reads the list at the service's sourceUrl
 * and works out how many bytes each listed file still lacks under directory. It then fetches those
 * files, resuming with Range requests, and checks every file's length against the list. While it
 * runs, the worker publishes status, progress, maxProgress, pendingSizeCheck and files in volatile
 * fields, so other threads see each write. The outcome reaches ServiceCallback.onResult as a state
 * number on the main thread, through onPostExecute or onCancelled. A mode 0 run that finds bytes
 * missing stops at status 4 and reports no outcome.
 */
package app.download.dialog;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import jp.co.product.vaanigemalib.downloader.VAAnigemaLibDownloadService3;

public class DownloadTask
extends AsyncTask<Void, Void, Integer> {

	/**
	 * One list line: size is the listed length, and downloaded is what already lies on disk,
	 * capped at size and left at 0 unless resume is set.
	 */
	public static class FileEntry {
		public long size = 0;
		public long downloaded = 0;
	}

	public VAAnigemaLibDownloadService3 service = null;
	public int mode = 0;
	public File directory = null;
	public String token = null;
	public boolean resume = false;
	public ServiceCallback callback = null;
	public String errorMessage = null;

	// 0 not started, 1 reading the list, 2 fetching, 3 checking the sizes, 4 free-space check
	// pending, 5 done: the outcome is in the service state
	public volatile int status = 0;
	/**
	 * progress and maxProgress count KiB, and progress counts every byte read in this run.
	 */
	public volatile int progress = 0;
	public volatile int maxProgress = 0;
	public volatile boolean pendingSizeCheck = false;
	public volatile HashMap<String, FileEntry> files = null;

	/**
	 * The two Object arguments are not read. Files land in storagePath/outputDir, for example the
	 * files dir plus "data".
	 */
	public DownloadTask(VAAnigemaLibDownloadService3 service, int mode, String outputDir, String token, Object unused, String storagePath, Object unused2, boolean resume, ServiceCallback callback) {
		super();

		this.service = service;
		this.mode = mode;
		this.directory = new File(storagePath, outputDir);
		this.token = token;
		this.resume = resume;
		this.callback = callback;
	}

	/**
	 * Sends the token as Authorization when it is set, and for an offset above 0 asks for the
	 * range from offset to the end. Any reply but 200 or 206 throws, and its text, such as "HTTP
	 * 404 <url>", becomes the error message through the catch in doInBackground.
	 */
	public HttpURLConnection open(URL url, long offset) throws IOException {
		HttpURLConnection connection = (HttpURLConnection)url.openConnection();
		if (this.token != null) {
			connection.setRequestProperty("Authorization", this.token);
		}
		if (offset > 0) {
			connection.setRequestProperty("Range", "bytes=" + offset + "-");
		}
		int code = connection.getResponseCode();
		if (code != 200 && code != 206) {
			throw new IOException("HTTP " + code + " " + url);
		}
		return connection;
	}

	@Override
	protected Integer doInBackground(Void... params) {
		try {
			this.status = 1;
			// one file a line: <size in bytes> <name relative to the list's URL>
			URL listUrl = new URL(this.service.sourceUrl);
			BufferedReader reader = new BufferedReader(new InputStreamReader(this.open(listUrl, 0).getInputStream(), "UTF-8"));
			HashMap<String, FileEntry> files = new HashMap<String, FileEntry>();
			long missing = 0;
			String line;
			while ((line = reader.readLine()) != null) {
				// A blank line, a line without a space, or a size that is not a number throws
				// here, so the run ends in state 5.
				String[] fields = line.trim().split(" ", 2);
				FileEntry entry = new FileEntry();
				entry.size = Long.parseLong(fields[0]);
				if (this.resume) {
					// For example, 1000 bytes on disk of a listed 3000 gives downloaded 1000 and
					// adds 2000 to missing; a local file longer than listed counts as complete.
					entry.downloaded = Math.min(new File(this.directory, fields[1]).length(), entry.size);
				}
				missing = missing + (entry.size - entry.downloaded);
				files.put(fields[1], entry);
			}
			reader.close();
			this.files = files;

			// Nothing missing gives state 4 in either mode, with no request beyond the list.
			if (missing == 0) {
				return 4;
			}
			if (this.mode == 0) {
				// The controller checks the free space and asks for a mode 1 download.
				this.pendingSizeCheck = true;
				this.status = 4;
				return null;
			}

			// 2000 missing bytes give maxProgress 1.
			this.maxProgress = (int)(missing / 1024);
			this.status = 2;
			long fetched = 0;
			byte[] buffer = new byte[8192];
			for (Map.Entry<String, FileEntry> item : files.entrySet()) {
				FileEntry entry = item.getValue();
				if (entry.downloaded == entry.size) {
					continue;
				}
				File file = new File(this.directory, item.getKey());
				// Names may hold folders, such as b/c.bin.
				file.getParentFile().mkdirs();
				HttpURLConnection connection = this.open(new URL(listUrl, item.getKey()), entry.downloaded);
				// 206 continues the partial file, 200 sends it whole from the start
				InputStream input = connection.getInputStream();
				// Without resume, downloaded is 0, no Range is sent, and the 200 reply truncates
				// any earlier file.
				OutputStream output = new FileOutputStream(file, connection.getResponseCode() == 206);
				int count;
				// A cancel stops the copy between buffers, and the partial file stays on disk for
				// a later resumed run.
				while (!this.isCancelled() && (count = input.read(buffer)) != -1) {
					output.write(buffer, 0, count);
					fetched = fetched + count;
					this.progress = (int)(fetched / 1024);
				}
				output.close();
				input.close();
				// AsyncTask then calls onCancelled, not onPostExecute, so this null is never
				// reported.
				if (this.isCancelled()) {
					return null;
				}
			}

			// Status 3 checks every listed file against its size on disk, including the ones
			// skipped above.
			this.status = 3;
			for (Map.Entry<String, FileEntry> item : files.entrySet()) {
				long length = new File(this.directory, item.getKey()).length();
				if (length != item.getValue().size) {
					throw new IOException(item.getKey() + " has " + length + " of " + item.getValue().size + " bytes");
				}
			}
			return 7;
		} catch (Exception e) {
			this.errorMessage = e.toString();
			return 5;
		}
	}

	@Override
	protected void onPostExecute(Integer state) {
		// null: the mode 0 check ends at status 4 with no outcome
		if (state != null) {
			this.callback.onResult(state, this.errorMessage);
			this.status = 5;
		}
	}

	@Override
	protected void onCancelled(Integer state) {
		// Reports 6 whatever doInBackground returned.
		this.callback.onResult(6, null);
		this.status = 5;
	}

}
