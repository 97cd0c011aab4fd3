// Stands in for the maker's gateway.php (<BaseUrl>/gateway.php), which can't be had.
// A small in-process HTTP server (JDK only) serving the data of stubs/gateway/data.json,
// the pictures of stubs/gateway/images/ and stubs/gateway/terms.pdf under /app/cuorenostro/.
package gateway;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public final class GatewayServer
{
	public static final String PREFIX = "/app/cuorenostro/";

	/** The decoded form fields of every accepted contact_request, oldest first (shared by all instances). */
	public static final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

	private static final AtomicInteger nextRequestId = new AtomicInteger(1);

	private final HttpServer server;
	private final ExecutorService executor;
	private final File dir;

	private GatewayServer(HttpServer server, ExecutorService executor, File dir)
	{
		this.server = server;
		this.executor = executor;
		this.dir = dir;
	}

	/** Binds 127.0.0.1:port (0 picks a free port, see {@link #port()}) and serves until {@link #stop()}. */
	public static GatewayServer start(int port)
	{
		File dir = new File(System.getProperty("gateway.dir", "stubs/gateway")).getAbsoluteFile();
		try
		{
			HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 16);
			ExecutorService executor = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "gateway-stub");
				t.setDaemon(true);
				return t;
			});
			GatewayServer gateway = new GatewayServer(http, executor, dir);
			http.createContext("/", gateway::handle);
			http.setExecutor(executor);
			http.start();
			System.out.println("[gateway] serving " + dir + " at " + gateway.baseUrl());
			return gateway;
		}
		catch (IOException e)
		{
			throw new UncheckedIOException("Cannot start the gateway stub on port " + port, e);
		}
	}

	public void stop()
	{
		server.stop(0);
		executor.shutdownNow();
	}

	public int port() { return server.getAddress().getPort(); }

	/** The app's BaseUrl for this server: http://127.0.0.1:&lt;port&gt;/app/cuorenostro */
	public String baseUrl() { return "http://127.0.0.1:" + port() + PREFIX.substring(0, PREFIX.length() - 1); }

	public static void main(String[] args) throws InterruptedException
	{
		start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		Thread.currentThread().join();
	}

	// ---- HTTP handling ----

	private void handle(HttpExchange ex) throws IOException
	{
		try
		{
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getRawPath();
			String query = ex.getRequestURI().getRawQuery();
			System.out.println("[gateway] " + method + " " + path + (query != null ? " " + query : ""));

			String rest = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : null;
			if (rest != null && rest.matches("(images|videos)/[A-Za-z0-9_.-]+") && !rest.contains(".."))
				serveFile(ex, new File(dir, rest));
			else if ("gateway.php".equals(rest))
				gateway(ex, method, query);
			else
				sendJson(ex, error("Unknown request: " + method + " " + path));
		}
		catch (Exception e)
		{
			e.printStackTrace(System.out);
			sendJson(ex, error("Gateway stub failure: " + e));
		}
		finally
		{
			ex.close();
		}
	}

	private void gateway(HttpExchange ex, String method, String query) throws IOException
	{
		Map<String, String> params = decodeForm(query);
		Map<String, String> body = Collections.emptyMap();
		if ("POST".equals(method))
		{
			body = decodeForm(new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8));
			params.putAll(body);
		}
		String cmd = params.getOrDefault("cmd", "");

		if (cmd.equals("terms"))
		{
			File pdf = new File(dir, "terms.pdf");
			send(ex, 200, "application/pdf", Files.readAllBytes(pdf.toPath()));
		}
		else if (cmd.equals("contact_request"))
		{
			Map<String, Object> answer = contactRequest(body);
			if (Boolean.FALSE.equals(answer.get("success")))
				System.out.println("[gateway] contact_request rejected (" + answer.get("error") + "): " + body);
			sendJson(ex, answer);
		}
		else if (!cmd.isEmpty() && List.of("category", "user").containsAll(List.of(cmd.split(","))))
			sendJson(ex, sync(cmd.split(","), params.get("newer_than")));
		else
			sendJson(ex, error("Unknown cmd: " + cmd));
	}

	private Map<String, Object> sync(String[] parts, String newerThan) throws IOException
	{
		Date since = null;
		if (newerThan != null && !newerThan.isEmpty())
		{
			since = parseDate(newerThan);
			if (since == null)
				return error("Invalid newer_than: " + newerThan);
		}

		Map<String, Object> data = loadData();
		Map<String, Object> result = new LinkedHashMap<>();
		for (String part : parts)
		{
			List<Object> out = new ArrayList<>();
			for (Object o : list(data.get(part)))
			{
				@SuppressWarnings("unchecked")
				Map<String, Object> entry = (Map<String, Object>) o;
				Date modified = parseDate(String.valueOf(entry.get("last_modified")));
				if (since != null && modified != null && !modified.after(since))
					continue;
				if (isDeleted(entry))
				{
					if (since == null)
						continue; // a full sync leaves deleted entries out
					Map<String, Object> gone = new LinkedHashMap<>();
					gone.put("uid", entry.get("uid"));
					gone.put("deleted", 1L);
					out.add(gone);
				}
				else
					out.add(resolveUrls(entry));
			}
			result.put(part, out);
		}
		return success(result);
	}

	private Map<String, Object> contactRequest(Map<String, String> form) throws IOException
	{
		Object request;
		try
		{
			request = Json.parse(form.getOrDefault("request", ""));
		}
		catch (RuntimeException e)
		{
			request = null;
		}
		if (!(request instanceof Map))
			return error("The request field is missing or is not a JSON object");
		Object text = ((Map<?, ?>) request).get("text");
		if (!(text instanceof String) || ((String) text).trim().isEmpty())
			return error("The message text is missing");

		String userId = form.get("user_id");
		if (userId != null && !userId.isEmpty())
		{
			boolean known = false;
			for (Object o : list(loadData().get("user")))
				if (userId.equals(String.valueOf(((Map<?, ?>) o).get("uid"))) && !isDeleted((Map<?, ?>) o))
					known = true;
			if (!known)
				return error("Unknown user_id: " + userId);
		}

		int id = nextRequestId.getAndIncrement();
		requests.add(Collections.unmodifiableMap(new LinkedHashMap<>(form)));
		System.out.println("[gateway] contact_request #" + id + " kept: " + form);

		Map<String, Object> result = new LinkedHashMap<>();
		result.put("id", (long) id);
		return success(result);
	}

	// ---- helpers ----

	@SuppressWarnings("unchecked")
	private Map<String, Object> loadData() throws IOException
	{
		String text = new String(Files.readAllBytes(new File(dir, "data.json").toPath()), StandardCharsets.UTF_8);
		return (Map<String, Object>) Json.parse(text);
	}

	private static List<?> list(Object o) { return o instanceof List ? (List<?>) o : Collections.emptyList(); }

	private static boolean isDeleted(Map<?, ?> entry)
	{
		Object d = entry.get("deleted");
		return d != null && !Boolean.FALSE.equals(d) && !"0".equals(String.valueOf(d)) && !(d instanceof Number && ((Number) d).doubleValue() == 0);
	}

	private Map<String, Object> resolveUrls(Map<String, Object> entry)
	{
		Map<String, Object> out = new LinkedHashMap<>();
		for (Map.Entry<String, Object> e : entry.entrySet())
		{
			String key = e.getKey();
			Object value = e.getValue();
			if (key.equals("deleted"))
				continue;
			if (key.equals("icon_url") || key.equals("image_url") || key.equals("video_url") || key.equals("video_thumbnail_url"))
				value = absolute(value);
			else if (key.equals("image_urls") && value instanceof List)
			{
				List<Object> urls = new ArrayList<>();
				for (Object u : (List<?>) value)
					urls.add(absolute(u));
				value = urls;
			}
			out.put(key, value);
		}
		return out;
	}

	private Object absolute(Object url)
	{
		if (!(url instanceof String) || ((String) url).isEmpty() || ((String) url).matches("(?i)https?://.*"))
			return url;
		return "http://127.0.0.1:" + port() + PREFIX + url;
	}

	private static Date parseDate(String s)
	{
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			return format.parse(s);
		}
		catch (ParseException e)
		{
			return null;
		}
	}

	/** Decodes "a=1&b=x+y" (also with a leading or doubled '&') into an ordered map. */
	private static Map<String, String> decodeForm(String s)
	{
		Map<String, String> map = new LinkedHashMap<>();
		if (s == null)
			return map;
		for (String pair : s.split("&"))
		{
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			map.put(key, value);
		}
		return map;
	}

	private static Map<String, Object> success(Object result)
	{
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", true);
		answer.put("result", result);
		return answer;
	}

	private static Map<String, Object> error(String message)
	{
		Map<String, Object> answer = new LinkedHashMap<>();
		answer.put("success", false);
		answer.put("error", message);
		return answer;
	}

	private void serveFile(HttpExchange ex, File file) throws IOException
	{
		if (!file.isFile())
		{
			send(ex, 404, "text/plain; charset=UTF-8", ("Not found: " + file.getName()).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String name = file.getName().toLowerCase(Locale.ROOT);
		String type = name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg"
				: name.endsWith(".mp4") ? "video/mp4" : "application/octet-stream";
		send(ex, 200, type, Files.readAllBytes(file.toPath()));
	}

	private static void sendJson(HttpExchange ex, Map<String, Object> json) throws IOException
	{
		send(ex, 200, "application/json; charset=UTF-8", Json.write(json).getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException
	{
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody())
		{
			out.write(body);
		}
	}

	private static byte[] readAll(InputStream in) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
		return out.toByteArray();
	}

	/** A minimal JSON reader/writer: objects are LinkedHashMaps, arrays ArrayLists, numbers Long or Double. */
	static final class Json
	{
		private final String s;
		private int pos;

		private Json(String s) { this.s = s; }

		static Object parse(String text)
		{
			Json p = new Json(text);
			Object value = p.value();
			p.skipSpace();
			if (p.pos != p.s.length())
				throw p.fail("trailing characters");
			return value;
		}

		private Object value()
		{
			skipSpace();
			if (pos >= s.length())
				throw fail("unexpected end");
			char c = s.charAt(pos);
			if (c == '{')
			{
				Map<String, Object> map = new LinkedHashMap<>();
				pos++;
				skipSpace();
				if (peek('}'))
					return map;
				do
				{
					skipSpace();
					String key = string();
					skipSpace();
					expect(':');
					map.put(key, value());
					skipSpace();
				} while (peek(','));
				expect('}');
				return map;
			}
			if (c == '[')
			{
				List<Object> list = new ArrayList<>();
				pos++;
				skipSpace();
				if (peek(']'))
					return list;
				do
				{
					list.add(value());
					skipSpace();
				} while (peek(','));
				expect(']');
				return list;
			}
			if (c == '"')
				return string();
			for (String word : new String[] { "true", "false", "null" })
				if (s.startsWith(word, pos))
				{
					pos += word.length();
					return word.equals("null") ? null : Boolean.valueOf(word);
				}
			int start = pos;
			while (pos < s.length() && "+-0123456789.eE".indexOf(s.charAt(pos)) >= 0)
				pos++;
			String num = s.substring(start, pos);
			if (num.isEmpty())
				throw fail("unexpected character '" + c + "'");
			return num.matches("-?\\d+") ? (Object) Long.valueOf(num) : (Object) Double.valueOf(num);
		}

		private String string()
		{
			expect('"');
			StringBuilder sb = new StringBuilder();
			while (true)
			{
				if (pos >= s.length())
					throw fail("unterminated string");
				char c = s.charAt(pos++);
				if (c == '"')
					return sb.toString();
				if (c != '\\')
				{
					sb.append(c);
					continue;
				}
				char e = s.charAt(pos++);
				switch (e)
				{
					case 'n': sb.append('\n'); break;
					case 't': sb.append('\t'); break;
					case 'r': sb.append('\r'); break;
					case 'b': sb.append('\b'); break;
					case 'f': sb.append('\f'); break;
					case 'u': sb.append((char) Integer.parseInt(s.substring(pos, pos + 4), 16)); pos += 4; break;
					default: sb.append(e);
				}
			}
		}

		private void skipSpace()
		{
			while (pos < s.length() && Character.isWhitespace(s.charAt(pos)))
				pos++;
		}

		private boolean peek(char c)
		{
			if (pos < s.length() && s.charAt(pos) == c)
			{
				pos++;
				return true;
			}
			return false;
		}

		private void expect(char c)
		{
			if (!peek(c))
				throw fail("expected '" + c + "'");
		}

		private IllegalArgumentException fail(String why)
		{
			return new IllegalArgumentException("JSON: " + why + " at " + pos);
		}

		static String write(Object value)
		{
			StringBuilder sb = new StringBuilder();
			write(value, sb);
			return sb.toString();
		}

		private static void write(Object value, StringBuilder sb)
		{
			if (value instanceof Map)
			{
				sb.append('{');
				boolean first = true;
				for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet())
				{
					if (!first)
						sb.append(',');
					first = false;
					write(String.valueOf(e.getKey()), sb);
					sb.append(':');
					write(e.getValue(), sb);
				}
				sb.append('}');
			}
			else if (value instanceof List)
			{
				sb.append('[');
				boolean first = true;
				for (Object o : (List<?>) value)
				{
					if (!first)
						sb.append(',');
					first = false;
					write(o, sb);
				}
				sb.append(']');
			}
			else if (value instanceof String)
			{
				String str = (String) value;
				sb.append('"');
				for (int i = 0; i < str.length(); i++)
				{
					char c = str.charAt(i);
					if (c == '"' || c == '\\')
						sb.append('\\').append(c);
					else if (c < 0x20)
						sb.append(String.format("\\u%04x", (int) c));
					else
						sb.append(c);
				}
				sb.append('"');
			}
			else
				sb.append(value); // Long, Double, Boolean, null
		}
	}
}
