package net.torrario.avg.promia_gp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for the game's server (a host that is not rebuilt here): a small HTTP server on
 * 127.0.0.1 at a free port that answers GET /PATH with the file PATH of one folder, or 404.
 * The start and the tests run it and point Settings.serverUrl at getUrl().
 */
public class GameServer {
	private final HttpServer server;
	private final File root;

	public GameServer(File root) throws IOException {
		this.root = root;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				File file = new File(GameServer.this.root, exchange.getRequestURI().getPath().substring(1));
				boolean found = file.isFile() && file.getCanonicalPath().startsWith(GameServer.this.root.getCanonicalPath());
				byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
				exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				OutputStream out = exchange.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
	}

	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}
}
