package app.main;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The data server on this machine, for the start and the tests: serves a folder, answers a Range
 * request with 206 unless ranges is false, and holds every file but the list while hold is closed.
 */
public class DataServer {

	public HttpServer server = null;
	public boolean ranges = true;
	public CountDownLatch hold = new CountDownLatch(0);
	// "<path> <Range header> <bytes sent>" for each request
	public List<String> requests = new CopyOnWriteArrayList<String>();

	public DataServer(final File root, int port) throws IOException {
		this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		this.server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (!file.isFile()) {
				this.requests.add(exchange.getRequestURI().getPath() + " " + range + " 0");
				exchange.sendResponseHeaders(404, -1);
				exchange.close();
				return;
			}
			try {
				if (!file.getName().equals("list.txt")) {
					this.hold.await();
				}
			} catch (InterruptedException e) {
				throw new IOException(e);
			}
			byte[] bytes = Files.readAllBytes(file.toPath());
			int from = range != null && this.ranges ? Integer.parseInt(range.replaceAll("\\D", "")) : 0;
			this.requests.add(exchange.getRequestURI().getPath() + " " + range + " " + (bytes.length - from));
			exchange.sendResponseHeaders(from > 0 ? 206 : 200, bytes.length - from);
			exchange.getResponseBody().write(bytes, from, bytes.length - from);
			exchange.close();
		});
		this.server.start();
	}

}
