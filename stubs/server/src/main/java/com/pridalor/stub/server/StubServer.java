/*
 * Stand-in for the app's server, which can't be had here. It speaks the app's JSON protocol
 * (POST /api with {"pridaLorApi":{"Id":{...},"Message":{"Type":N,...}}}, answered with
 * {"pridaLorApi":{"Response":{...}}}), takes picture uploads on POST /upload and serves them on
 * GET /files/<name>. There are no canned answers: every Type reads and changes in-memory state,
 * which is seeded from stub-data.json on the classpath each time a server is started.
 */
package com.pridalor.stub.server;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

public class StubServer {

	static final int PAGE_SIZE = 20;
	static final String NO_DATE = "0000-00-00 00:00";
	private static final Gson GSON = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();

	/** A phone or email row of a prospect. */
	static class Entry {
		Integer id;
		int sequence;
		String name = "", value = "";
	}

	/** One history entry of a prospect; dates are "yyyy-MM-dd HH:mm" UTC. */
	static class History {
		int id;
		String date, status = "", text = "";
		int isEditable;
	}

	static class Tag {
		int tagId, colorId;
		String title;
	}

	/** A prospect; Gson writes it with the app's PascalCase keys (Histories is removed on the wire). */
	static class Member {
		// Declared in the order of the wire keys.
		int memberId;
		String firstName = "", lastName = "", addressBookIdAndroid = "0";
		int role;
		String email = "", telephone = "";
		List<Integer> customTags = new ArrayList<>();
		String language = "en", country = "US", notes = "", reminderScheduleDateTime;
		List<Entry> emails = new ArrayList<>(), telephones = new ArrayList<>();
		int prospectState;
		List<History> histories = new ArrayList<>();
	}

	/** A refused request; its message goes back to the app as Response.Error. */
	static class Refusal extends RuntimeException {
		private static final long serialVersionUID = 1L;

		Refusal(String message) {
			super(message);
		}
	}

	private record StoredFile(String contentType, byte[] bytes) {
	}

	// State, all seeded from stub-data.json.
	private final List<Member> members;
	private final List<Tag> tags;
	private final JsonArray colors, prospectStates, countries, languages, addHistories, profile, gdpr, options, items;
	private final int showProspectTransparency;
	private final List<JsonObject> invitations = new ArrayList<>(), gdprRequests = new ArrayList<>(), infoRequests = new ArrayList<>();
	private final Map<String, StoredFile> files = new HashMap<>();
	private String profilePicture = "";
	private int nextMemberId, nextHistoryId = 1, nextEntryId = 1, nextInvitationId = 1, nextFileId = 1;

	private HttpServer http;
	private ExecutorService executor;
	private String url = "http://localhost";

	private StubServer() {
		JsonObject seed;
		try (InputStream in = StubServer.class.getResourceAsStream("/stub-data.json")) {
			if (in == null) {
				throw new IllegalStateException("stub-data.json is not on the classpath");
			}
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			seed = JsonParser.parseReader(reader).getAsJsonObject();
		} catch (IOException e) {
			throw new IllegalStateException("stub-data.json can't be read", e);
		}
		members = GSON.fromJson(seed.get("Members"), new TypeToken<List<Member>>() { }.getType());
		tags = GSON.fromJson(seed.get("Tags"), new TypeToken<List<Tag>>() { }.getType());
		colors = seed.getAsJsonArray("Colors");
		prospectStates = seed.getAsJsonArray("ProspectStates");
		countries = seed.getAsJsonArray("Countries");
		languages = seed.getAsJsonArray("Languages");
		addHistories = seed.getAsJsonArray("AddHistories");
		profile = seed.getAsJsonArray("Profile");
		gdpr = seed.getAsJsonArray("GDPR");
		options = seed.getAsJsonArray("Options");
		items = seed.getAsJsonArray("Items");
		showProspectTransparency = seed.get("ShowProspectTransparency").getAsInt();
		nextMemberId = 1;
		for (Member m : members) {
			nextMemberId = Math.max(nextMemberId, m.memberId + 1);
			for (History h : m.histories) {
				h.id = nextHistoryId++;
			}
			normalizeEntries(m, m.emails, m.telephones);
		}
	}

	// ------------------------------------------------------------------ lifecycle

	/** Starts a server on 127.0.0.1; port 0 picks a free port. */
	public static StubServer start(int port) throws IOException {
		StubServer server = new StubServer();
		server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.http.createContext("/api", server::serveApi);
		server.http.createContext("/upload", server::serveUpload);
		server.http.createContext("/files/", server::serveFile);
		server.http.createContext("/", ex -> sendText(ex, 404, "Not found"));
		server.executor = Executors.newFixedThreadPool(4, r -> {
			Thread t = new Thread(r, "stub-server");
			t.setDaemon(true);
			return t;
		});
		server.http.setExecutor(server.executor);
		server.http.start();
		server.url = "http://localhost:" + server.getPort();
		return server;
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public String getUrl() {
		return url;
	}

	public void stop() {
		http.stop(0);
		executor.shutdownNow();
	}

	public static void main(String[] args) throws Exception {
		StubServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
		System.out.println(server.getUrl());
		Thread.currentThread().join();
	}

	/** What was recorded by Type 5 (shares), in order. */
	public synchronized List<JsonObject> getInvitations() {
		return new ArrayList<>(invitations);
	}

	/** What was recorded by Type 146, in order. */
	public synchronized List<JsonObject> getGdprRequests() {
		return new ArrayList<>(gdprRequests);
	}

	/** What was recorded by Type 98, in order. */
	public synchronized List<JsonObject> getInfoRequests() {
		return new ArrayList<>(infoRequests);
	}

	/** The picture url set by Type 120 ("" until then). */
	public synchronized String getProfilePicture() {
		return profilePicture;
	}

	// ------------------------------------------------------------------ HTTP

	private void serveApi(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			sendText(ex, 405, "POST only");
			return;
		}
		JsonObject request;
		try {
			request = JsonParser.parseString(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
		} catch (RuntimeException e) {
			sendText(ex, 400, "The body is not a JSON object");
			return;
		}
		send(ex, 200, "application/json; charset=utf-8", handle(request).toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serveUpload(HttpExchange ex) throws IOException {
		if (!"POST".equals(ex.getRequestMethod())) {
			sendText(ex, 405, "POST only");
			return;
		}
		byte[] bytes = ex.getRequestBody().readAllBytes();
		if (bytes.length == 0) {
			sendText(ex, 400, "The upload is empty");
			return;
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type == null || !type.startsWith("image/")) {
			type = "image/jpeg";
		}
		String ext = type.contains("png") ? ".png" : type.contains("webp") ? ".webp" : type.contains("gif") ? ".gif" : ".jpg";
		String name;
		synchronized (this) {
			name = "upload-" + nextFileId++ + ext;
			files.put(name, new StoredFile(type, bytes));
		}
		send(ex, 200, "application/json; charset=utf-8", obj("Url", url + "/files/" + name).toString().getBytes(StandardCharsets.UTF_8));
	}

	private void serveFile(HttpExchange ex) throws IOException {
		String name = ex.getRequestURI().getPath().substring("/files/".length());
		StoredFile file;
		synchronized (this) {
			file = files.get(name);
		}
		if (file == null || !"GET".equals(ex.getRequestMethod())) {
			sendText(ex, 404, "Not found");
		} else {
			send(ex, 200, file.contentType(), file.bytes());
		}
	}

	private static void sendText(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	// ------------------------------------------------------------------ protocol

	/** Handles one whole request object and returns the whole answer object. */
	public synchronized JsonObject handle(JsonObject request) {
		JsonObject response;
		try {
			JsonObject api = object(request, "pridaLorApi");
			JsonObject msg = api == null ? null : object(api, "Message");
			require(msg != null, "The request has no message.");
			JsonObject id = object(api, "Id");
			JsonObject user = id == null ? null : object(id, "User");
			int type = num(msg, "Type", -1);
			response = switch (type) {
				case 5 -> invite(msg, user);
				case 9 -> listMembers(msg);
				case 10 -> addContacts(msg, user);
				case 24 -> profile();
				case 30 -> contentList(msg);
				case 42 -> modifyMember(msg, user);
				case 57 -> histories(msg);
				case 63 -> deleteMembers(msg);
				case 87 -> addMemberHistory(msg);
				case 88 -> deleteHistory(msg);
				case 98 -> askForInfo(msg);
				case 120 -> updatePicture(msg);
				case 146 -> gdprAction(msg);
				case 159 -> addTag(msg);
				case 160 -> deleteTag(msg);
				default -> throw new Refusal("Unknown request type " + type + ".");
			};
		} catch (Refusal r) {
			response = obj("Error", r.getMessage());
		} catch (RuntimeException e) {
			response = obj("Error", "The request could not be read (" + e.getMessage() + ").");
		}
		return obj("pridaLorApi", obj("Response", response));
	}

	// Type 9
	private JsonObject listMembers(JsonObject msg) {
		List<Member> found = new ArrayList<>();
		JsonElement search = msg.get("Search");
		String text = search == null || search.isJsonNull() ? "" : search.getAsString().trim();
		int startIndex = 0;
		if (text.matches("\\d+")) {
			Member m = find(Integer.parseInt(text));
			if (m != null) {
				found.add(m);
			}
		} else {
			String query = text.toLowerCase(Locale.ROOT);
			String filter = str(msg, "Filter", "").trim();
			Integer state = filter.isEmpty() || filter.equals("-1") ? null : stateValue(parseInt(filter, "Filter"));
			Set<Integer> anyTags = ints(msg, "FilterCustomTags");
			Comparator<Member> order = order(num(msg, "Sort", 1));
			startIndex = num(msg, "StartIndex", 0);
			require(startIndex >= 0, "StartIndex must not be negative.");
			for (Member m : members) {
				String first = m.firstName.toLowerCase(Locale.ROOT), last = m.lastName.toLowerCase(Locale.ROOT);
				boolean textOk = (first + " " + last).contains(query);
				boolean stateOk = state == null || m.prospectState == state;
				boolean tagsOk = anyTags.isEmpty() || m.customTags.stream().anyMatch(anyTags::contains);
				if (textOk && stateOk && tagsOk) {
					found.add(m);
				}
			}
			found.sort(order);
		}
		JsonArray page = new JsonArray();
		// Without a StartIndex (the details screen's reload after sharing) every match is sent.
		int pageSize = msg.has("StartIndex") ? PAGE_SIZE : found.size();
		for (int i = startIndex * pageSize; i < found.size() && i < (startIndex + 1) * pageSize; i++) {
			page.add(wire(found.get(i)));
		}
		return obj("Members", page, "TotalMembers", found.size(), "CustomTags", customTags(),
				"ShowProspectTransparency", showProspectTransparency, "FlagBaseURL", url + "/flags",
				"ProspectStates", prospectStates.deepCopy(), "Countries", countries.deepCopy(),
				"Languages", languages.deepCopy(), "AddHistories", addHistories.deepCopy());
	}

	/** Sort = MemberSortType value + 1: 1 last name, 2 first name, 3 newest first, 4 latest history first. */
	private Comparator<Member> order(int sort) {
		Comparator<Member> byId = Comparator.comparingInt(m -> m.memberId);
		Comparator<Member> byLast = Comparator.comparing((Member m) -> m.lastName, String.CASE_INSENSITIVE_ORDER);
		Comparator<Member> byFirst = Comparator.comparing((Member m) -> m.firstName, String.CASE_INSENSITIVE_ORDER);
		return switch (sort) {
			case 0, 1 -> byLast.thenComparing(byFirst).thenComparing(byId);
			case 2 -> byFirst.thenComparing(byLast).thenComparing(byId);
			case 3 -> byId.reversed();
			case 4 -> Comparator.comparing((Member m) -> {
				History h = latest(m);
				return h == null ? "" : h.date;
			}).reversed().thenComparing(byLast).thenComparing(byId);
			default -> throw new Refusal("Unknown sort order " + sort + ".");
		};
	}

	// Type 10
	private JsonObject addContacts(JsonObject msg, JsonObject user) {
		JsonArray contacts = array(msg, "Contacts");
		require(contacts != null && !contacts.isEmpty(), "No contacts were selected.");
		List<Member> added = new ArrayList<>();
		int skipped = 0;
		for (JsonElement e : contacts) {
			JsonObject c = e.getAsJsonObject();
			String local = str(c, "IdLocal", "0").trim();
			List<Entry> phones = entries(c, "Telephones", null);
			List<Entry> mails = entries(c, "Emails", null);
			boolean known = !local.equals("0") && (members.stream().anyMatch(m -> m.addressBookIdAndroid.equals(local))
					|| added.stream().anyMatch(m -> m.addressBookIdAndroid.equals(local)));
			Member m = new Member();
			m.firstName = str(c, "FirstName", "").trim();
			m.lastName = str(c, "LastName", "").trim();
			if (m.firstName.isEmpty() && m.lastName.isEmpty()) {
				m.firstName = !phones.isEmpty() ? phones.get(0).value : !mails.isEmpty() ? mails.get(0).value : "";
			}
			if (known || m.firstName.isEmpty()) {
				skipped++;
				continue;
			}
			m.addressBookIdAndroid = local.matches("\\d+") ? local : "0";
			setLanguageAndCountry(m, user);
			normalizeEntries(m, mails, phones);
			addHistory(m, "Added", "Imported from the address book", 0, now());
			added.add(m);
		}
		require(!added.isEmpty(), "The selected contacts are already prospects or have no name.");
		for (Member m : added) {
			m.memberId = nextMemberId++;
			members.add(m);
		}
		return obj("Added", added.size(), "Skipped", skipped,
				"Text", added.size() + (added.size() == 1 ? " prospect was added." : " prospects were added."));
	}

	// Type 42
	private JsonObject modifyMember(JsonObject msg, JsonObject user) {
		JsonObject in = object(msg, "Member");
		require(in != null, "The request has no prospect.");
		int memberId = num(in, "MemberId", 0);
		boolean create = memberId <= 0;
		Member old = create ? null : member(memberId);
		String first = str(in, "FirstName", "").trim(), last = str(in, "LastName", "").trim();
		require(!first.isEmpty() || !last.isEmpty(), "A first or last name is required.");
		String book = str(in, "AddressBookIdAndroid", "0").trim();
		require(book.matches("\\d+"), "AddressBookIdAndroid must be a number.");
		int state = stateValue(num(in, "ProspectState", create ? 0 : old.prospectState));
		String reminder = str(in, "ReminderScheduleDateTime", "").trim();
		if (!reminder.isEmpty()) {
			checkDate(reminder, "ReminderScheduleDateTime");
		}
		String language = str(in, "Language", create ? "" : old.language).trim();
		String country = str(in, "Country", create ? "" : old.country).trim();
		checkAbbr(languages, language, "language");
		checkAbbr(countries, country, "country");
		Member m = create ? new Member() : old;
		List<Entry> mails = entries(in, "Emails", create ? null : old.emails);
		List<Entry> phones = entries(in, "Telephones", create ? null : old.telephones);
		if (!in.has("Emails") && in.has("Email")) {
			mails = single(mails, str(in, "Email", ""), "Email");
		}
		if (!in.has("Telephones") && in.has("Telephone")) {
			phones = single(phones, str(in, "Telephone", ""), "Mobile");
		}
		m.firstName = first;
		m.lastName = last;
		m.addressBookIdAndroid = book;
		m.role = num(in, "Role", m.role);
		m.prospectState = state;
		m.reminderScheduleDateTime = reminder.isEmpty() ? null : reminder;
		m.notes = str(in, "Notes", "");
		if (create) {
			setLanguageAndCountry(m, user);
		}
		if (!language.isEmpty()) {
			m.language = language;
		}
		if (!country.isEmpty()) {
			m.country = country;
		}
		m.customTags = new ArrayList<>();
		for (int tagId : ints(in, "CustomTags")) {
			if (tag(tagId) != null) {
				m.customTags.add(tagId);
			}
		}
		normalizeEntries(m, mails, phones);
		if (create) {
			m.memberId = nextMemberId++;
			addHistory(m, "Added", "Created in the app", 0, now());
			members.add(m);
		}
		return obj("Member", wire(m), "Text", (create ? "Added " : "Saved ") + fullName(m) + ".", "CustomTags", customTags());
	}

	// Type 63
	private JsonObject deleteMembers(JsonObject msg) {
		Set<Integer> ids = ints(msg, "MemberIds");
		require(!ids.isEmpty(), "No prospects were selected.");
		for (int id : ids) {
			member(id);
		}
		members.removeIf(m -> ids.contains(m.memberId));
		return obj("Deleted", ids.size(), "Text", ids.size() + (ids.size() == 1 ? " prospect was deleted." : " prospects were deleted."));
	}

	// Type 57
	private JsonObject histories(JsonObject msg) {
		Member m = member(num(msg, "MemberId", 0));
		List<History> list = new ArrayList<>(m.histories);
		list.sort(HISTORY_ORDER.reversed());
		JsonArray out = new JsonArray();
		for (History h : list) {
			String text = h.text.isEmpty() || h.text.equals(h.status) ? "" : ": " + h.text;
			out.add(obj("MemberHistoryId", h.id, "Message", printable(h.date) + " - " + h.status + text, "IsEditable", h.isEditable));
		}
		return obj("MemberHistories", out);
	}

	// Type 87
	private JsonObject addMemberHistory(JsonObject msg) {
		JsonObject in = object(msg, "MemberHistory");
		require(in != null, "The request has no history entry.");
		Member m = member(num(in, "MemberId", 0));
		String date = checkDate(str(in, "Date", "").trim(), "Date");
		String text = str(in, "Text", "");
		String status;
		if (in.has("Type") && !in.get("Type").isJsonNull()) {
			int type = num(in, "Type", 0), subType = num(in, "SubType", 0);
			JsonObject preset = first(addHistories, p -> p.get("Type").getAsInt() == type && p.get("SubType").getAsInt() == subType);
			require(preset != null, "Unknown history type " + type + "/" + subType + ".");
			status = preset.get("Text").getAsString();
			if (text.isEmpty()) {
				text = status;
			}
		} else if (text.isEmpty()) {
			throw new Refusal("The history entry has no text.");
		} else {
			status = "Note";
		}
		// Answers with the entry just added, even when an older date puts it behind the newest.
		return obj("MemberHistory", historyWire(m, addHistory(m, status, text, 1, date)));
	}

	// Type 88
	private JsonObject deleteHistory(JsonObject msg) {
		Member m = member(num(msg, "MemberId", 0));
		int historyId = num(msg, "MemberHistoryId", 0);
		History h = m.histories.stream().filter(x -> x.id == historyId).findFirst()
				.orElseThrow(() -> new Refusal("Unknown history entry " + historyId + "."));
		require(h.isEditable == 1, "This history entry can't be deleted.");
		m.histories.remove(h);
		return obj("MemberHistory", latestWire(m));
	}

	// Type 98
	private JsonObject askForInfo(JsonObject msg) {
		Member m = member(num(msg, "MemberId", 0));
		require(!m.email.isEmpty() || !m.telephone.isEmpty(), fullName(m) + " has no email address or phone number.");
		String to = m.email.isEmpty() ? m.telephone : m.email;
		String date = now();
		infoRequests.add(obj("MemberId", m.memberId, "SentTo", to, "Date", date));
		addHistory(m, "Info requested", "Asked to complete their details (" + to + ")", 0, date);
		return obj("Text", "A request to complete their details was sent to " + fullName(m) + " (" + to + ").");
	}

	// Type 24
	private JsonObject profile() {
		return obj("Profile", profile.deepCopy(), "GDPR", gdpr.deepCopy(), "Options", options.deepCopy(), "ProfilePicture", profilePicture);
	}

	// Type 120
	private JsonObject updatePicture(JsonObject msg) {
		String image = str(msg, "ImageUrl", "").trim();
		require(!image.isEmpty(), "The picture address is missing.");
		profilePicture = image;
		return obj("ImageUrl", image, "Text", "Your picture was updated.");
	}

	// Type 146
	private JsonObject gdprAction(JsonObject msg) {
		int action = num(msg, "GDPRAction", 0);
		JsonObject row = first(gdpr, g -> g.get("Action").getAsInt() == action);
		require(row != null, "Unknown GDPR action " + action + ".");
		String name = row.get("Name").getAsString();
		gdprRequests.add(obj("Action", action, "Name", name, "Date", now()));
		return obj("Text", "Your request \"" + name + "\" was recorded. You will receive an alert.");
	}

	// Type 159
	private JsonObject addTag(JsonObject msg) {
		String title = str(msg, "TagName", "").trim();
		int colorId = num(msg, "ColorId", -1);
		require(!title.isEmpty(), "The tag needs a name.");
		require(first(colors, c -> c.get("ColorId").getAsInt() == colorId) != null, "Unknown colour " + colorId + ".");
		require(tags.stream().noneMatch(t -> t.title.equalsIgnoreCase(title)), "A tag named \"" + title + "\" already exists.");
		Tag t = new Tag();
		t.tagId = tags.stream().mapToInt(x -> x.tagId).max().orElse(0) + 1;
		t.colorId = colorId;
		t.title = title;
		tags.add(t);
		return obj("TagId", t.tagId, "CustomTags", customTags());
	}

	// Type 160
	private JsonObject deleteTag(JsonObject msg) {
		int tagId = num(msg, "TagId", 0);
		Tag t = tag(tagId);
		require(t != null, "Unknown tag " + tagId + ".");
		tags.remove(t);
		for (Member m : members) {
			m.customTags.remove((Integer) tagId);
		}
		return obj("Text", "The tag \"" + t.title + "\" was deleted.", "CustomTags", customTags());
	}

	// Type 30
	private JsonObject contentList(JsonObject msg) {
		String category = str(msg, "CategoryId", "").trim();
		JsonArray list = new JsonArray();
		for (JsonElement e : items) {
			if (category.isEmpty() || e.getAsJsonObject().get("CategoryId").getAsString().equals(category)) {
				list.add(e.deepCopy());
			}
		}
		return obj("Items", list);
	}

	// Type 5
	private JsonObject invite(JsonObject msg, JsonObject user) {
		JsonObject item = contentItem(str(msg, "TemplateId", "-1").trim());
		String title = item.get("Title").getAsString();
		JsonArray recipients = array(msg, "Recipients");
		require(recipients != null && !recipients.isEmpty(), "Choose who to share \"" + title + "\" with.");
		JsonObject rc = recipients.get(0).getAsJsonObject();
		Member m;
		if (rc.has("MemberId")) {
			m = member(num(rc, "MemberId", 0));
		} else {
			m = new Member();
			m.firstName = str(rc, "FirstName", "").trim();
			m.lastName = str(rc, "LastName", "").trim();
			require(!m.firstName.isEmpty() || !m.lastName.isEmpty(), "A first or last name is required.");
			setLanguageAndCountry(m, user);
			String language = str(rc, "Language", "").trim();
			checkAbbr(languages, language, "language");
			if (!language.isEmpty()) {
				m.language = language;
			}
			normalizeEntries(m, single(new ArrayList<>(), str(rc, "Email", ""), "Email"),
					single(new ArrayList<>(), str(rc, "Telephone", ""), "Mobile"));
		}
		String target = m.email.isEmpty() ? m.telephone : m.email;
		if (rc.has("EmailId")) {
			target = entryValue(m.emails, num(rc, "EmailId", 0), "email address");
		} else if (rc.has("TelephoneId")) {
			target = entryValue(m.telephones, num(rc, "TelephoneId", 0), "phone number");
		}
		String reminder = str(rc, "ReminderScheduleDateTime", "").trim();
		if (!reminder.isEmpty()) {
			m.reminderScheduleDateTime = checkDate(reminder, "ReminderScheduleDateTime");
		}
		String date = now();
		if (m.memberId == 0) {
			m.memberId = nextMemberId++;
			addHistory(m, "Added", "Created in the app", 0, date);
			members.add(m);
		}
		int invitationId = nextInvitationId++;
		invitations.add(obj("InvitationId", invitationId, "MemberId", m.memberId, "ItemId", item.get("Id").getAsInt(),
				"Title", title, "SentTo", target, "Method", num(rc, "Method", 0), "Date", date));
		addHistory(m, "Shared", "\"" + title + "\"" + (target.isEmpty() ? "" : " to " + target), 0, date);
		return obj("InvitationId", invitationId, "MemberId", m.memberId, "Text", "\"" + title + "\" was shared with " + fullName(m) + ".");
	}

	// ------------------------------------------------------------------ state helpers

	private static final Comparator<History> HISTORY_ORDER = Comparator.comparing((History h) -> h.date).thenComparingInt(h -> h.id);

	private static History latest(Member m) {
		return m.histories.stream().max(HISTORY_ORDER).orElse(null);
	}

	private History addHistory(Member m, String status, String text, int editable, String date) {
		History h = new History();
		h.id = nextHistoryId++;
		h.date = date;
		h.status = status;
		h.text = text;
		h.isEditable = editable;
		m.histories.add(h);
		return h;
	}

	private JsonObject latestWire(Member m) {
		return historyWire(m, latest(m));
	}

	private static JsonObject historyWire(Member m, History h) {
		return obj("MemberId", m.memberId, "MemberHistoryDate", h == null ? NO_DATE : h.date,
				"MemberHistoryStatus", h == null ? "" : h.status, "MemberHistoryText", h == null ? "" : h.text);
	}

	private JsonObject wire(Member m) {
		JsonObject o = GSON.toJsonTree(m).getAsJsonObject();
		o.remove("Histories");
		JsonObject h = latestWire(m);
		for (String key : new String[] {"MemberHistoryDate", "MemberHistoryStatus", "MemberHistoryText"}) {
			o.add(key, h.get(key));
		}
		return o;
	}

	private JsonObject customTags() {
		JsonArray list = new JsonArray();
		for (Tag t : tags) {
			JsonObject o = GSON.toJsonTree(t).getAsJsonObject();
			o.addProperty("ProspectCount", members.stream().filter(m -> m.customTags.contains(t.tagId)).count());
			list.add(o);
		}
		return obj("Tags", list, "Colors", colors.deepCopy());
	}

	/** Orders both lists by Sequence (unnumbered rows last), numbers them 1..n, gives new rows an id and mirrors the first values. */
	private void normalizeEntries(Member m, List<Entry> mails, List<Entry> phones) {
		for (List<Entry> list : List.of(mails, phones)) {
			list.removeIf(e -> e.value == null || e.value.trim().isEmpty());
			// Rows added in the app come without a Sequence (0): they go after the numbered ones.
			list.sort(Comparator.comparingInt(e -> e.sequence <= 0 ? Integer.MAX_VALUE : e.sequence));
			for (int i = 0; i < list.size(); i++) {
				Entry e = list.get(i);
				e.sequence = i + 1;
				e.value = e.value.trim();
				e.name = e.name == null ? "" : e.name;
				if (e.id == null) {
					e.id = nextEntryId++;
				}
				nextEntryId = Math.max(nextEntryId, e.id + 1);
			}
		}
		m.emails = mails;
		m.telephones = phones;
		m.email = mails.isEmpty() ? "" : mails.get(0).value;
		m.telephone = phones.isEmpty() ? "" : phones.get(0).value;
	}

	/** Reads a list of {Id?,Sequence?,Name,Value}; an Id is kept only when it names a row of previous. */
	private List<Entry> entries(JsonObject o, String key, List<Entry> previous) {
		List<Entry> list = new ArrayList<>();
		JsonArray a = array(o, key);
		if (a == null) {
			if (previous != null) {
				previous.forEach(p -> list.add(GSON.fromJson(GSON.toJsonTree(p), Entry.class)));
			}
			return list;
		}
		for (JsonElement el : a) {
			JsonObject r = el.getAsJsonObject();
			Entry e = new Entry();
			int id = num(r, "Id", 0);
			e.id = previous != null && previous.stream().anyMatch(p -> p.id == id) ? id : null;
			e.sequence = num(r, "Sequence", list.size() + 1);
			e.name = str(r, "Name", "");
			e.value = str(r, "Value", "");
			list.add(e);
		}
		return list;
	}

	/** A list whose first row holds value (kept, replaced, added or removed as needed). */
	private static List<Entry> single(List<Entry> list, String value, String name) {
		value = value == null ? "" : value.trim();
		if (value.isEmpty()) {
			if (!list.isEmpty()) {
				list.remove(0);
			}
		} else if (list.isEmpty()) {
			Entry e = new Entry();
			e.name = name;
			e.value = value;
			list.add(e);
		} else {
			list.get(0).value = value;
		}
		return list;
	}

	private static String entryValue(List<Entry> list, int id, String what) {
		return list.stream().filter(e -> e.id == id).map(e -> e.value).findFirst()
				.orElseThrow(() -> new Refusal("Unknown " + what + " " + id + "."));
	}

	private void setLanguageAndCountry(Member m, JsonObject user) {
		String language = user == null ? "" : str(user, "Language", "");
		String country = user == null ? "" : str(user, "Country", "");
		m.language = known(languages, language) ? language : languages.get(0).getAsJsonObject().get("Abbr").getAsString();
		m.country = known(countries, country) ? country : countries.get(0).getAsJsonObject().get("Abbr").getAsString();
	}

	private static boolean known(JsonArray list, String abbr) {
		return first(list, e -> e.get("Abbr").getAsString().equals(abbr)) != null;
	}

	private static void checkAbbr(JsonArray list, String abbr, String what) {
		require(abbr.isEmpty() || known(list, abbr), "Unknown " + what + " \"" + abbr + "\".");
	}

	private int stateValue(int value) {
		require(first(prospectStates, s -> s.get("Value").getAsInt() == value) != null, "Unknown prospect state " + value + ".");
		return value;
	}

	private JsonObject contentItem(String id) {
		JsonObject item = first(items, i -> i.get("Id").getAsString().equals(id));
		require(item != null, "Unknown content item " + id + ".");
		return item;
	}

	/** The first object of list that matches, or null. */
	private static JsonObject first(JsonArray list, Predicate<JsonObject> match) {
		for (JsonElement e : list) {
			if (match.test(e.getAsJsonObject())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private Member find(int id) {
		return members.stream().filter(m -> m.memberId == id).findFirst().orElse(null);
	}

	private Member member(int id) {
		Member m = find(id);
		require(m != null, "Unknown prospect " + id + ".");
		return m;
	}

	private Tag tag(int id) {
		return tags.stream().filter(t -> t.tagId == id).findFirst().orElse(null);
	}

	private static String fullName(Member m) {
		return (m.firstName + " " + m.lastName).trim();
	}

	// ------------------------------------------------------------------ JSON and date helpers

	/** {k1: v1, k2: v2, ...}; values that are not JsonElements go through Gson. */
	private static JsonObject obj(Object... kv) {
		JsonObject o = new JsonObject();
		for (int i = 0; i < kv.length; i += 2) {
			o.add((String) kv[i], kv[i + 1] instanceof JsonElement e ? e : GSON.toJsonTree(kv[i + 1]));
		}
		return o;
	}

	/** Refuses the request with message unless ok. */
	private static void require(boolean ok, String message) {
		if (!ok) {
			throw new Refusal(message);
		}
	}

	private static JsonObject object(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
	}

	private static JsonArray array(JsonObject o, String key) {
		JsonElement e = o.get(key);
		return e != null && e.isJsonArray() ? e.getAsJsonArray() : null;
	}

	private static String str(JsonObject o, String key, String def) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? def : e.getAsString();
	}

	/** A number, or text holding a number; absent or null gives def. */
	private static int num(JsonObject o, String key, int def) {
		JsonElement e = o.get(key);
		return e == null || e.isJsonNull() ? def : parseInt(e.getAsString().trim(), key);
	}

	private static int parseInt(String s, String key) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException ex) {
			throw new Refusal(key + " must be a number.");
		}
	}

	private static Set<Integer> ints(JsonObject o, String key) {
		Set<Integer> set = new LinkedHashSet<>();
		JsonArray a = array(o, key);
		if (a != null) {
			for (JsonElement e : a) {
				set.add(parseInt(e.getAsString().trim(), key));
			}
		}
		return set;
	}

	private static SimpleDateFormat utc() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		f.setLenient(false);
		return f;
	}

	/** "2024-03-04 18:30" -> "Mar 4, 2024 18:30 UTC" for the history text. */
	private static String printable(String date) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("MMM d, yyyy HH:mm 'UTC'", Locale.US);
			f.setTimeZone(TimeZone.getTimeZone("UTC"));
			return f.format(utc().parse(date));
		} catch (ParseException e) {
			return date;
		}
	}

	private static String now() {
		return utc().format(new Date());
	}

	private static String checkDate(String s, String key) {
		try {
			SimpleDateFormat f = utc();
			return f.format(f.parse(s));
		} catch (ParseException e) {
			throw new Refusal(key + " must be a date like 2024-05-31 14:30.");
		}
	}
}
