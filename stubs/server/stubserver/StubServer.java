// Stands in for the app's JSON server: every answer is computed from the request, the data files in
// stubs/server/data and the users kept in memory.
package stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Collator;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

	// values shared with the app (src/main/res/values/strings.xml)
	static final List<String> CATEGORIES = Arrays.asList("restaurants", "wellness", "getaways", "clothing", "electronics", "other");
	static final List<String> FREQUENCIES = Arrays.asList("daily", "weekly", "monthly", "none");
	static final List<String> ORDERS = Arrays.asList("popularity", "expiry", "insertion", "discount", "price_asc", "price_desc");
	static final String ALL = "all", NATIONAL = "national", EMPTY = "empty", ACK = "ACK", ERROR = "ERROR",
			NO_DATE = "0000-00-00 00:00:00", DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/** A registered user: device details, deal settings and notification settings. */
	public static class User {
		public final Map<String, String> device = new HashMap<String, String>();
		public String country_code, city, order_by = "popularity", partners = ALL, ns_id, frequency = "", category = "";
		public int min_price, max_price;
		public boolean include_national_deals = true;
	}

	public final Map<String, User> users = new ConcurrentHashMap<String, User>();
	public final List<Map<String, String>> reports = new CopyOnWriteArrayList<Map<String, String>>();

	private final HttpServer server;
	private final File data;
	private final String base;
	private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
	private final JsonArray countries, partners, deals;
	private final JsonObject cities;

	public static StubServer start(int port) throws IOException {
		return new StubServer(port, new File(System.getProperty("stubserver.data", "stubs/server/data")));
	}

	public static void main(String[] args) throws IOException {
		StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8710);
		System.out.println("Stub server on " + s.base + "/ with data from " + s.data.getAbsolutePath());
	}

	StubServer(int port, File data) throws IOException {
		this.data = data;
		countries = read("countries.json").getAsJsonArray();
		cities = read("cities.json").getAsJsonObject();
		partners = read("partners.json").getAsJsonArray();
		deals = read("deals.json").getAsJsonArray();
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://localhost:" + server.getAddress().getPort();
		server.createContext("/", this::handle);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	private JsonElement read(String name) throws IOException {
		try (InputStreamReader r = new InputStreamReader(Files.newInputStream(new File(data, name).toPath()), StandardCharsets.UTF_8)) {
			return JsonParser.parseReader(r);
		}
	}

	// ---------------------------------------------------------------- HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = params(ex);
			if (path.startsWith("/json/")) {
				Object answer = json(path.substring(6), p, ex.getRequestMethod());
				if (answer == null) send(ex, 404, "application/json", "\"" + ERROR + "\"");
				else send(ex, 200, "application/json", answer instanceof String ? (String) answer : gson.toJson((JsonElement) answer));
			} else if (path.equals("/deal_redirect")) {
				redirectPage(ex, p);
			} else if (path.startsWith("/images/") && path.substring(8).matches("[\\w-]+\\.png")
					&& new File(data, "images/" + path.substring(8)).isFile()) {
				byte[] png = Files.readAllBytes(new File(data, "images/" + path.substring(8)).toPath());
				ex.getResponseHeaders().set("Content-Type", "image/png");
				ex.sendResponseHeaders(200, png.length);
				ex.getResponseBody().write(png);
			} else {
				send(ex, 404, "text/plain", "Not found");
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", ERROR + " " + e);
		} finally {
			ex.close();
		}
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
	}

	/**
	 * GET query (built by GenericHttpRequest: "+" is a plain character there) and, for a POST, the
	 * form-encoded body.
	 */
	private static Map<String, String> params(HttpExchange ex) throws IOException {
		Map<String, String> p = new HashMap<String, String>();
		String query = ex.getRequestURI().getRawQuery();
		if (query != null) split(query.replace("+", "%2B"), p, StandardCharsets.UTF_8);
		if (ex.getRequestMethod().equals("POST")) {
			Charset charset = charset(ex.getRequestHeaders().getFirst("Content-Type"));
			split(new String(ex.getRequestBody().readAllBytes(), charset), p, charset);
		}
		return p;
	}

	/** The charset that a Content-Type names; UTF-8 when it names none. */
	private static Charset charset(String type) {
		int i = type == null ? -1 : type.toLowerCase(Locale.ROOT).indexOf("charset=");
		return i < 0 ? StandardCharsets.UTF_8 : Charset.forName(type.substring(i + 8).split(";")[0].replace("\"", "").trim());
	}

	private static void split(String s, Map<String, String> p, Charset charset) {
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			if (i > 0) p.put(URLDecoder.decode(pair.substring(0, i), charset), URLDecoder.decode(pair.substring(i + 1), charset));
		}
	}

	// ---------------------------------------------------------------- JSON endpoints

	/** The answer of /json/<name>: a JsonElement, a literal body, or null for 404. */
	private Object json(String name, Map<String, String> p, String method) {
		User u = users.get(String.valueOf(p.get("uuid")));
		switch (name) {
		case "get_country_list":
			List<JsonObject> list = objects(countries);
			Collator collator = Collator.getInstance(Locale.ROOT);
			list.sort((a, b) -> collator.compare(str(a, "country"), str(b, "country")));
			return array(list);
		case "get_city_list":
			return cityList(p.get("country_code"));
		case "get_max_min_city_price":
			return priceLimits(p);
		case "user_registration":
			return result("registration_result", register(p, u));
		case "get_user_settings":
			return u == null ? null : settings(u);
		case "update_user_settings":
			return result("update_result", u != null && updateSettings(u, p));
		case "get_deals_list":
			return u == null ? null : dealList(u, p);
		case "get_deals_for_map":
			return u == null ? null : mapDeals(u, p);
		case "get_deal_details":
			JsonObject deal = deal(p.get("id"));
			return deal == null ? "null" : out(deal);
		case "selectable_partners":
			return partnerList(p, u, true);
		case "other_partners":
			return partnerList(p, u, false);
		case "all_brand_list":
			return partnerList(p, u, null);
		case "registration_notification":
			if (u == null || !given(p.get("ns_id"))) return result("registration_result", false);
			u.ns_id = p.get("ns_id");
			return result("registration_result", true);
		case "get_notifications_settings":
			if (u == null) return null;
			JsonObject o = new JsonObject();
			o.addProperty("frequency", u.frequency);
			o.addProperty("category", u.category);
			return o;
		case "update_notifications_settings":
			return result("update_result", u != null && updateNotifications(u, p));
		case "user_report":
			// a report without a description is refused with an error status
			if (!method.equals("POST") || !given(p.get("problem_description"))) return null;
			reports.add(p);
			return result("report_result", true);
		default:
			return null;
		}
	}

	private static JsonObject result(String key, boolean ok) {
		JsonObject o = new JsonObject();
		o.addProperty(key, ok ? ACK : ERROR);
		return o;
	}

	private JsonArray cityList(String country) {
		List<String> names = new ArrayList<String>();
		if (country != null && cities.has(country)) for (JsonElement e : cities.getAsJsonArray(country)) names.add(e.getAsString());
		names.sort(Collator.getInstance(Locale.ROOT));
		JsonArray a = new JsonArray();
		for (String n : names) a.add(n);
		return a;
	}

	private boolean hasCity(String country, String city) {
		return city != null && country != null && cities.has(country) && cities.getAsJsonArray(country).contains(new JsonPrimitive(city));
	}

	/** Min and max price of the city's deals, alone and with the national ones, for the chosen partners. */
	private JsonObject priceLimits(Map<String, String> p) {
		String city = p.get("city"), country = p.get("country_code");
		if (!cities.has(String.valueOf(country)))
			for (String c : cities.keySet()) if (hasCity(c, city)) country = c;
		double[] c = range(select(country, city, false, p.get("partners"))), n = range(select(country, city, true, p.get("partners")));
		JsonObject o = new JsonObject();
		o.addProperty("min_price", c[0]);
		o.addProperty("max_price", c[1]);
		o.addProperty("min_price_national", n[0]);
		o.addProperty("max_price_national", n[1]);
		return o;
	}

	/**
	 * With country_code and city it is a new registration (default settings: all partners,
	 * national deals, the whole price range); without them an update of the device details.
	 */
	private boolean register(Map<String, String> p, User u) {
		if (!p.containsKey("country_code") && !p.containsKey("city")) {
			if (u == null) return false;
			u.device.putAll(p);
			return true;
		}
		if (!given(p.get("uuid")) || !hasCity(p.get("country_code"), p.get("city"))) return false;
		u = new User();
		u.device.putAll(p);
		u.country_code = p.get("country_code");
		u.city = p.get("city");
		double[] r = range(select(u.country_code, u.city, true, ALL));
		u.min_price = (int) Math.floor(r[0]);
		u.max_price = (int) Math.ceil(r[1]);
		users.put(p.get("uuid"), u);
		return true;
	}

	private JsonObject settings(User u) {
		double[] c = range(select(u.country_code, u.city, false, u.partners)), n = range(select(u.country_code, u.city, true, u.partners));
		JsonObject o = new JsonObject();
		o.addProperty("country_code", u.country_code);
		o.addProperty("city", u.city);
		o.addProperty("order_by", u.order_by);
		o.addProperty("city_min_price", (int) Math.floor(c[0]));
		o.addProperty("city_max_price", (int) Math.ceil(c[1]));
		o.addProperty("national_min_price", (int) Math.floor(n[0]));
		o.addProperty("national_max_price", (int) Math.ceil(n[1]));
		o.addProperty("include_national_deals", u.include_national_deals ? 1 : 0);
		o.addProperty("min_price", u.min_price);
		o.addProperty("max_price", u.max_price);
		o.addProperty("partners_list", u.partners);
		o.addProperty("program_name_list", partnerNames(u.partners));
		return o;
	}

	private boolean updateSettings(User u, Map<String, String> p) {
		String country = p.get("country_code"), city = p.get("city"), order = p.get("order_by"), codes = p.get("partners"),
				national = p.get("include_national_deals");
		int min, max;
		try {
			min = Integer.parseInt(p.get("min_price"));
			max = Integer.parseInt(p.get("max_price"));
		} catch (NumberFormatException e) {
			return false;
		}
		if (!hasCity(country, city) || !ORDERS.contains(order) || partnerNames(codes) == null || min > max
				|| !Arrays.asList("true", "false", "1", "0").contains(national))
			return false;
		u.country_code = country;
		u.city = city;
		u.order_by = order;
		u.min_price = min;
		u.max_price = max;
		u.include_national_deals = national.equals("true") || national.equals("1");
		u.partners = codes;
		return true;
	}

	private boolean updateNotifications(User u, Map<String, String> p) {
		if (!FREQUENCIES.contains(p.get("frequency")) || !(ALL.equals(p.get("category")) || CATEGORIES.contains(p.get("category"))))
			return false;
		if (given(p.get("ns_id"))) u.ns_id = p.get("ns_id");
		u.frequency = p.get("frequency");
		u.category = p.get("category");
		return true;
	}

	// ---------------------------------------------------------------- deals

	/** Deals of the country in the city (any city if null; and the national ones if asked) from the partners ("all" or codes). */
	private List<JsonObject> select(String country, String city, boolean national, String partner_codes) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject d : objects(deals)) {
			String c = str(d, "city");
			if (str(d, "country").equals(country) && (city == null || c.equals(city) || (national && c.equals(NATIONAL)))
					&& chosen(partner_codes, str(d, "program_id")))
				list.add(d);
		}
		return list;
	}

	private static boolean chosen(String codes, String id) {
		return codes == null || codes.equals(ALL) || codes.equals("null") || Arrays.asList(codes.split(",")).contains(id);
	}

	private static double[] range(List<JsonObject> list) {
		if (list.isEmpty()) return new double[] { 0, 0 };
		double min = Double.MAX_VALUE, max = 0;
		for (JsonObject d : list) {
			min = Math.min(min, num(d, "product_price"));
			max = Math.max(max, num(d, "product_price"));
		}
		return new double[] { min, max };
	}

	/** The user's deals: settings, category ("all" = any) and search text, in the user's order. */
	private List<JsonObject> filter(User u, Map<String, String> p) {
		String category = p.containsKey("category") ? p.get("category") : ALL;
		String search = p.containsKey("search_string") ? p.get("search_string").trim().toLowerCase(Locale.ROOT) : "";
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject d : select(u.country_code, u.city, u.include_national_deals, u.partners)) {
			double price = num(d, "product_price");
			String text = (str(d, "product_name") + "\n" + str(d, "product_short_description") + "\n" + str(d, "product_long_description")).toLowerCase(Locale.ROOT);
			if (price >= u.min_price && price <= u.max_price && (category.equals(ALL) || category.equals(str(d, "product_category")))
					&& (search.isEmpty() || text.contains(search)))
				list.add(d);
		}
		list.sort(order(u.order_by));
		return list;
	}

	private Comparator<JsonObject> order(String order) {
		Comparator<JsonObject> c;
		switch (String.valueOf(order)) {
		case "expiry":
			// running deals by expiry, then those without an end, then the expired ones
			String now = new SimpleDateFormat(DATE_FORMAT, Locale.ENGLISH).format(new Date());
			c = Comparator.comparing(d -> {
				String to = str(d, "valid_to_date");
				return to.isEmpty() || to.equals(NO_DATE) ? "9" : to.compareTo(now) < 0 ? "~" + to : to;
			});
			break;
		case "insertion":
			c = Comparator.comparing((JsonObject d) -> str(d, "valid_from_date")).reversed();
			break;
		case "discount":
			c = Comparator.comparingLong((JsonObject d) -> discount(d)).reversed();
			break;
		case "price_asc":
			c = Comparator.comparingDouble(d -> num(d, "product_price"));
			break;
		case "price_desc":
			c = Comparator.comparingDouble((JsonObject d) -> num(d, "product_price")).reversed();
			break;
		default:
			c = Comparator.comparingDouble((JsonObject d) -> num(d, "clicks")).reversed();
		}
		return c.thenComparing(d -> str(d, "product_id"));
	}

	/** Header {"result_type":...} then the page of deals, or the empty header then the user's settings. */
	private JsonArray dealList(User u, Map<String, String> p) {
		List<JsonObject> list = filter(u, p);
		int size = integer(p.get("size"), 30), from = Math.max(0, integer(p.get("page"), 0)) * size;
		return answer(u, list.subList(Math.min(from, list.size()), Math.min(from + size, list.size())));
	}

	/** The user's deals (as the list; the map sends no search text) that have coordinates inside the bounds. */
	private JsonArray mapDeals(User u, Map<String, String> p) {
		double south = Double.parseDouble(p.get("south_latitude")), north = Double.parseDouble(p.get("north_latitude")),
				west = Double.parseDouble(p.get("south_longitude")), east = Double.parseDouble(p.get("north_longitude"));
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonObject d : filter(u, p)) {
			if (!d.has("latitude") || !d.has("longitude")) continue;
			double lat = num(d, "latitude"), lng = num(d, "longitude");
			if (lat >= south && lat <= north && (west <= east ? lng >= west && lng <= east : lng >= west || lng <= east)) list.add(d);
		}
		return answer(u, list);
	}

	private JsonArray answer(User u, List<JsonObject> list) {
		JsonArray a = new JsonArray();
		JsonObject header = new JsonObject();
		header.addProperty("result_type", list.isEmpty() ? EMPTY : "deals");
		a.add(header);
		if (list.isEmpty()) {
			JsonObject s = new JsonObject();
			s.addProperty("min_price", u.min_price);
			s.addProperty("max_price", u.max_price);
			s.addProperty("program_name_list", partnerNames(u.partners));
			s.addProperty("city", u.city);
			a.add(s);
		} else {
			JsonArray page = new JsonArray();
			for (JsonObject d : list) page.add(out(d));
			a.add(page);
		}
		return a;
	}

	private JsonObject deal(String id) {
		for (JsonObject d : objects(deals)) if (str(d, "product_id").equals(id)) return d;
		return null;
	}

	/** A deal as the app reads it: the data's fields plus image links, discount and the deal's page. */
	private JsonObject out(JsonObject d) {
		JsonObject o = d.deepCopy();
		o.remove("clicks");
		JsonObject partner = partner(str(d, "program_id"));
		o.addProperty("product_image_url", base + "/images/" + str(d, "product_category") + ".png");
		o.addProperty("program_image_url", partner == null ? "" : base + "/images/" + str(partner, "image"));
		if (d.has("product_price_old")) o.addProperty("price_discount", String.valueOf(discount(d)));
		o.addProperty("product_url", base + "/deal_redirect?id=" + str(d, "product_id"));
		for (String key : new String[] { "address", "merchant_number", "terms_of_contract", "valid_from_date" })
			if (!o.has(key)) o.addProperty(key, "");
		return o;
	}

	private static long discount(JsonObject d) {
		double old = d.has("product_price_old") ? num(d, "product_price_old") : 0, price = num(d, "product_price");
		return old > price ? Math.round((old - price) * 100 / old) : 0;
	}

	/** The page the app opens to view a deal; each visit counts for the popularity order. */
	private void redirectPage(HttpExchange ex, Map<String, String> p) throws IOException {
		JsonObject d = deal(p.get("id"));
		if (d == null) {
			send(ex, 404, "text/html", "<html><body><p>Deal not found</p></body></html>");
			return;
		}
		d.addProperty("clicks", num(d, "clicks") + 1);
		JsonObject o = out(d);
		send(ex, 200, "text/html", "<html><head><title>" + html(str(o, "product_name")) + "</title></head><body>"
				+ "<h1>" + html(str(o, "product_name")) + "</h1><img src=\"" + str(o, "product_image_url") + "\"/>"
				+ "<p>" + html(str(o, "product_short_description")) + "</p><p>" + str(o, "product_price") + "</p>"
				+ "<p>" + html(str(o, "merchant_name")) + " " + html(str(o, "address")) + "</p></body></html>");
	}

	private static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---------------------------------------------------------------- partners

	private JsonObject partner(String id) {
		for (JsonObject pt : objects(partners)) if (str(pt, "id").equals(id)) return pt;
		return null;
	}

	/** "all" stays "all"; known codes give their names joined with ", "; anything else null. */
	private String partnerNames(String codes) {
		if (ALL.equals(codes)) return ALL;
		if (codes == null || codes.isEmpty()) return null;
		List<String> names = new ArrayList<String>();
		for (String code : codes.split(",")) {
			JsonObject pt = partner(code);
			if (pt == null) return null;
			names.add(str(pt, "name"));
		}
		return String.join(", ", names);
	}

	/** Partners of the user's country, or else of country_code: selectable ones (with "checked"), the others, or all (null). */
	private JsonArray partnerList(Map<String, String> p, User u, Boolean selectable) {
		String country = u != null ? u.country_code : p.get("country_code");
		JsonArray a = new JsonArray();
		for (JsonObject pt : objects(partners)) {
			if (country == null || !pt.getAsJsonArray("countries").contains(new JsonPrimitive(country))
					|| (selectable != null && pt.get("selectable").getAsBoolean() != selectable))
				continue;
			JsonObject o = new JsonObject();
			o.addProperty("id", str(pt, "id"));
			o.addProperty("name", str(pt, "name"));
			o.addProperty("image_url", base + "/images/" + str(pt, "image"));
			o.addProperty("products_number", String.valueOf(select(country, null, true, str(pt, "id")).size()));
			if (Boolean.TRUE.equals(selectable)) o.addProperty("checked", u == null || chosen(u.partners, str(pt, "id")));
			a.add(o);
		}
		return a;
	}

	// ---------------------------------------------------------------- helpers

	private static List<JsonObject> objects(JsonArray a) {
		List<JsonObject> list = new ArrayList<JsonObject>();
		for (JsonElement e : a) list.add(e.getAsJsonObject());
		return list;
	}

	private static JsonArray array(List<JsonObject> list) {
		JsonArray a = new JsonArray();
		for (JsonObject o : list) a.add(o);
		return a;
	}

	private static String str(JsonObject o, String key) {
		return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
	}

	private static double num(JsonObject o, String key) {
		return o.has(key) ? o.get(key).getAsDouble() : 0;
	}

	private static int integer(String s, int fallback) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException e) {
			return fallback;
		}
	}

	private static boolean given(String s) {
		return s != null && !s.isEmpty() && !s.equals("null");
	}
}
