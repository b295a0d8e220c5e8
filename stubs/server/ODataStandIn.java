/*
 * Stand-in for the town's OData service (waste collection calendar), for local runs and tests only.
 * JDK only (com.sun.net.httpserver over HTTPS); every answer is computed from the data file
 * (default stubs/server/data.txt), pickup dates from a first date and rhythm per plan for any year.
 *
 *   java stubs/server/ODataStandIn.java [port] [dataFile]      (from the repo root, port 48443)
 *   ODataStandIn server = ODataStandIn.start(48443); ... server.stop();
 *
 * https://localhost:<port>/odata/   entity sets, AktuelleObjekte, AbfuhrtermineAbJahr, writes
 * https://localhost:<port>/updates/ <name>.txt (version, one line) and <name>.apk
 * https://localhost:<port>/         200 only to the HTTP Basic credentials of the data file, else 401
 * Keystore: system property odata.keystore, default stubs/localhost.p12 (password changeit).
 */
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.text.Collator;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.*;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

public class ODataStandIn {
	public static final int PORT = 48443;
	public static final String ROOT = "/odata/";
	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final Pattern TOKEN = Pattern.compile("\\s*('(?:[^']|'')*'|[A-Za-z_][\\w./]*(?:'(?:[^']|'')*')?|-?\\d+(?:\\.\\d+)?|[(),])\\s*");
	private static final Pattern DATE_TEXT = Pattern.compile("(\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d(?::\\d\\d)?)(?:\\.\\d+)?(?:[+-]\\d\\d:?\\d\\d|Z)?|/Date\\((-?\\d+)[+-]?\\d*\\)/");
	private static final Collator COLLATOR = Collator.getInstance(Locale.GERMAN);

	/** Reference to the entity with key id in set. */
	record Ref(String set, int id) {}

	/** Ends a request with an OData error answer. */
	static class Fault extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;
		Fault(int status, String message) { super(message); this.status = status; }
	}

	private final Map<String, List<Map<String, Object>>> sets = new LinkedHashMap<>();
	private final Map<String, List<Map<String, Object>>> settings = new HashMap<>();
	private final Map<String, String> keys = new HashMap<>();
	private HttpsServer server;
	private ExecutorService executor;

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : PORT;
		start(port, args.length > 1 ? args[1] : "stubs/server/data.txt");
		System.out.println("OData stand-in on https://localhost:" + port + ROOT);
	}

	public static ODataStandIn start(int port) throws Exception {
		return start(port, "stubs/server/data.txt");
	}

	/** Loads the data file and the keystore and starts serving on 127.0.0.1:port. */
	public static ODataStandIn start(int port, String dataFile) throws Exception {
		ODataStandIn standIn = new ODataStandIn();
		standIn.load(Path.of(dataFile));
		KeyStore keyStore = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(System.getProperty("odata.keystore", "stubs/localhost.p12")))) {
			keyStore.load(in, PASSWORD);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keyStore, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		standIn.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		standIn.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		standIn.server.createContext("/", standIn::handle);
		standIn.executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "odata-stand-in"); t.setDaemon(true); return t; });
		standIn.server.setExecutor(standIn.executor);
		standIn.server.start();
		return standIn;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void load(Path file) throws IOException {
		String[] columns = null;
		List<Map<String, Object>> rows = null;
		for (String line : Files.readAllLines(file, UTF_8)) {
			line = line.strip();
			if (line.isEmpty() || line.startsWith("#"))
				continue;
			if (line.startsWith("[")) {
				String set = line.substring(1, line.indexOf(']'));
				columns = line.substring(line.indexOf(']') + 1).split("\\|");
				rows = new ArrayList<>();
				if (set.startsWith("!"))
					settings.put(set.substring(1), rows);
				else {
					sets.put(set, rows);
					keys.put(set, columns[0].strip().split(":")[0]);
				}
				continue;
			}
			String[] cells = line.split("\\|", -1);
			Map<String, Object> row = new LinkedHashMap<>();
			for (int i = 0; i < columns.length; i++) {
				String[] column = columns[i].strip().split(":");
				String value = i < cells.length ? cells[i].strip() : "";
				row.put(column[0], value.isEmpty() ? null : column.length == 1 ? value : switch (column[1]) {
					case "int" -> Integer.valueOf(value);
					case "date" -> date(LocalDate.parse(value).atStartOfDay());
					default -> new Ref(column[1], Integer.parseInt(value));
				});
			}
			rows.add(row);
		}
	}

	private synchronized void handle(HttpExchange exchange) throws IOException {
		int status = 200;
		String type = "application/json;charset=utf-8";
		String body;
		try {
			String path = exchange.getRequestURI().getPath();
			Matcher update = Pattern.compile("/updates/(.+)\\.(txt|apk)").matcher(path);
			if (path.startsWith(ROOT)) {
				body = odata(exchange, path.substring(ROOT.length()));
				// POST answers 201 and every other request 200, always with the entity in the
				// body; the OData protocol answers a successful MERGE or DELETE with 204 No
				// Content and no body.
				status = "POST".equals(exchange.getRequestMethod()) && exchange.getRequestHeaders().getFirst("X-HTTP-Method") == null ? 201 : 200;
			} else if (update.matches()) {
				Map<String, Object> row = settings.get("Updates").stream().filter(r -> update.group(1).equals(r.get("Name"))).findFirst()
						.orElseThrow(() -> new Fault(404, "No update for " + update.group(1)));
				type = update.group(2).equals("txt") ? "text/plain" : "application/vnd.android.package-archive";
				body = update.group(2).equals("txt") ? row.get("Version") + "\n" : "stand-in package " + row.get("Name") + " version " + row.get("Version");
			} else if (path.equals("/")) {
				type = "text/plain";
				if (signedIn(exchange.getRequestHeaders().getFirst("Authorization")))
					body = "Angemeldet";
				else {
					exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Anmeldung\"");
					status = 401;
					body = "Nicht angemeldet";
				}
			} else
				throw new Fault(404, "Resource not found: " + path);
		} catch (Fault f) {
			status = f.status;
			body = error(f.getMessage());
		} catch (Exception e) {
			status = 400;
			body = error(e.toString());
		}
		byte[] bytes = body.getBytes(UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private boolean signedIn(String authorization) {
		if (authorization == null || !authorization.startsWith("Basic "))
			return false;
		String given = new String(Base64.getDecoder().decode(authorization.substring(6).strip()), UTF_8);
		return settings.get("Anmeldung").stream().anyMatch(r -> given.equals(r.get("Benutzer") + ":" + r.get("Passwort")));
	}

	private static String error(String message) {
		return json(Map.of("error", Map.of("message", Map.of("value", message))));
	}

	/** Answers one request below ROOT; resource is "", "Set", "Set()" or "Set(id)". */
	private String odata(HttpExchange exchange, String resource) throws IOException {
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String part : raw == null ? new String[0] : raw.split("&")) {
			int eq = part.indexOf('=');
			if (!part.isEmpty())
				query.put(URLDecoder.decode(eq < 0 ? part : part.substring(0, eq), UTF_8), eq < 0 ? "" : URLDecoder.decode(part.substring(eq + 1), UTF_8));
		}
		String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + ROOT;
		if (resource.isEmpty())
			return json(Map.of("d", Map.of("EntitySets", sets.keySet())));
		// Only Set, Set() and Set(id) match. A $count segment such as Set/$count, which OData
		// answers with the bare number, gets 404 here, as do navigation paths such as
		// Set(id)/Property.
		Matcher m = Pattern.compile("([A-Za-z_]\\w*)(?:\\((\\d*)\\))?/?").matcher(resource);
		if (!m.matches())
			throw new Fault(404, "Resource not found for the segment '" + resource + "'.");
		String set = m.group(1);
		Integer id = m.group(2) == null || m.group(2).isEmpty() ? null : Integer.valueOf(m.group(2));
		String method = Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("X-HTTP-Method"), exchange.getRequestMethod()).toUpperCase();
		List<String> expand = query.containsKey("$expand") ? List.of(query.get("$expand").split("\\s*,\\s*")) : List.of();

		if (method.equals("GET") && id != null)
			return json(Map.of("d", render(find(new Ref(set, id)), expand, null, base)));
		if (method.equals("GET")) {
			List<Map<String, Object>> rows = new ArrayList<>(rows(set, query));
			if (query.containsKey("$filter")) {
				Function<Map<String, Object>, Object> filter = new Filter(query.get("$filter")).parse();
				rows.removeIf(r -> !Boolean.TRUE.equals(filter.apply(r)));
			}
			if (query.containsKey("$orderby")) {
				Comparator<Map<String, Object>> order = null;
				for (String key : query.get("$orderby").split(",")) {
					String[] words = key.strip().split("\\s+");
					Comparator<Map<String, Object>> c = (a, b) -> compare(resolve(a, words[0]), resolve(b, words[0]), true);
					c = words.length > 1 && words[1].equalsIgnoreCase("desc") ? c.reversed() : c;
					order = order == null ? c : order.thenComparing(c);
				}
				rows.sort(order);
			}
			int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
			int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : Integer.MAX_VALUE;
			Set<String> select = query.containsKey("$select") && !query.get("$select").equals("*") ? Set.of(query.get("$select").split("\\s*,\\s*")) : null;
			List<Object> result = new ArrayList<>();
			rows.stream().skip(skip).limit(top).forEach(r -> result.add(render(r, expand, select, base)));
			// $inlinecount is not read: the list always goes out as a bare array under d, whereas
			// OData answers $inlinecount=allpages with the entities under results plus a __count.
			return json(Map.of("d", result));
		}

		// Writes as ODataService.postData sends them: POST creates, X-HTTP-Method MERGE/DELETE on Set(id)
		String body;
		try (InputStream in = "gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))
				? new GZIPInputStream(exchange.getRequestBody()) : exchange.getRequestBody()) {
			body = new String(in.readAllBytes(), UTF_8);
		}
		List<Map<String, Object>> rows = table(set);
		String key = keys.get(set);
		// PUT without a key creates an entity here just like POST, and PUT on Set(id) ends in 405;
		// in OData, PUT replaces the entity at Set(id).
		if ((method.equals("POST") || method.equals("PUT")) && id == null) {
			Map<String, Object> row = new LinkedHashMap<>();
			row.put(key, null);
			row.putAll(stored(body));
			if (!(row.get(key) instanceof Integer))
				row.put(key, rows.stream().mapToInt(r -> (Integer) r.get(key)).max().orElse(0) + 1);
			rows.add(row);
			return json(Map.of("d", render(row, expand, null, base)));
		}
		if (id != null && (method.equals("MERGE") || method.equals("DELETE"))) {
			Map<String, Object> row = find(new Ref(set, id));
			if (method.equals("DELETE"))
				rows.remove(row);
			else {
				row.putAll(stored(body));
				row.put(key, id);
			}
			return json(Map.of("d", render(row, expand, null, base)));
		}
		throw new Fault(405, "Method " + method + " not supported on '" + resource + "'.");
	}

	/** The entities of a set or service operation, before the query options. */
	private List<Map<String, Object>> rows(String set, Map<String, String> query) {
		switch (set) {
			case "AktuelleObjekte": {
				List<Integer> streets = streets(parameter(query, "strasse"));
				List<Map<String, Object>> rows = new ArrayList<>(table("Objekte").stream()
						.filter(r -> r.get("Strasse") instanceof Ref s && streets.contains(s.id())).toList());
				rows.sort(Comparator.<Map<String, Object>, Object>comparing(r -> r.get("HausNr"), (a, b) -> compare(a, b, true))
						.thenComparing(r -> r.get("HausNrZus"), (a, b) -> compare(a, b, true)));
				return rows;
			}
			case "AbfuhrtermineAbJahr": {
				List<Integer> streets = streets(parameter(query, "strasse"));
				String digits = parameter(query, "hausNr").replaceFirst("^(\\d*).*$", "$1");
				long number = digits.isEmpty() ? 0 : Long.parseLong(digits);
				int plan = Integer.parseInt(parameter(query, "abfuhrplaeneid"));
				int year = Integer.parseInt(parameter(query, "jahr"));
				Set<Integer> plans = new HashSet<>();
				for (Map<String, Object> section : table("AbfuhrStrassenabschnitte")) {
					Object von = section.get("HausNrVon"), bis = section.get("HausNrBis");
					if (section.get("Strasse") instanceof Ref s && streets.contains(s.id())
							&& (von == null || number >= Long.parseLong(von.toString())) && (bis == null || number <= Long.parseLong(bis.toString()))
							&& section.get("Abfuhrplan") instanceof Ref p && (plan == 0 || plan == p.id()))
						plans.add(p.id());
				}
				// From the given year on: that year and the next.
				return termine(plans::contains, List.of(year, year + 1));
			}
			case "Abfuhrtermine": {
				List<Integer> years = new ArrayList<>();
				Matcher m = Pattern.compile("year\\(Termin\\)\\s+eq\\s+(\\d+)").matcher(query.getOrDefault("$filter", ""));
				while (m.find())
					years.add(Integer.valueOf(m.group(1)));
				return termine(p -> true, years.isEmpty() ? List.of(LocalDate.now().getYear()) : years);
			}
			default:
				return table(set);
		}
	}

	private List<Map<String, Object>> table(String set) {
		List<Map<String, Object>> rows = sets.get(set);
		if (rows == null)
			throw new Fault(404, "Resource not found for the segment '" + set + "'.");
		return rows;
	}

	private List<Integer> streets(String name) {
		return table("Strassen").stream().filter(r -> name.equals(r.get("Name"))).map(r -> (Integer) r.get("StrassenId")).toList();
	}

	/** Pickup dates of the given years for the plans accepted by plan, from each plan's rule. */
	private List<Map<String, Object>> termine(IntPredicate plan, List<Integer> years) {
		List<Map<String, Object>> rows = new ArrayList<>();
		for (Map<String, Object> rule : settings.get("Regeln")) {
			Ref ref = (Ref) rule.get("Abfuhrplan");
			if (!plan.test(ref.id()))
				continue;
			LocalDate first = LocalDate.ofInstant(((Date) rule.get("Erster")).toInstant(), ZoneOffset.UTC);
			int step = (Integer) rule.get("Rhythmus");
			for (int year : years) {
				long behind = ChronoUnit.DAYS.between(first, LocalDate.of(year, 1, 1));
				for (LocalDate day = behind > 0 ? first.plusDays((behind + step - 1) / step * step) : first; day.getYear() == year; day = day.plusDays(step)) {
					Map<String, Object> row = new LinkedHashMap<>();
					row.put("AbfuhrtermineId", ref.id() * 10_000_000 + year * 1000 + day.getDayOfYear());
					row.put("TerminOri", date(day.atStartOfDay()));
					row.put("Termin", date(day.atStartOfDay()));
					row.put("Abfuhrplan", ref);
					rows.add(row);
				}
			}
		}
		rows.sort(Comparator.<Map<String, Object>, Date>comparing(r -> (Date) r.get("Termin")).thenComparingInt(r -> ((Ref) r.get("Abfuhrplan")).id()));
		return rows;
	}

	private static String parameter(Map<String, String> query, String name) {
		String value = query.get(name);
		if (value == null || value.isEmpty())
			throw new Fault(400, "Missing parameter '" + name + "'.");
		return value.length() > 1 && value.startsWith("'") && value.endsWith("'") ? value.substring(1, value.length() - 1).replace("''", "'") : value;
	}

	private Map<String, Object> find(Ref ref) {
		String key = keys.get(ref.set());
		return sets.getOrDefault(ref.set(), List.of()).stream().filter(r -> Integer.valueOf(ref.id()).equals(r.get(key))).findFirst()
				.orElseThrow(() -> new Fault(404, "Resource not found for the segment '" + ref.set() + "(" + ref.id() + ")'."));
	}

	/** Value of a property path such as "Name" or "Abfuhrplan/Bezeichnung". */
	private Object resolve(Map<String, Object> row, String path) {
		Object value = row;
		for (String part : path.split("/")) {
			if (value instanceof Ref ref)
				value = find(ref);
			value = value instanceof Map<?, ?> map ? map.get(part) : null;
		}
		return value;
	}

	/** Copy for the answer: dates as /Date(ms)/, references expanded or deferred, $select applied. */
	private Map<String, Object> render(Map<String, Object> row, List<String> expand, Set<String> select, String base) {
		Map<String, Object> out = new LinkedHashMap<>();
		row.forEach((name, value) -> {
			if (select != null && !select.contains(name))
				return;
			if (value instanceof Ref ref && expand.stream().anyMatch(e -> e.equals(name) || e.startsWith(name + "/"))) {
				List<String> inner = expand.stream().filter(e -> e.startsWith(name + "/")).map(e -> e.substring(name.length() + 1)).toList();
				value = render(find(ref), inner, null, base);
			} else if (value instanceof Ref ref)
				value = Map.of("__deferred", Map.of("uri", base + ref.set() + "(" + ref.id() + ")"));
			else if (value instanceof Date date)
				value = "/Date(" + date.getTime() + ")/";
			out.put(name, value);
		});
		return out;
	}

	/** A posted JSON entity as stored: references as Ref (404 if missing), date texts as Date. */
	private Map<String, Object> stored(String body) {
		if (!(new JsonReader(body).read() instanceof Map<?, ?> map))
			throw new Fault(400, "An entity object was expected.");
		Map<String, Object> row = new LinkedHashMap<>();
		for (Map.Entry<?, ?> entry : map.entrySet()) {
			Object value = entry.getValue();
			Matcher m = DATE_TEXT.matcher(String.valueOf(value));
			if (value instanceof Map<?, ?> reference && reference.get("__metadata") instanceof Map<?, ?> meta) {
				m = Pattern.compile("([A-Za-z_]\\w*)\\((\\d+)\\)$").matcher(String.valueOf(meta.get("uri")));
				value = m.find() ? new Ref(m.group(1), Integer.parseInt(m.group(2))) : null;
				if (value != null)
					find((Ref) value);
			} else if (value instanceof String && m.matches())
				value = m.group(2) != null ? new Date(Long.parseLong(m.group(2))) : date(LocalDateTime.parse(m.group(1)));
			row.put((String) entry.getKey(), value);
		}
		return row;
	}

	/** Dates are kept as their wall-clock time taken as UTC, as the service sends them. */
	private static Date date(LocalDateTime wallClock) {
		return Date.from(wallClock.toInstant(ZoneOffset.UTC));
	}

	/** Orders numbers (also numeric texts) by value, dates by time, texts by text; null first. */
	private static int compare(Object a, Object b, boolean collate) {
		if (a == null || b == null)
			return a == b ? 0 : a == null ? -1 : 1;
		BigDecimal x = number(a), y = number(b);
		if (x != null && y != null)
			return x.compareTo(y);
		return collate ? COLLATOR.compare(a.toString(), b.toString()) : a.toString().compareTo(b.toString());
	}

	private static BigDecimal number(Object value) {
		if (value instanceof Date date)
			return BigDecimal.valueOf(date.getTime());
		String text = value.toString();
		return (value instanceof Number || text.matches("-?\\d+(\\.\\d+)?")) ? new BigDecimal(text) : null;
	}

	/** $filter: or, and, not, eq ne gt ge lt le, day/month/year(), literals, property paths. */
	private class Filter {
		private final List<String> tokens = new ArrayList<>();
		private int next;

		Filter(String text) {
			Matcher m = TOKEN.matcher(text);
			for (int at = 0; at < text.length(); at = m.end()) {
				if (!m.region(at, text.length()).lookingAt())
					throw new Fault(400, "Syntax error at position " + at + " in '" + text + "'.");
				tokens.add(m.group(1));
			}
		}

		Function<Map<String, Object>, Object> parse() {
			Function<Map<String, Object>, Object> e = or();
			if (next < tokens.size())
				throw new Fault(400, "Syntax error at '" + tokens.get(next) + "' in $filter.");
			return e;
		}

		private boolean take(String token) {
			boolean found = next < tokens.size() && tokens.get(next).equalsIgnoreCase(token);
			next += found ? 1 : 0;
			return found;
		}

		private String token() {
			if (next >= tokens.size())
				throw new Fault(400, "Expression expected at the end of $filter.");
			return tokens.get(next++);
		}

		private Function<Map<String, Object>, Object> or() {
			Function<Map<String, Object>, Object> left = and();
			while (take("or")) {
				Function<Map<String, Object>, Object> a = left, b = and();
				left = r -> Boolean.TRUE.equals(a.apply(r)) || Boolean.TRUE.equals(b.apply(r));
			}
			return left;
		}

		private Function<Map<String, Object>, Object> and() {
			Function<Map<String, Object>, Object> left = comparison();
			while (take("and")) {
				Function<Map<String, Object>, Object> a = left, b = comparison();
				left = r -> Boolean.TRUE.equals(a.apply(r)) && Boolean.TRUE.equals(b.apply(r));
			}
			return left;
		}

		private Function<Map<String, Object>, Object> comparison() {
			Function<Map<String, Object>, Object> a = operand();
			String op = next < tokens.size() ? tokens.get(next).toLowerCase() : "";
			// The OData arithmetic operators add, sub, mul, div and mod are not recognised here,
			// so a filter using them ends in a 400 syntax error.
			if (!List.of("eq", "ne", "gt", "ge", "lt", "le").contains(op))
				return a;
			next++;
			Function<Map<String, Object>, Object> b = operand();
			return r -> {
				Object x = a.apply(r), y = b.apply(r);
				if (op.equals("eq") || op.equals("ne"))
					return op.equals("eq") == (x == null || y == null ? x == y : compare(x, y, false) == 0);
				if (x == null || y == null)
					return false;
				int c = compare(x, y, false);
				return switch (op) { case "gt" -> c > 0; case "ge" -> c >= 0; case "lt" -> c < 0; default -> c <= 0; };
			};
		}

		private Function<Map<String, Object>, Object> operand() {
			String token = token();
			if (token.equals("(")) {
				Function<Map<String, Object>, Object> inner = or();
				if (!take(")"))
					throw new Fault(400, "')' expected in $filter.");
				return inner;
			}
			if (token.equalsIgnoreCase("not")) {
				Function<Map<String, Object>, Object> inner = operand();
				return r -> !Boolean.TRUE.equals(inner.apply(r));
			}
			if (take("(")) {
				Function<Map<String, Object>, Object> argument = or();
				// Only day, month and year are accepted; other OData functions such as
				// substringof, startswith, tolower or round give 400 here.
				if (!List.of("day", "month", "year").contains(token.toLowerCase()) || !take(")"))
					throw new Fault(400, "Unknown function '" + token + "' in $filter.");
				return r -> {
					if (!(argument.apply(r) instanceof Date date))
						return null;
					LocalDate day = LocalDate.ofInstant(date.toInstant(), ZoneOffset.UTC);
					return switch (token.toLowerCase()) { case "day" -> day.getDayOfMonth(); case "month" -> day.getMonthValue(); default -> day.getYear(); };
				};
			}
			Object literal;
			if (token.startsWith("'"))
				literal = token.substring(1, token.length() - 1).replace("''", "'");
			else if (token.matches("-?\\d+(\\.\\d+)?"))
				literal = new BigDecimal(token);
			else if (token.toLowerCase().matches("datetime'.*'"))
				literal = date(LocalDateTime.parse(token.substring(9, token.length() - 1) + (token.length() < 22 ? "T00:00" : "")));
			else if (token.equals("null") || token.equals("true") || token.equals("false"))
				literal = token.equals("null") ? null : Boolean.valueOf(token);
			else if (token.matches("[A-Za-z_][\\w/]*"))
				return r -> resolve(r, token);
			else
				throw new Fault(400, "Unexpected '" + token + "' in $filter.");
			return r -> literal;
		}
	}

	/** Minimal JSON reader for request bodies: objects as Map, arrays as List, numbers as Integer/Long/Double. */
	private static class JsonReader {
		private final String text;
		private int at;

		JsonReader(String text) { this.text = text; }

		private void skip() {
			while (Character.isWhitespace(text.charAt(at)))
				at++;
		}

		Object read() {
			skip();
			char c = text.charAt(at);
			if (c == '{' || c == '[') {
				Map<String, Object> map = new LinkedHashMap<>();
				List<Object> list = new ArrayList<>();
				char close = c == '{' ? '}' : ']';
				at++;
				skip();
				if (text.charAt(at) == close) {
					at++;
					return c == '{' ? map : list;
				}
				while (true) {
					if (c == '{') {
						String name = (String) read();
						skip();
						if (text.charAt(at++) != ':')
							throw new Fault(400, "':' expected at " + at + " in the request body.");
						map.put(name, read());
					} else
						list.add(read());
					skip();
					char d = text.charAt(at++);
					if (d == close)
						return c == '{' ? map : list;
					if (d != ',')
						throw new Fault(400, "',' expected at " + at + " in the request body.");
				}
			}
			if (c == '"') {
				StringBuilder sb = new StringBuilder();
				at++;
				while ((c = text.charAt(at++)) != '"') {
					if (c == '\\') {
						c = text.charAt(at++);
						switch (c) {
							case 'n' -> c = '\n';
							case 't' -> c = '\t';
							case 'r' -> c = '\r';
							case 'b' -> c = '\b';
							case 'f' -> c = '\f';
							case 'u' -> { c = (char) Integer.parseInt(text.substring(at, at + 4), 16); at += 4; }
							default -> { }
						}
					}
					sb.append(c);
				}
				return sb.toString();
			}
			Matcher m = Pattern.compile("-?\\d+(\\.\\d+)?([eE][-+]?\\d+)?|true|false|null").matcher(text).region(at, text.length());
			if (!m.lookingAt())
				throw new Fault(400, "Unexpected character at " + at + " in the request body.");
			at = m.end();
			String t = m.group();
			if (t.equals("true") || t.equals("false") || t.equals("null"))
				return t.equals("null") ? null : Boolean.valueOf(t);
			if (m.group(1) != null || m.group(2) != null)
				return Double.valueOf(t);
			long value = Long.parseLong(t);
			return value == (int) value ? (Object) (int) value : (Object) value;
		}
	}

	static String json(Object value) {
		StringBuilder sb = new StringBuilder();
		json(sb, value);
		return sb.toString();
	}

	private static void json(StringBuilder sb, Object value) {
		if (value instanceof Map<?, ?> map) {
			sb.append('{');
			map.forEach((k, v) -> { if (sb.charAt(sb.length() - 1) != '{') sb.append(','); json(sb, k); sb.append(':'); json(sb, v); });
			sb.append('}');
		} else if (value instanceof Collection<?> list) {
			sb.append('[');
			list.forEach(v -> { if (sb.charAt(sb.length() - 1) != '[') sb.append(','); json(sb, v); });
			sb.append(']');
		} else if (value instanceof String text) {
			sb.append('"');
			for (char c : text.toCharArray())
				sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
			sb.append('"');
		} else
			sb.append(value);
	}
}
