package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the Shadertoy web API (www.shadertoy.com), which this machine can't reach: a small
 * HTTP server on loopback over its own store, shaders/*.json (each in the API's {"Shader": …}
 * form) and media/ under stubs/shaderapi. The key parameter is passed along and not checked.
 * <pre>
 * GET /api/v1/shaders?sort=S          {"Shaders": n, "Results": [ids]} ordered by S
 * GET /api/v1/shaders/query/Q?sort=S  the same over the shaders whose name, tags, description or
 *                                     username contain Q, ignoring case
 * GET /api/v1/shaders/ID              {"Shader": …}, or {"Error": "Shader not found"}
 * GET /media/…                        the file from media/, or 404
 * </pre>
 * Sorts: newest by date, love by likes, popular by views, hot by views per day since its date.
 * Run alone with the port as its argument (0 for any free port).
 */
public class ShaderApiServer {
	public static final File STORE = new File("stubs/shaderapi");

	private final List<JSONObject> shaders = new ArrayList<>();
	private final File media;
	private final HttpServer http;

	public ShaderApiServer(int port, File store) throws IOException, JSONException {
		File[] files = new File(store, "shaders").listFiles((dir, name) -> name.endsWith(".json"));
		for (File f : files)
			shaders.add(new JSONObject(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8)).getJSONObject("Shader"));
		media = new File(store, "media");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/api/v1/shaders", this::api);
		http.createContext("/media/", this::media);
		http.start();
	}

	public String address() {
		return "http://localhost:" + http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	private void api(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		String rest = uri.getPath().substring("/api/v1/shaders".length());
		try {
			JSONObject reply = new JSONObject();
			if (rest.isEmpty() || rest.equals("/") || rest.startsWith("/query/")) {
				String query = rest.startsWith("/query/") ? rest.substring(7).toLowerCase(Locale.ROOT) : "";
				List<JSONObject> found = new ArrayList<>();
				for (JSONObject s : shaders)
					if (matches(s.getJSONObject("info"), query))
						found.add(s);
				found.sort(order(param(uri.getRawQuery(), "sort")));
				JSONArray ids = new JSONArray();
				for (JSONObject s : found)
					ids.put(s.getJSONObject("info").getString("id"));
				reply.put("Shaders", ids.length()).put("Results", ids);
			} else {
				reply.put("Error", "Shader not found");
				for (JSONObject s : shaders)
					if (s.getJSONObject("info").getString("id").equals(rest.substring(1)))
						reply = new JSONObject().put("Shader", s);
			}
			send(ex, 200, reply.toString().getBytes(StandardCharsets.UTF_8));
		} catch (JSONException e) {
			send(ex, 500, e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private static boolean matches(JSONObject info, String query) throws JSONException {
		String text = info.getString("name") + " " + info.getString("description") + " "
				+ info.getString("username") + " " + info.getJSONArray("tags").join(" ");
		return text.toLowerCase(Locale.ROOT).contains(query);
	}

	private static Comparator<JSONObject> order(String sort) {
		return Comparator.comparingDouble((JSONObject s) -> {
			JSONObject info = s.optJSONObject("info");
			double days = (System.currentTimeMillis() / 1000.0 - info.optLong("date")) / 86400.0;
			switch (String.valueOf(sort)) {
				case "newest": return info.optLong("date");
				case "love": return info.optInt("likes");
				case "hot": return info.optInt("viewed") / Math.max(days, 1.0);
				default: return info.optInt("viewed");
			}
		}).reversed();
	}

	private static String param(String query, String name) {
		if (query != null)
			for (String kv : query.split("&"))
				if (kv.startsWith(name + "="))
					return kv.substring(name.length() + 1);
		return null;
	}

	private void media(HttpExchange ex) throws IOException {
		File f = new File(media, ex.getRequestURI().getPath().substring("/media/".length()));
		if (f.isFile())
			send(ex, 200, Files.readAllBytes(f.toPath()));
		else
			send(ex, 404, "not found".getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	/** The server that startForApp started, if any. */
	public static ShaderApiServer forApp;

	/**
	 * Starts one server in this process on a free port and points the app's setting
	 * (shadertoy.server) at it, unless that setting is given already.
	 */
	public static synchronized void startForApp() throws IOException, JSONException {
		if (System.getProperty("shadertoy.server") == null) {
			forApp = new ShaderApiServer(0, STORE);
			System.setProperty("shadertoy.server", forApp.address());
		}
	}

	public static void main(String[] args) throws Exception {
		ShaderApiServer server = new ShaderApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 0, STORE);
		System.out.println("Shadertoy API stand-in at " + server.address());
	}
}
