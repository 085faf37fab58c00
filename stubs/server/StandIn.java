// Stand-in for the servers that the app calls and that can't be had here, on this machine's
// http (80) and https (443) ports: the recommended-apps API and its icons, the sentence API, the
// static sentence list and the collection cloud. The names are mapped to 127.0.0.1 by the hosts
// file beside it (-Djdk.net.hosts.file); https uses the self-signed stand-in.p12.
// Run: java stubs/server/StandIn.java stubs/server
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers every request on both ports through handle, which routes by path alone, so both ports
 * serve the same answers. The app list and the sentence list are read again from files in dir on
 * each request. Cloud backups are kept only in memory under the name query value, so they are lost
 * when the process stops. Any IOException, such as a missing file, is answered with 404 and the
 * exception's text.
 */
public class StandIn {
	static Path dir;
	static final Map<String, byte[]> cloud = new ConcurrentHashMap<>();
	static final Random random = new Random();

	public static void main(String[] args) throws Exception {
		dir = Path.of(args[0]);
		char[] password = "stand-in".toCharArray();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(dir.resolve("stand-in.p12").toFile())) {
			keys.load(in, password);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, password);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		for (HttpServer server : new HttpServer[] {http, https}) {
			server.createContext("/", StandIn::handle);
			server.start();
		}
	}

	static void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String query = ex.getRequestURI().getRawQuery();
		try {
			if (path.equals("/api/v2/app_recommend/pull")) {
				send(ex, 200, "application/json", recommend(ex.getRequestHeaders().getFirst("Host")));
			} else if (path.startsWith("/icons/")) {
				send(ex, 200, "image/png", Files.readAllBytes(dir.resolve("icons").resolve(Path.of(path).getFileName())));
			} else if (path.equals("/api/word.php")) {
				List<String> sentences = sentences();
				send(ex, 200, "text/plain", sentences.get(random.nextInt(sentences.size())).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/sentences")) {
				send(ex, 200, "text/plain", encode("smallword", String.join("|", sentences())).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/cloud")) {
				String name = query == null ? "" : URLDecoder.decode(query.replaceFirst("^name=", ""), StandardCharsets.UTF_8);
				if (ex.getRequestMethod().equals("POST")) {
					cloud.put(name, ex.getRequestBody().readAllBytes());
					send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
				} else if (cloud.containsKey(name)) {
					send(ex, 200, "application/json", cloud.get(name));
				} else {
					send(ex, 404, "text/plain", "no backup".getBytes(StandardCharsets.UTF_8));
				}
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			send(ex, 404, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	static List<String> sentences() throws IOException {
		return Files.readAllLines(dir.resolve("sentences.txt"), StandardCharsets.UTF_8);
	}

	/** The list's encoding: UTF-8 bytes XORed with the key's bytes, then Base64. */
	static String encode(String key, String text) {
		byte[] data = text.getBytes(StandardCharsets.UTF_8);
		byte[] keyBytes = key.getBytes(StandardCharsets.UTF_8);
		for (int i = 0; i < data.length; i++) {
			data[i] ^= keyBytes[i % keyBytes.length];
		}
		return Base64.getEncoder().encodeToString(data);
	}

	/** apps.tsv holds a line an app: name, description, icon file, download address. */
	static byte[] recommend(String host) throws IOException {
		StringBuilder json = new StringBuilder("{\"code\":100,\"data\":[");
		for (String line : Files.readAllLines(dir.resolve("apps.tsv"), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (json.charAt(json.length() - 1) == '}') {
				json.append(',');
			}
			json.append("{\"appName\":").append(quote(f[0])).append(",\"description\":").append(quote(f[1]))
					.append(",\"iconUrl\":").append(quote("https://" + host + "/icons/" + f[2]))
					.append(",\"downloadUrl\":").append(quote(f[3])).append('}');
		}
		return json.append("]}").toString().getBytes(StandardCharsets.UTF_8);
	}

	static String quote(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(code, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}
}
