/*
 * Stand-in for the weather service that PlayActivity.requestWeather asks
 * (http://www.weather.com.cn/data/cityinfo/<cityid>.html), which can't be had here.
 * It answers GET /data/cityinfo/<cityid>.html with {"weatherinfo":{...}} built from the city's
 * record in stubs/weather.txt (tab-separated, fields as in entity/Weather.WeatherInfo), and 404
 * for an unknown city. It listens on 127.0.0.1 port 80; the JVM that asks is pointed at it with
 * -Djdk.net.hosts.file=stubs/hosts, which maps the service's host name to 127.0.0.1.
 *
 * Start it from the project's root: java stubs/WeatherServer.java [record file]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WeatherServer {
	static final String[] FIELDS = {"cityid", "city", "temp1", "temp2", "weather", "img1", "img2", "ptime"};
	static final Pattern PATH = Pattern.compile("/data/cityinfo/(\\d+)\\.html");

	public static void main(String[] args) throws IOException {
		Map<String, String> cities = new HashMap<>();
		for (String line : Files.readAllLines(Path.of(args.length > 0 ? args[0] : "stubs/weather.txt"))) {
			String[] record = line.split("\t");
			if (line.startsWith("#") || record.length != FIELDS.length)
				continue;
			StringBuilder json = new StringBuilder("{\"weatherinfo\":{");
			for (int i = 0; i < FIELDS.length; i++) {
				json.append(i == 0 ? "" : ",").append('"').append(FIELDS[i]).append("\":\"")
						.append(record[i].replace("\\", "\\\\").replace("\"", "\\\"")).append('"');
			}
			cities.put(record[0], json.append("}}").toString());
		}

		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		server.createContext("/", exchange -> {
			Matcher matcher = PATH.matcher(exchange.getRequestURI().getPath());
			String body = matcher.matches() ? cities.get(matcher.group(1)) : null;
			System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + (body == null ? 404 : 200));
			System.out.flush();
			if (body == null)
				answer(exchange, 404, "not found");
			else
				answer(exchange, 200, body);
		});
		server.start();
		System.out.println("listening on 127.0.0.1 port 80");
		System.out.flush();
	}

	static void answer(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json; charset=utf-8" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}
}
