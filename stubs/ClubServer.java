/*
 * Stand-in for the club's servers (api.example, polls-api.example, comments.example and
 * community-api.example), which can't be had here: one JDK HTTPS server that answers every URL the
 * app calls, whatever the host name. News pages, matches and incidents are read from XML files in
 * a data folder (news-<page>.xml, rencontres.xml, incidents-<matchRef>.xml). Polls, votes, poll
 * comments and community messages posted to it are kept in memory and served back newest first,
 * 10 at a time from min. Sign-in is a plain stand-in: login issues a session for any account name.
 *
 * Alone: java stubs/ClubServer.java <port> <key store> <data folder>
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ClubServer implements HttpHandler {

	private static final char[] PASSWORD = "changeit".toCharArray();
	private static final int PAGE = 10;
	private static final String[] SCORES = { "iLikeNum", "iDislikeNum", "iDontcareNum" };

	private final File data;
	private final HttpsServer server;
	// session -> account name
	private final Map<String, String> sessions = new HashMap<>();
	// author -> times their items were reported
	private final Map<String, Integer> reports = new HashMap<>();
	// "poll", "comment", "community" -> items, newest first
	private final Map<String, List<Map<String, String>>> items = new HashMap<>();
	private int lastId = 0;

	public static void main(String[] args) throws Exception {
		new ClubServer(Integer.parseInt(args[0]), args[1], new File(args[2]));
		System.out.println("Club servers' stand-in listening on 127.0.0.1:" + args[0]);
	}

	public ClubServer(int port, String keyStore, File data) throws Exception {
		this.data = data;
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			keys.load(in, PASSWORD);
		}
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, PASSWORD);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(factory.getKeyManagers(), null, null);
		server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", this);
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String name = exchange.getRequestURI().getPath().replaceFirst(".*/", "");
		Map<String, String> query = new HashMap<>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			String[] parts = pair.split("=", 2);
			query.put(parts[0], parts.length < 2 ? "" : URLDecoder.decode(parts[1], StandardCharsets.UTF_8));
		}
		int status = 200;
		String body;
		try {
			switch (name) {
			case "getNews":
				body = file("news-" + Integer.parseInt(query.get("page")) + ".xml");
				break;
			case "rencontres":
				body = file("rencontres.xml");
				break;
			case "incidents":
				body = file("incidents-" + Integer.parseInt(query.get("matchRef")) + ".xml");
				break;
			case "login":
				String session = UUID.randomUUID().toString();
				sessions.put(session, query.get("account"));
				exchange.getResponseHeaders().set("Set-Cookie", "session=" + session + "; Path=/");
				body = "ok";
				break;
			case "getPolls":
				body = page("poll", list("poll"), query.get("min"));
				break;
			case "getPollComments":
				List<Map<String, String>> comments = new ArrayList<>();
				for (Map<String, String> comment : list("comment")) {
					if (comment.get("pollId").equals(query.get("pollId"))) {
						comments.add(comment);
					}
				}
				body = page("comment", comments, query.get("min"));
				break;
			case "getCommunity":
				body = page("community", list("community"), query.get("min"));
				break;
			default:
				body = post(name, query, exchange.getRequestHeaders().getFirst("Cookie"));
			}
		} catch (RuntimeException | IOException e) {
			status = 400;
			body = "failed";
		}
		if (body == null) {
			status = 404;
			body = "not found";
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml" : "text/plain");
		exchange.sendResponseHeaders(status, bytes.length);
		exchange.getResponseBody().write(bytes);
		exchange.close();
	}

	// The posting calls: the answer's first line is all the app reads
	private String post(String name, Map<String, String> query, String cookie) {
		if (cookie == null || !cookie.contains("session=")) {
			return "not logged in";
		}
		String user = sessions.get(cookie.replaceFirst(".*session=", "").replaceFirst(";.*", ""));
		if (user == null) {
			return "user unknown";
		}
		if (reports.getOrDefault(user, 0) >= 3) {
			return "banish";
		}
		String now = now();
		Map<String, String> poll = find("poll", query.get("pollId"));
		switch (name) {
		case "addPoll":
			if (empty(query.get("title"))) {
				return "failed";
			}
			add("poll", "user", user, "title", query.get("title"), "date", now, "lastComment", "",
					"iLikeNum", "0", "iDislikeNum", "0", "iDontcareNum", "0", "nbComments", "0");
			return "ok";
		case "addVote":
			String score = query.get("score");
			if (poll == null || !score.matches("[123]")) {
				return "failed";
			}
			increment(poll, SCORES[Integer.parseInt(score) - 1]);
			return "ok";
		case "addPollComment":
			if (poll == null || empty(query.get("message"))) {
				return "failed";
			}
			add("comment", "user", user, "message", query.get("message"), "date", now,
					"link", query.get("link"), "pollId", query.get("pollId"));
			increment(poll, "nbComments");
			poll.put("lastComment", now);
			return "ok";
		case "addCommunity":
			if (empty(query.get("message"))) {
				return "failed";
			}
			add("community", "user", user, "message", query.get("message"), "date", now,
					"link", query.get("link"), "verifiedUser", "false");
			return "ok";
		case "addAbusePoll":
			return report(poll);
		case "addAbusePollComment":
			return report(find("comment", query.get("pollCommentId")));
		case "addAbuse":
			return report(find("community", query.get("messageId")));
		default:
			return null;
		}
	}

	private List<Map<String, String>> list(String kind) {
		return items.computeIfAbsent(kind, k -> new ArrayList<>());
	}

	private Map<String, String> find(String kind, String id) {
		for (Map<String, String> item : list(kind)) {
			if (item.get("id").equals(id)) {
				return item;
			}
		}
		return null;
	}

	// A new item goes first: lists are kept newest first
	private void add(String kind, String... fields) {
		Map<String, String> item = new LinkedHashMap<>();
		item.put("id", String.valueOf(++lastId));
		for (int i = 0; i < fields.length; i += 2) {
			item.put(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
		}
		list(kind).add(0, item);
	}

	private String report(Map<String, String> item) {
		if (item == null) {
			return "failed";
		}
		reports.merge(item.get("user"), 1, Integer::sum);
		return "ok";
	}

	private static void increment(Map<String, String> item, String field) {
		item.put(field, String.valueOf(Integer.parseInt(item.get(field)) + 1));
	}

	private static boolean empty(String value) {
		return value == null || value.trim().isEmpty();
	}

	private static String now() {
		SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss z", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date());
	}

	// The items after the first min, PAGE at most
	private static String page(String tag, List<Map<String, String>> list, String min) {
		int from = Math.min(min == null ? 0 : Integer.parseInt(min), list.size());
		StringBuilder xml = new StringBuilder("<list>");
		for (Map<String, String> item : list.subList(from, Math.min(from + PAGE, list.size()))) {
			xml.append("<" + tag + ">");
			for (Map.Entry<String, String> field : item.entrySet()) {
				String value = field.getValue().replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
				xml.append('<').append(field.getKey()).append('>').append(value)
						.append("</").append(field.getKey()).append('>');
			}
			xml.append("</" + tag + ">");
		}
		return xml.append("</list>").toString();
	}

	// A file the data folder lacks is an empty document
	private String file(String name) throws IOException {
		File file = new File(data, name);
		return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "<empty/>";
	}
}
