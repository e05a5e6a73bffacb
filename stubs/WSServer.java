// Stand-in for the app's WS server, which is outside code that can't be had: a small working
// replacement, JDK only, that serves the two requests WebServiceHandler makes.
//   java stubs/WSServer.java <port> <folder>
// POST /ws/register (form: firstName, lastName, userId, password, mobileNumber, email, location,
//   deviceId, regDate, appVersion): appends the user as one line to <folder>/users.csv.
// POST /ws/upload?name=<file> (body: the file's bytes): writes the file into <folder>.
// Accepted requests are answered with a text containing "Success"; refused ones with 400.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class WSServer {

	static final String[] USER_FIELDS = { "userId", "firstName", "lastName", "password", "mobileNumber",
			"email", "location", "deviceId", "regDate", "appVersion" };

	private final HttpServer server;
	private final File folder;

	public WSServer(int port, File folder) throws IOException {
		this.folder = folder;
		folder.mkdirs();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/ws/register", this::register);
		server.createContext("/ws/upload", this::upload);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private void register(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		if (form.getOrDefault("userId", "").isEmpty() || form.getOrDefault("password", "").isEmpty()) {
			answer(exchange, 400, "Refused: a user id and a password are required");
			return;
		}
		StringBuilder line = new StringBuilder();
		for (String field : USER_FIELDS)
			line.append(line.length() == 0 ? "" : ",").append(form.getOrDefault(field, "").replace(",", " "));
		synchronized (this) {
			try (FileWriter writer = new FileWriter(new File(folder, "users.csv"), true)) {
				writer.write(line + "\n");
			}
		}
		answer(exchange, 200, "Success: registered " + form.get("userId"));
	}

	private void upload(HttpExchange exchange) throws IOException {
		String name = parse(exchange.getRequestURI().getRawQuery()).getOrDefault("name", "");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (name.isEmpty() || body.length == 0) {
			answer(exchange, 400, "Refused: a file name and its bytes are required");
			return;
		}
		try (FileOutputStream out = new FileOutputStream(new File(folder, name))) {
			out.write(body);
		}
		answer(exchange, 200, "Success: uploaded " + name + " (" + body.length + " bytes)");
	}

	private static Map<String, String> parse(String text) {
		Map<String, String> values = new HashMap<>();
		if (text != null) {
			for (String pair : text.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return values;
	}

	private static void answer(HttpExchange exchange, int code, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(code, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws IOException {
		WSServer server = new WSServer(Integer.parseInt(args[0]), new File(args[1]));
		server.start();
		System.out.println("WS server replacement listening on 127.0.0.1:" + args[0] + ", folder " + args[1]);
	}
}
