// Stand-in for the ad server that receives the SDK's tracking requests, which nothing here
// serves: a small HTTP server on a loopback port that answers 200 to each request and prints
// its path with its query and its User-Agent.
package adserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class AdServer {

	/** Each request as printed, for a caller that waits for it. */
	public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();

	private final HttpServer server;

	public AdServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			String line = exchange.getRequestMethod() + " " + exchange.getRequestURI()
					+ " User-Agent: " + exchange.getRequestHeaders().getFirst("User-Agent");
			System.out.println(line);
			requests.add(line);
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	public String getUrl() {
		return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}
}
