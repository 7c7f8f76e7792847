// Stand-in for the FastPass pre-order server (the online shop's API), which cannot be had here.
// Serves GET /markets, /markets/EXTERNALID/orders?metric=M&start_at=T and /orders/BARCODE
// over a JSON file {"markets": [...], "orders": [...]}.
// Start: java -cp target/bamboo.jar:target/test-classes FastPassStub PORT FILE
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class FastPassStub {
	public static void main(String[] args) throws IOException {
		JSONObject data = new JSONObject(Files.readString(Paths.get(args[1])));
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			String[] path = exchange.getRequestURI().getPath().split("/");
			Object body = null;
			if (path.length == 2 && path[1].equals("markets")) {
				body = data.getJSONArray("markets");
			} else if (path.length == 3 && path[1].equals("orders")) {
				body = find(data.getJSONArray("orders"), path[2]);
			} else if (path.length == 4 && path[1].equals("markets") && path[3].equals("orders")) {
				body = marketOrders(data, path[2], exchange.getRequestURI().getQuery());
			}
			answer(exchange, body);
		});
		server.start();
	}
	static JSONObject find(JSONArray orders, String barcode) {
		for (int i = 0; i < orders.length(); i++) {
			if (orders.getJSONObject(i).getJSONObject("barcode").getString("text").equals(barcode)) return orders.getJSONObject(i);
		}
		return null;
	}
	/** The market's orders whose METRIC_at is at or after start_at (ISO times compare as text). */
	static JSONArray marketOrders(JSONObject data, String externalId, String query) {
		String metric = "", startAt = "";
		for (String pair : query == null ? new String[0] : query.split("&")) {
			String[] kv = pair.split("=", 2);
			if (kv[0].equals("metric")) metric = kv[1];
			if (kv[0].equals("start_at")) startAt = kv[1];
		}
		JSONArray markets = data.getJSONArray("markets");
		for (int m = 0; m < markets.length(); m++) {
			if (!markets.getJSONObject(m).getString("external_id").equals(externalId)) continue;
			JSONArray found = new JSONArray();
			JSONArray orders = data.getJSONArray("orders");
			for (int i = 0; i < orders.length(); i++) {
				JSONObject order = orders.getJSONObject(i);
				String at = order.optString(metric + "_at", null);
				if (order.get("market_id").equals(markets.getJSONObject(m).get("id")) && at != null && at.compareTo(startAt) >= 0) {
					found.put(order);
				}
			}
			return found;
		}
		return null;
	}
	static void answer(HttpExchange exchange, Object body) throws IOException {
		byte[] bytes = (body == null ? "{\"error\":\"not found\"}" : body.toString()).getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
