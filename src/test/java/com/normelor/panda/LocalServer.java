package com.normelor.panda;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/**
 * The tests' own HTTP server on loopback, standing for the game server, the login check and the
 * bug server. Keeps each request as method, URI and body, and answers with status and reply.
 */
public class LocalServer implements AutoCloseable {

	public final BlockingQueue<String[]> requests = new LinkedBlockingQueue<>();
	public volatile int status = 200;
	public volatile String reply = "";
	private final HttpServer server;
	private ServerSocket tunnel;
	private SSLSocketFactory previousFactory;
	private static final Map<String, SSLContext> contexts = new HashMap<>();

	public LocalServer() throws IOException {
		this(HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0));
	}

	private LocalServer(HttpServer server) {
		this.server = server;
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

	/**
	 * The same server over TLS for the code's fixed https host: a certificate made for that host
	 * is trusted by this JVM's HTTPS connections, which reach the server through a tunnelling proxy.
	 */
	public static LocalServer forHttpsHost(String host) throws Exception {
		SSLContext tls = tlsFor(host);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls));
		LocalServer local = new LocalServer(https);
		local.previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		local.tunnel = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread proxy = new Thread(local::tunnelEachConnect, "LocalServer proxy");
		proxy.setDaemon(true);
		proxy.start();
		System.setProperty("https.proxyHost", "127.0.0.1");
		System.setProperty("https.proxyPort", String.valueOf(local.tunnel.getLocalPort()));
		return local;
	}

	/** TLS with a self-signed certificate for the host, made with the JDK's keytool once per host. */
	private static synchronized SSLContext tlsFor(String host) throws Exception {
		SSLContext tls = contexts.get(host);
		if (tls != null) {
			return tls;
		}
		File store = File.createTempFile("localserver", ".p12");
		store.delete();
		char[] password = "localserver".toCharArray();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", store.getPath(), "-storepass", new String(password), "-keyalg", "EC",
				"-dname", "CN=" + host, "-ext", "san=dns:" + host).inheritIO().start();
		if (keytool.waitFor() != 0) {
			throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance(store, password);
		store.delete();
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
		keyManagers.init(keys, password);
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
		trustManagers.init(keys);
		tls = SSLContext.getInstance("TLS", "SunJSSE");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		contexts.put(host, tls);
		return tls;
	}

	/** Answers each CONNECT as an HTTPS proxy does, then passes the bytes both ways to the TLS server. */
	private void tunnelEachConnect() {
		try {
			while (true) {
				Socket client = tunnel.accept();
				InputStream in = client.getInputStream();
				for (int last = 0; last != 0x0d0a0d0a; ) {
					int b = in.read();
					if (b < 0) {
						throw new EOFException("CONNECT head cut short");
					}
					last = last << 8 | b;
				}
				Socket target = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort());
				client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
				pipe(in, target.getOutputStream());
				pipe(target.getInputStream(), client.getOutputStream());
			}
		} catch (IOException closed) {
			// The proxy ends when close() closes its socket.
		}
	}

	private static void pipe(InputStream from, OutputStream to) {
		Thread thread = new Thread(() -> {
			try (InputStream input = from; OutputStream output = to) {
				input.transferTo(output);
			} catch (IOException closed) {
				// Either side hung up.
			}
		}, "LocalServer pipe");
		thread.setDaemon(true);
		thread.start();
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
	public void close() throws IOException {
		if (tunnel != null) {
			System.clearProperty("https.proxyHost");
			System.clearProperty("https.proxyPort");
			HttpsURLConnection.setDefaultSSLSocketFactory(previousFactory);
			tunnel.close();
		} else {
			System.clearProperty("http.proxyHost");
			System.clearProperty("http.proxyPort");
		}
		server.stop(0);
	}
}
