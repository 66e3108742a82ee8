// Stand-in for the app's own backend (not available): a small HTTP server on loopback that serves
// the protocol the app's code expects (app data, accounts and sessions, channel groups, watch list,
// program data, details, highlights, gallery, placeholder images, web pages and the video feed),
// computed from the data file /backend.json and its own in-memory state.
package stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public class BackendServer {

	public static final int DEFAULT_PORT = 18765;

	/** Name of the session cookie, handed to the app as "sessionName". */
	private static final String SESSION_NAME = "sid";
	/** Session lifetime in seconds; every request with the cookie starts it anew. */
	private static final int LIFETIME = 2700;
	private static final String[] PROFILE_KEYS = { "username", "email", "firstName", "lastName", "isMale", "birthday",
			"address", "zip", "city", "phone" };
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("EE dd.MM. HH:mm", Locale.GERMAN)
			.withZone(Guide.BERLIN);
	private static final Pattern VIDEO_IMAGE = Pattern.compile("/images/videos/(\\d+)_(\\d+)_(120|320|480)\\.png");
	private static final Pattern BROADCAST_IMAGE = Pattern.compile("/images/broadcasts/(\\d+)(_gross)?\\.png");
	private static final Pattern GALLERY_IMAGE = Pattern.compile("/images/gallery/(\\d+)/(\\d+)\\.png");

	private static final class User {
		String aPassword;
		final Map<String, Object> aProfile = new LinkedHashMap<String, Object>();
		List<Object> aGroups;
		final Set<Long> aWatchList = new LinkedHashSet<Long>();
	}

	private static final class Session {
		final User aUser;
		long aLastSeen;

		Session(final User pUser) {
			aUser = pUser;
			aLastSeen = System.currentTimeMillis();
		}
	}

	/** An answer: status, content type and body. */
	private static final class Answer {
		final int aStatus;
		final String aType;
		final byte[] aBody;

		Answer(final int pStatus, final String pType, final byte[] pBody) {
			aStatus = pStatus;
			aType = pType;
			aBody = pBody;
		}
	}

	private static final Answer NOT_FOUND = text(404, "Nicht gefunden");

	private final int aPort;
	private final Guide aGuide;
	/** Users by lower-cased name. */
	private final Map<String, User> aUsers = new HashMap<String, User>();
	private final Map<String, Session> aSessions = new HashMap<String, Session>();
	private final SecureRandom aRandom = new SecureRandom();
	/** Requests served, by method and path (for the tests). */
	private final Map<String, Integer> aRequests = new HashMap<String, Integer>();
	private volatile String aAdUnit;
	private HttpServer aServer;
	private ExecutorService aExecutor;

	public BackendServer(final int pPort) {
		aPort = pPort;
		try (InputStream lIn = BackendServer.class.getResourceAsStream("/backend.json")) {
			if (lIn == null) {
				throw new IllegalStateException("/backend.json is not on the class path");
			}
			aGuide = new Guide(Json.toObject(Json.parse(new String(lIn.readAllBytes(), StandardCharsets.UTF_8))));
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
		aAdUnit = Json.toStr(aGuide.aData.get("dfpAd"));
		for (final Object lEntry : Json.toList(aGuide.aData.get("users"))) {
			final Map<String, Object> lData = Json.toObject(lEntry);
			final User lUser = new User();
			lUser.aPassword = Json.toStr(lData.get("password"));
			for (final String lKey : PROFILE_KEYS) {
				if (lData.get(lKey) instanceof String) {
					lUser.aProfile.put(lKey, lData.get(lKey));
				}
			}
			lUser.aGroups = lData.containsKey("searchtypes") ? Json.toList(lData.get("searchtypes")) : newUserGroups();
			for (final Object lId : Json.toList(lData.get("watchlist"))) {
				lUser.aWatchList.add(Json.toLong(lId));
			}
			aUsers.put(Json.toStr(lData.get("username")).toLowerCase(Locale.ROOT), lUser);
		}
	}

	/** Sets the interstitial ad unit that app data announces; "" (the data file's default) shows no ad. */
	public void setAdUnit(final String pAdUnit) {
		aAdUnit = pAdUnit == null ? "" : pAdUnit;
	}

	/** How many requests of the given method and path ("POST /broadcastdata/onair") were served. */
	public synchronized int requests(final String pRequest) {
		return aRequests.getOrDefault(pRequest, 0);
	}

	/** The ids on the user's watch list, in the order they were added. */
	public synchronized List<Long> watchList(final String pUser) {
		return new ArrayList<Long>(aUsers.get(pUser).aWatchList);
	}

	/** Ends every session, as their lifetime running out does. */
	public synchronized void endSessions() {
		aSessions.clear();
	}

	public synchronized void start() throws IOException {
		if (aServer == null) {
			aServer = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), aPort), 0);
			aExecutor = Executors.newFixedThreadPool(4, pRunnable -> {
				final Thread lThread = new Thread(pRunnable, "backend-stand-in");
				lThread.setDaemon(true);
				return lThread;
			});
			aServer.setExecutor(aExecutor);
			aServer.createContext("/", this::handle);
			aServer.start();
		}
	}

	public synchronized void stop() {
		if (aServer != null) {
			aServer.stop(0);
			aExecutor.shutdownNow();
			aServer = null;
		}
	}

	public static void main(final String[] pArgs) throws IOException {
		final int lPort = pArgs.length > 0 ? Integer.parseInt(pArgs[0]) : DEFAULT_PORT;
		new BackendServer(lPort).start();
		System.out.println("Backend stand-in listening on http://localhost:" + lPort + "/ (127.0.0.1)");
	}

	// ---- HTTP plumbing

	private void handle(final HttpExchange pExchange) throws IOException {
		Answer lAnswer;
		try {
			final Map<String, String> lParams = new HashMap<String, String>();
			parseForm(pExchange.getRequestURI().getRawQuery(), lParams);
			if ("POST".equals(pExchange.getRequestMethod())) {
				parseForm(new String(pExchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), lParams);
			}
			final String lHost = pExchange.getRequestHeaders().getFirst("Host");
			final String lBase = "http://" + (lHost != null && lHost.length() > 0 ? lHost : "localhost:" + aPort);
			synchronized (this) {
				aRequests.merge(pExchange.getRequestMethod() + " " + pExchange.getRequestURI().getPath(), 1, Integer::sum);
				lAnswer = route(pExchange.getRequestMethod() + " " + pExchange.getRequestURI().getPath(), lParams,
						sessionToken(pExchange), lBase);
			}
		} catch (final IllegalArgumentException e) {
			lAnswer = text(400, "Fehlerhafte Anfrage: " + e.getMessage());
		} catch (final RuntimeException e) {
			e.printStackTrace();
			lAnswer = text(500, "Interner Fehler");
		}
		if (System.getProperty("backend.verbose") != null) {
			System.err.println(pExchange.getRequestMethod() + " " + pExchange.getRequestURI() + " -> " + lAnswer.aStatus);
		}
		pExchange.getResponseHeaders().set("Content-Type", lAnswer.aType);
		pExchange.sendResponseHeaders(lAnswer.aStatus, lAnswer.aBody.length);
		pExchange.getResponseBody().write(lAnswer.aBody);
		pExchange.close();
	}

	private static void parseForm(final String pForm, final Map<String, String> pParams) {
		if (pForm != null && pForm.length() > 0) {
			for (final String lPair : pForm.split("&")) {
				final int i = lPair.indexOf('=');
				pParams.put(URLDecoder.decode(i < 0 ? lPair : lPair.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(lPair.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static String sessionToken(final HttpExchange pExchange) {
		for (final String lHeader : pExchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (final String lCookie : lHeader.split(";")) {
				final String[] lPair = lCookie.trim().split("=", 2);
				if (lPair.length == 2 && lPair[0].equals(SESSION_NAME)) {
					return lPair[1];
				}
			}
		}
		return null;
	}

	/** The session's user, extending the session; null for a missing or expired session. */
	private User sessionUser(final String pToken) {
		final Session lSession = pToken != null ? aSessions.get(pToken) : null;
		if (lSession == null) {
			return null;
		}
		final long lNow = System.currentTimeMillis();
		if (lNow - lSession.aLastSeen > LIFETIME * 1000L) {
			aSessions.remove(pToken);
			return null;
		}
		lSession.aLastSeen = lNow;
		return lSession.aUser;
	}

	private static Map<String, Object> data(final Map<String, String> pParams) {
		final String lData = pParams.get("data");
		if (lData == null) {
			throw new IllegalArgumentException("form field data missing");
		}
		return Json.toObject(Json.parse(lData));
	}

	private static Answer json(final Object pValue) {
		return new Answer(200, "application/json; charset=utf-8", Json.write(pValue).getBytes(StandardCharsets.UTF_8));
	}

	private static Answer text(final int pStatus, final String pText) {
		return new Answer(pStatus, "text/plain; charset=utf-8", pText.getBytes(StandardCharsets.UTF_8));
	}

	private static final Map<String, Object> FAILED = Json.obj("state", "failed");

	private Answer route(final String pRequest, final Map<String, String> pParams, final String pToken, final String pBase) {
		final User lUser = sessionUser(pToken);
		switch (pRequest) {
		case "GET /appdata":
			return json(Json.obj("imageServer", pBase, "channelBasePath", "/images/channels/", "genreBasePath", "/images/genres/",
					"channelsPerRequest", aGuide.aData.get("channelsPerRequest"), "genres", aGuide.aData.get("genres"),
					"channels", aGuide.aData.get("channels"), "searchtypes", aGuide.aData.get("searchtypes"), "dfpAd", aAdUnit,
					"dfpAdParams", aGuide.aData.get("dfpAdParams")));
		case "POST /login":
			return json(login(data(pParams)));
		case "GET /logout":
			return json(lUser != null && aSessions.remove(pToken) != null ? Json.obj("state", "okay") : FAILED);
		case "GET /usersettings":
			return json(lUser != null ? settings(lUser) : FAILED);
		case "POST /usersettings":
			return json(lUser != null ? saveSettings(lUser, data(pParams)) : FAILED);
		case "POST /register":
			return json(register(data(pParams)));
		case "POST /remember":
			return json(lUser != null ? remember(lUser, data(pParams)) : FAILED);
		case "POST /broadcastdata/onair":
			return json(onAir(data(pParams), pBase));
		case "POST /broadcastdata/details":
			final List<Object> lDetails = new ArrayList<Object>();
			for (final Object lId : Json.toList(data(pParams).get("broadcasts"))) {
				final Guide.Broadcast lBroadcast = aGuide.byId(Json.toLong(lId));
				if (lBroadcast != null) {
					lDetails.add(aGuide.toJson(lBroadcast, true, pBase));
				}
			}
			return json(lDetails);
		case "GET /highlights":
		case "POST /highlights":
			return highlights(pParams, pBase);
		case "POST /broadcastimages":
			final Guide.Broadcast lBroadcast = aGuide.byId(Json.toLong(data(pParams).get("broadcastId")));
			if (lBroadcast == null) {
				return NOT_FOUND;
			}
			final List<Object> lImages = new ArrayList<Object>();
			for (int i = 1; i <= lBroadcast.aTitle.aImages; i++) {
				lImages.add(i + ".png");
			}
			return json(Json.obj("path", pBase + "/images/gallery/" + lBroadcast.aId + "/", "images", lImages));
		case "GET /impressum":
			return page("Impressum", lines("impressum"));
		case "GET /contact":
			final String lMail = Json.toStr(aGuide.aData.get("contactEmail"));
			return page("Kontakt", lines("contact") + "<p><a href=\"mailto:" + escape(lMail) + "\">" + escape(lMail) + "</a></p>");
		case "GET /feeds/videos":
			return json(videoFeed(pParams, pBase));
		default:
			final String lPath = pRequest.startsWith("GET ") ? pRequest.substring(4) : "";
			if (lPath.startsWith("/repetition/")) {
				return repetitions(Long.parseLong(lPath.substring(12)));
			} else if (lPath.startsWith("/images/")) {
				return image(lPath);
			}
			return NOT_FOUND;
		}
	}

	// ---- accounts

	private Map<String, Object> login(final Map<String, Object> pData) {
		final User lUser = aUsers.get(Json.toStr(pData.get("username")).trim().toLowerCase(Locale.ROOT));
		if (lUser == null || !lUser.aPassword.equals(Json.toStr(pData.get("password")))) {
			return Json.obj("state", "failed", "msg", "Benutzername oder Passwort falsch.");
		}
		final byte[] lBytes = new byte[18];
		aRandom.nextBytes(lBytes);
		final String lToken = Base64.getUrlEncoder().withoutPadding().encodeToString(lBytes);
		aSessions.put(lToken, new Session(lUser));
		return Json.obj("state", "okay", "sessionName", SESSION_NAME, "session", lToken, "lifetime", LIFETIME);
	}

	/** A new user's groups: the main groups renamed "Meine Sender", "Sendergruppe 2"…, without channels. */
	private List<Object> newUserGroups() {
		final List<Object> lGroups = new ArrayList<Object>();
		for (final Object lMain : Json.toList(aGuide.aData.get("searchtypes"))) {
			final Map<String, Object> lGroup = Json.obj("id", Json.toObject(lMain).get("id"),
					"name", lGroups.isEmpty() ? "Meine Sender" : "Sendergruppe " + (lGroups.size() + 1), "channels", List.of());
			if (Boolean.TRUE.equals(Json.toObject(lMain).get("default"))) {
				lGroup.put("default", Boolean.TRUE);
			}
			lGroups.add(lGroup);
		}
		return lGroups;
	}

	private Map<String, Object> register(final Map<String, Object> pData) {
		final String lName = Json.toStr(pData.get("username")).trim();
		final String lPassword = Json.toStr(pData.get("password"));
		final String lEmail = Json.toStr(pData.get("email")).trim();
		if (lName.isEmpty() || lPassword.isEmpty() || lEmail.isEmpty()) {
			return Json.obj("state", "failed", "msg", "Es wurden nicht alle Felder ausgefüllt.");
		} else if (aUsers.containsKey(lName.toLowerCase(Locale.ROOT))) {
			return Json.obj("state", "failed", "msg", "Der Benutzername ist bereits vergeben.");
		}
		final User lUser = new User();
		lUser.aPassword = lPassword;
		lUser.aProfile.put("username", lName);
		lUser.aProfile.put("email", lEmail);
		lUser.aGroups = newUserGroups();
		aUsers.put(lName.toLowerCase(Locale.ROOT), lUser);
		return Json.obj("state", "okay", "msg", "Die Registrierung war erfolgreich. Sie können sich jetzt anmelden.");
	}

	private Map<String, Object> settings(final User pUser) {
		return Json.obj("searchtypes", pUser.aGroups, "watchlist", watchList(pUser), "user", pUser.aProfile);
	}

	/** Replaces the user's groups with the posted list and updates the profile if "user" is given. */
	private Map<String, Object> saveSettings(final User pUser, final Map<String, Object> pData) {
		List<Object> lGroups = pUser.aGroups;
		if (pData.containsKey("searchtypes")) {
			lGroups = new ArrayList<Object>();
			for (final Object lEntry : Json.toList(pData.get("searchtypes"))) {
				final Map<String, Object> lPosted = Json.toObject(lEntry);
				final long lId = Json.toLong(lPosted.get("id"));
				if (lId < 0 || lId > Short.MAX_VALUE) {
					throw new IllegalArgumentException("group id out of range");
				}
				final List<Object> lChannels = new ArrayList<Object>();
				for (final Object lChannel : lPosted.containsKey("channels") ? Json.toList(lPosted.get("channels")) : List.of()) {
					if (aGuide.aChannels.containsKey((int) Json.toLong(lChannel))) {
						lChannels.add(Json.toLong(lChannel));
					}
				}
				final Map<String, Object> lGroup = Json.obj("id", lId, "name", Json.toStr(lPosted.get("name")), "channels", lChannels);
				final Object lDefault = lPosted.get("default");
				if (Boolean.TRUE.equals(lDefault) || "true".equalsIgnoreCase(String.valueOf(lDefault))) {
					lGroup.put("default", Boolean.TRUE);
				}
				lGroups.add(lGroup);
			}
		}
		if (pData.containsKey("user")) {
			final Map<String, Object> lProfile = Json.toObject(pData.get("user"));
			for (final String lKey : PROFILE_KEYS) {
				if (!lKey.equals("username") && lProfile.get(lKey) instanceof String) {
					pUser.aProfile.put(lKey, ((String) lProfile.get(lKey)).trim());
				}
			}
			final Object lPassword = lProfile.get("password");
			if (lPassword instanceof String && !((String) lPassword).isEmpty() && lPassword.equals(lProfile.get("passwordRepeat"))) {
				pUser.aPassword = (String) lPassword;
			}
		}
		pUser.aGroups = lGroups;
		return settings(pUser);
	}

	private Map<String, Object> remember(final User pUser, final Map<String, Object> pData) {
		final String lAction = Json.toStr(pData.get("action"));
		final long lId = Json.toLong(pData.get("broadcast"));
		if (!lAction.equals("add") && !lAction.equals("remove")) {
			throw new IllegalArgumentException("unknown action " + lAction);
		} else if (aGuide.byId(lId) == null) {
			return Json.obj("state", "failed", "msg", "Diese Sendung gibt es nicht.");
		} else if (lAction.equals("add")) {
			pUser.aWatchList.add(lId);
		} else {
			pUser.aWatchList.remove(lId);
		}
		return Json.obj("state", "okay", "watchlist", watchList(pUser));
	}

	private List<Object> watchList(final User pUser) {
		final List<Guide.Broadcast> lBroadcasts = new ArrayList<Guide.Broadcast>();
		for (final long lId : pUser.aWatchList) {
			final Guide.Broadcast lBroadcast = aGuide.byId(lId);
			if (lBroadcast != null) {
				lBroadcasts.add(lBroadcast);
			}
		}
		lBroadcasts.sort(Comparator.comparingInt((Guide.Broadcast b) -> b.aStart));
		final List<Object> lItems = new ArrayList<Object>();
		for (final Guide.Broadcast lBroadcast : lBroadcasts) {
			lItems.add(Json.obj("id", lBroadcast.aId, "title", lBroadcast.aTitle.aName, "startTime", lBroadcast.aStart,
					"duration", lBroadcast.aDuration, "channelId", lBroadcast.aChannel,
					"channelName", aGuide.aChannels.get(lBroadcast.aChannel).get("name")));
		}
		return lItems;
	}

	// ---- program data

	/** Whole program day per requested channel, optionally only a genre's or a search's matches. */
	private List<Object> onAir(final Map<String, Object> pData, final String pBase) {
		final LocalDate lDay = programDay(Json.toLong(pData.get("date")));
		final int lGenre = pData.get("genre") != null ? (int) Json.toLong(pData.get("genre")) : 0;
		if (pData.get("genre") != null && (lGenre < 1 || lGenre > 32)) {
			throw new IllegalArgumentException("genre out of 1...32");
		}
		final Map<String, Pattern> lSearch = new LinkedHashMap<String, Pattern>();
		for (final String lField : new String[] { "searchTitle", "searchText", "searchPerson" }) {
			if (pData.get(lField) != null) {
				lSearch.put(lField, Guide.searchPattern(Json.toStr(pData.get(lField))));
			}
		}
		final List<Object> lResult = new ArrayList<Object>();
		final Set<Long> lSeen = new LinkedHashSet<Long>();
		for (final Object lEntry : Json.toList(pData.get("channels"))) {
			final long lChannel = Json.toLong(lEntry);
			if (lChannel < -1 || lChannel > Short.MAX_VALUE) {
				throw new IllegalArgumentException("channel id out of range");
			} else if (!lSeen.add(lChannel)) {
				continue;
			}
			final List<Object> lBroadcasts = new ArrayList<Object>();
			for (final Guide.Broadcast lBroadcast : aGuide.day((int) lChannel, lDay)) {
				boolean lMatch = lGenre == 0 || lBroadcast.aTitle.aGenres.contains(lGenre);
				for (final Map.Entry<String, Pattern> lTerm : lSearch.entrySet()) {
					lMatch &= lTerm.getValue().matcher(Guide.searchText(lBroadcast.aTitle, lTerm.getKey())).find();
				}
				if (lMatch) {
					lBroadcasts.add(aGuide.toJson(lBroadcast, false, pBase));
				}
			}
			lResult.add(Json.obj("id", lChannel, "broadcasts", lBroadcasts));
		}
		return lResult;
	}

	/** The program day of a requested date, which the protocol sends as int epoch seconds. */
	private static LocalDate programDay(final long pDate) {
		if (pDate < 0 || pDate > Guide.LAST_DAY * 86400L) {
			throw new IllegalArgumentException("date out of range");
		}
		return Guide.programDay(pDate);
	}

	/** The day's highlights: JSON for format=json, else the legacy HTML page. */
	private Answer highlights(final Map<String, String> pParams, final String pBase) {
		final String lDate = pParams.get("date");
		if (lDate == null) {
			throw new IllegalArgumentException("date missing");
		}
		final LocalDate lDay = programDay(Long.parseLong(lDate.trim()));
		final List<Guide.Broadcast> lHighlights = aGuide.find(lDay, 1, b -> b.aTitle.aHighlight);
		if ("json".equals(pParams.get("format"))) {
			final List<Object> lResult = new ArrayList<Object>();
			for (final Guide.Broadcast lBroadcast : lHighlights) {
				lResult.add(aGuide.toJson(lBroadcast, false, pBase));
			}
			return json(lResult);
		}
		return page("Tipps am " + lDay.format(DateTimeFormatter.ofPattern("EEEE, d. MMMM", Locale.GERMAN)),
				broadcastLinks(lHighlights, "Für diesen Tag gibt es keine Tipps."));
	}

	/** The same title on any channel from the broadcast's program day through the week after, without itself. */
	private Answer repetitions(final long pId) {
		final Guide.Broadcast lBroadcast = aGuide.byId(pId);
		if (lBroadcast == null) {
			return NOT_FOUND;
		}
		return page("Wiederholungen: " + lBroadcast.aTitle.aName,
				broadcastLinks(aGuide.find(LocalDate.ofEpochDay(pId / 100000L), 8, b -> b.aTitle == lBroadcast.aTitle && b.aId != pId),
						"Keine weiteren Ausstrahlungen in den nächsten sieben Tagen."));
	}

	private String broadcastLinks(final List<Guide.Broadcast> pBroadcasts, final String pNone) {
		final StringBuilder lOut = new StringBuilder(pBroadcasts.isEmpty() ? "<p>" + escape(pNone) + "</p>" : "");
		for (final Guide.Broadcast lBroadcast : pBroadcasts) {
			lOut.append("<a href=\"pit://showDetails/").append(lBroadcast.aId).append('/').append(lBroadcast.aStart).append("\">")
					.append(escape(TIME_FORMAT.format(Instant.ofEpochSecond(lBroadcast.aStart)) + " · "
							+ aGuide.aChannels.get(lBroadcast.aChannel).get("name") + " · " + lBroadcast.aTitle.aName))
					.append("</a>\n");
		}
		return lOut.toString();
	}

	// ---- video feed

	/** Videos of the titles that the query names; the query is the lower-cased title plus " trailer". */
	private Map<String, Object> videoFeed(final Map<String, String> pParams, final String pBase) {
		String lTerm = pParams.getOrDefault("q", "").toLowerCase(Locale.GERMAN).trim();
		lTerm = lTerm.endsWith(" trailer") ? lTerm.substring(0, lTerm.length() - 8).trim() : lTerm;
		final int lMax = Integer.parseInt(pParams.getOrDefault("max-results", "10"));
		final List<Object> lEntries = new ArrayList<Object>();
		for (final Guide.Title lTitle : aGuide.titlesMatching(lTerm)) {
			for (int i = 0; i < lTitle.aVideos.size() && lEntries.size() < lMax; i++) {
				final String lKey = aGuide.aTitles.indexOf(lTitle) + "_" + i;
				final List<Object> lThumbnails = new ArrayList<Object>();
				for (final String lSize : new String[] { "default:120", "mqdefault:320", "hqdefault:480" }) {
					final int lWidth = Integer.parseInt(lSize.split(":")[1]);
					lThumbnails.add(Json.obj("url", pBase + "/images/videos/" + lKey + "_" + lWidth + ".png", "width", lWidth,
							"height", lWidth * 3 / 4, "yt$name", lSize.split(":")[0]));
				}
				lEntries.add(Json.obj("media$group", Json.obj("media$title", Json.obj("$t", lTitle.aName + " – " + lTitle.aVideos.get(i)),
						"media$player", Json.obj("url", pBase + "/images/videos/" + lKey + "_480.png"), "media$thumbnail", lThumbnails)));
			}
		}
		return Json.obj("feed", Json.obj("entry", lEntries));
	}

	// ---- web pages

	private String lines(final String pKey) {
		final StringBuilder lOut = new StringBuilder();
		for (final Object lLine : Json.toList(aGuide.aData.get(pKey))) {
			lOut.append("<p>").append(escape(Json.toStr(lLine))).append("</p>\n");
		}
		return lOut.toString();
	}

	private static Answer page(final String pTitle, final String pBody) {
		final String lHtml = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
				+ "<title>" + escape(pTitle) + "</title><style>body{font-family:sans-serif;margin:16px}a{display:block;padding:8px 0}"
				+ "</style></head>\n<body><h1>" + escape(pTitle) + "</h1>\n" + pBody + "</body></html>\n";
		return new Answer(200, "text/html; charset=utf-8", lHtml.getBytes(StandardCharsets.UTF_8));
	}

	private static String escape(final String pText) {
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// ---- placeholder images

	private Answer image(final String pPath) {
		Matcher lMatcher;
		if (pPath.startsWith("/images/channels/") || pPath.startsWith("/images/genres/")) {
			final boolean lChannel = pPath.startsWith("/images/channels/");
			for (final Map<String, Object> lItem : (lChannel ? aGuide.aChannels : aGuide.aGenres).values()) {
				if (pPath.substring(lChannel ? 17 : 15).equals(lItem.get("img"))) {
					final long lId = Json.toLong(lItem.get("id"));
					// Genre icons are tinted by the app, so only their shape (alpha) counts.
					return lChannel ? png(120, 80, lId, false) : png(64, 64, lId, true);
				}
			}
		} else if ((lMatcher = BROADCAST_IMAGE.matcher(pPath)).matches()) {
			final Guide.Broadcast lBroadcast = aGuide.byId(Long.parseLong(lMatcher.group(1)));
			if (lBroadcast != null) {
				return lMatcher.group(2) == null ? png(160, 120, lBroadcast.aId, false) : png(640, 360, lBroadcast.aId, false);
			}
		} else if ((lMatcher = GALLERY_IMAGE.matcher(pPath)).matches()) {
			final Guide.Broadcast lBroadcast = aGuide.byId(Long.parseLong(lMatcher.group(1)));
			final int lNumber = Integer.parseInt(lMatcher.group(2));
			if (lBroadcast != null && lNumber >= 1 && lNumber <= lBroadcast.aTitle.aImages) {
				return png(640, 360, lBroadcast.aId + lNumber * 977L, false);
			}
		} else if ((lMatcher = VIDEO_IMAGE.matcher(pPath)).matches()) {
			final int lTitle = Integer.parseInt(lMatcher.group(1));
			if (lTitle < aGuide.aTitles.size() && Integer.parseInt(lMatcher.group(2)) < aGuide.aTitles.get(lTitle).aVideos.size()) {
				final int lWidth = Integer.parseInt(lMatcher.group(3));
				return png(lWidth, lWidth * 3 / 4, Long.parseLong(lMatcher.group(1)) * 31 + Long.parseLong(lMatcher.group(2)), false);
			}
		}
		return NOT_FOUND;
	}

	/** A PNG with one solid shape in a colour computed from the key, on a transparent or tinted ground. */
	private static Answer png(final int pWidth, final int pHeight, final long pKey, final boolean pShapeOnly) {
		final Color lColour = Color.getHSBColor(((pKey * 2654435761L) & 0xffff) / 65536f, 0.55f, 0.8f);
		final BufferedImage lImage = new BufferedImage(pWidth, pHeight, BufferedImage.TYPE_INT_ARGB);
		final Graphics2D lGraphics = lImage.createGraphics();
		lGraphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		if (!pShapeOnly) {
			lGraphics.setColor(lColour.brighter());
			lGraphics.fillRect(0, 0, pWidth, pHeight);
		}
		lGraphics.setColor(pShapeOnly ? lColour : lColour.darker());
		final int lSize = Math.min(pWidth, pHeight) * 3 / 4;
		lGraphics.fillOval((pWidth - lSize) / 2, (pHeight - lSize) / 2, lSize, lSize);
		lGraphics.dispose();
		final ByteArrayOutputStream lOut = new ByteArrayOutputStream();
		try {
			ImageIO.write(lImage, "png", lOut);
		} catch (final IOException e) {
			throw new IllegalStateException(e);
		}
		return new Answer(200, "image/png", lOut.toByteArray());
	}
}
