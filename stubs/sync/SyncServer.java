// Stand-in for the desktop program that SyncActivity syncs with: answers the handshake and the delta sync from a store file.
// Run: java -cp <android-all jar> stubs/sync/SyncServer.java PORT STOREFILE

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class SyncServer {

	private static File store;

	public static void main(String[] args) throws Exception {
		int port = Integer.parseInt(args[0]);
		store = new File(args[1]);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", SyncServer::handle);
		server.start();
		System.out.println("listening on 127.0.0.1:" + port);
	}

	private static void handle(HttpExchange ex) {
		try {
			// the app sends its bodies as ISO-8859-1 (StringEntity's default), like its .dat files
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			JSONObject answer;
			JSONObject sync = parseObject(body);
			if (sync != null && sync.has("records")) {
				answer = sync(sync);
			} else {
				answer = new JSONObject();
				answer.put("pin", "4372165");
			}
			send(ex, 200, answer.toString());
		} catch (Exception e) {
			e.printStackTrace();
			try {
				send(ex, 500, String.valueOf(e));
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		ex.close();
	}

	private static JSONObject parseObject(String body) {
		try {
			return new JSONObject(body);
		} catch (Exception e) {
			return null;
		}
	}

	private static void send(HttpExchange ex, int status, String text) throws Exception {
		byte[] out = text.getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=ISO-8859-1");
		ex.sendResponseHeaders(status, out.length);
		OutputStream os = ex.getResponseBody();
		os.write(out);
		os.close();
	}

	/** Merges the app's records into the store, the desktop copy being the master, and returns what the app has to apply. */
	private static synchronized JSONObject sync(JSONObject in) throws Exception {
		int maxRecordId = in.optInt("maxRecordId");
		Map<Integer, JSONObject> app = new HashMap<Integer, JSONObject>();
		JSONArray appRecords = in.getJSONArray("records");
		for (int i = 0; i < appRecords.length(); i++) {
			JSONObject rec = appRecords.getJSONObject(i);
			app.put(rec.getInt("recordid"), rec);
		}

		JSONObject data = store.exists()
				? new JSONObject(new String(Files.readAllBytes(store.toPath()), StandardCharsets.ISO_8859_1))
				: new JSONObject();
		JSONArray desktop = data.optJSONArray("records");
		if (desktop == null) desktop = new JSONArray();
		JSONArray deleted = data.optJSONArray("deleted");
		if (deleted == null) deleted = new JSONArray();

		JSONArray answer = new JSONArray();
		JSONArray kept = new JSONArray();
		Set<Integer> known = new HashSet<Integer>();
		for (int i = 0; i < desktop.length(); i++) {
			JSONObject rec = desktop.getJSONObject(i);
			int id = rec.getInt("recordid");
			JSONObject other = app.get(id);
			if (other != null) {
				if (!equalsData(rec, other)) {
					answer.put(flagged(rec, "modified"));
				}
			} else if (id > maxRecordId) {
				answer.put(flagged(rec, "initial"));
			} else {
				continue; // deleted in the app
			}
			kept.put(rec);
			known.add(id);
		}
		for (int i = 0; i < deleted.length(); i++) {
			int id = deleted.getInt(i);
			if (app.containsKey(id)) {
				JSONObject del = new JSONObject();
				del.put("recordid", id);
				del.put("deleted", true);
				answer.put(del);
			}
			known.add(id);
		}
		for (int i = 0; i < appRecords.length(); i++) {
			JSONObject rec = appRecords.getJSONObject(i);
			if (!known.contains(rec.getInt("recordid"))) {
				kept.put(rec);
			}
		}

		data.put("records", kept);
		data.put("deleted", new JSONArray());
		Files.write(store.toPath(), data.toString().getBytes(StandardCharsets.ISO_8859_1));

		JSONObject result = new JSONObject();
		result.put("records", answer);
		return result;
	}

	private static JSONObject flagged(JSONObject rec, String flag) throws Exception {
		JSONObject copy = new JSONObject(rec.toString());
		copy.put(flag, true);
		return copy;
	}

	/** Same comparison as SecretRecord.equalsData. */
	private static boolean equalsData(JSONObject a, JSONObject b) {
		if (!a.optString("title").equals(b.optString("title"))) return false;
		if (!a.optString("category").equals(b.optString("category"))) return false;
		if (a.optBoolean("readonly") != b.optBoolean("readonly")) return false;
		if (a.optBoolean("tanflag") != b.optBoolean("tanflag")) return false;
		if (a.optBoolean("paraflag") != b.optBoolean("paraflag")) return false;
		if (!Arrays.equals(bytes(a, "encrpasswd"), bytes(b, "encrpasswd"))) return false;
		if (!Arrays.equals(bytes(a, "encrtext"), bytes(b, "encrtext"))) return false;
		return true;
	}

	private static byte[] bytes(JSONObject rec, String key) {
		return rec.has(key) ? Base64.getMimeDecoder().decode(rec.optString(key)) : null;
	}

}
