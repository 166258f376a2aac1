package com.normelor.panda;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The tests' own HTTP server on loopback, standing for the game server, the login check and the
 * bug server. Keeps each request as method, URI and body, and answers with status and reply.
 */
public class LocalServer implements AutoCloseable {

	public final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
	public volatile int status = 200;
	public volatile String reply = "";
	private final HttpServer server;

	public LocalServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] body = exchange.getRequestBody().readAllBytes();
			requests.add(new String[] {exchange.getRequestMethod(), exchange.getRequestURI().toString(),
					new String(body, StandardCharsets.UTF_8)});
			byte[] out = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			try (OutputStream stream = exchange.getResponseBody()) {
				stream.write(out);
			}
		});
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** Sends the requests for the code's fixed host names here, through the JVM's HTTP proxy setting. */
	public LocalServer forFixedHosts() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
		return this;
	}

	public String[] next() throws InterruptedException {
		String[] request = requests.poll(15, TimeUnit.SECONDS);
		if (request == null) {
			throw new AssertionError("no request reached the local server");
		}
		return request;
	}

	@Override
	public void close() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		server.stop(0);
	}
}
