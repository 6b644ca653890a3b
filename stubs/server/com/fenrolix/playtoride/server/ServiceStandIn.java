/*
 * Stand-in for the app's web service, which can't be had here: a small HTTP server on a free
 * loopback port, keeping its users, rides and push registrations in memory. start() points the
 * JVM's HTTP proxy at it, so every http:// URL the app opens reaches it with its path, and opens
 * https:// URLs as http through the same proxy. It answers by request path, whatever the host.
 */
package com.fenrolix.playtoride.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ServiceStandIn implements HttpHandler {

	public static class User {
		public int id;
		public String name, surname, email, pass, city, country, bike;
		public long facebookId;
		public final List<Map<String, String>> rides = new ArrayList<Map<String, String>>();
	}

	public final List<User> users = new ArrayList<User>();
	public final List<Map<String, String>> gcmRegistrations = new ArrayList<Map<String, String>>();
	private HttpServer server;

	public static ServiceStandIn start() throws IOException {
		ServiceStandIn service = new ServiceStandIn();
		service.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		service.server.createContext("/", service);
		service.server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(service.server.getAddress().getPort()));
		openHttpsAsHttp();
		return service;
	}

	public void stop() {
		server.stop(0);
	}

	private static void openHttpsAsHttp() {
		try {
			URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
				@Override
				protected URLConnection openConnection(URL u) throws IOException {
					return new URL("http", u.getHost(), u.getPort(), u.getFile()).openConnection();
				}
			});
		} catch (Error alreadySet) {
			// Installed by an earlier start in this JVM.
		}
	}

	@Override
	public synchronized void handle(HttpExchange exchange) throws IOException {
		Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
		form.putAll(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
		int status = 200;
		String body;
		try {
			switch (exchange.getRequestURI().getPath()) {
			case "/register.php": body = register(form); break;
			case "/login.php": body = login(form); break;
			case "/loginfb.php": body = loginFacebook(form); break;
			case "/profile.php": body = profile(form); break;
			case "/upload.php": body = upload(form); break;
			case "/getuser.php": body = getUser(form); break;
			case "/gcm/register.php": body = registerGcm(form); break;
			default: throw new IllegalArgumentException("unknown path");
			}
		} catch (IllegalArgumentException | JSONException e) {
			status = 400;
			body = "{\"error\":" + JSONObject.quote(e.getMessage()) + "}";
		}
		byte[] bytes = body.getBytes("UTF-8");
		exchange.sendResponseHeaders(status, bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private String register(Map<String, String> form) throws JSONException {
		for (String field : new String[] { "name", "surname", "email", "pass" }) {
			require(form, field);
		}
		if (findByEmail(form.get("email")) != null) {
			throw new IllegalArgumentException("email taken");
		}
		User user = newUser(form);
		user.email = form.get("email");
		user.pass = form.get("pass");
		user.city = form.get("city");
		user.country = form.get("country");
		user.bike = form.get("bike");
		return new JSONObject().put("register", new JSONObject().put("id", user.id)).toString();
	}

	private String login(Map<String, String> form) throws JSONException {
		User user = findByEmail(require(form, "email"));
		if (user == null || !user.pass.equals(require(form, "pass"))) {
			throw new IllegalArgumentException("wrong email or password");
		}
		return profileAnswer(user);
	}

	private String loginFacebook(Map<String, String> form) throws JSONException {
		long facebookId = Long.parseLong(require(form, "facebookid"));
		for (User user : users) {
			if (user.facebookId == facebookId) {
				return profileAnswer(user);
			}
		}
		User user = newUser(form);
		user.facebookId = facebookId;
		return profileAnswer(user);
	}

	private String profile(Map<String, String> form) throws JSONException {
		User user = findById(require(form, "id"));
		double distance = 0;
		int points = 0;
		long time = 0;
		for (Map<String, String> ride : user.rides) {
			double rideDistance = Double.parseDouble(ride.get("distance"));
			distance += rideDistance;
			points += (int) Math.floor(rideDistance / 1000.0) * 2;
			time += Long.parseLong(ride.get("time"));
		}
		JSONObject data = new JSONObject().put("username", user.name + " " + user.surname)
				.put("activitytotaldistance", distance).put("puntosacumulados", points)
				.put("activitytotaltime", time);
		return new JSONObject().put("data", data).toString();
	}

	private String upload(Map<String, String> form) throws JSONException {
		User user = findById(require(form, "id"));
		for (String field : new String[] { "name", "start", "time", "distance", "platform", "version" }) {
			require(form, field);
		}
		new JSONObject(require(form, "data"));
		user.rides.add(form);
		return new JSONObject().put("upload", new JSONObject().put("id", user.rides.size())).toString();
	}

	private String getUser(Map<String, String> form) {
		for (User user : users) {
			if (String.valueOf(user.id).equals(form.get("userid"))) {
				return user.email == null ? "" : user.email;
			}
		}
		return "";
	}

	private String registerGcm(Map<String, String> form) {
		require(form, "userId");
		require(form, "regId");
		gcmRegistrations.add(form);
		return "OK";
	}

	private String profileAnswer(User user) throws JSONException {
		return new JSONObject().put("profile", new JSONObject().put("id", user.id)).toString();
	}

	private User newUser(Map<String, String> form) {
		User user = new User();
		user.id = users.size() + 1;
		user.name = form.get("name");
		user.surname = form.get("surname");
		users.add(user);
		return user;
	}

	private User findByEmail(String email) {
		for (User user : users) {
			if (email.equalsIgnoreCase(user.email)) {
				return user;
			}
		}
		return null;
	}

	private User findById(String id) {
		for (User user : users) {
			if (String.valueOf(user.id).equals(id)) {
				return user;
			}
		}
		throw new IllegalArgumentException("unknown user");
	}

	private static String require(Map<String, String> form, String field) {
		String value = form.get(field);
		if (value == null || value.isEmpty()) {
			throw new IllegalArgumentException("missing " + field);
		}
		return value;
	}

	private static Map<String, String> parse(String query) throws IOException {
		Map<String, String> form = new HashMap<String, String>();
		if (query != null && !query.isEmpty()) {
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				String key = eq < 0 ? pair : pair.substring(0, eq);
				form.put(URLDecoder.decode(key, "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return form;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		for (int n; (n = in.read(buffer)) != -1;) {
			out.write(buffer, 0, n);
		}
		return out.toByteArray();
	}
}
