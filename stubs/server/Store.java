// Stand-in for the app's web server: the state kept in memory (seeded from seed.json) and the logic of every *.action endpoint.
package server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Store {
	public static final int NURSE = 999, UNSENT = 0, SENT = 1, READ = 2;
	private static final int PAGE = 10;
	public final List<JSONObject> users, hospitals, departments, titles, duties, diseases, medicines, communities, dialogues,
			robotNurses, messages, boxes, painRecords, medicalProcessRecords, healthKnowledge;
	/** versionCode, versionName, apkName of the latest app version. */
	public final JSONObject version;
	/** Uploaded pictures by file name (the path under leyi.android.picFile.url). */
	public final Map<String, byte[]> pictures = Collections.synchronizedMap(new LinkedHashMap<>());
	/** Home items a user deleted, as "userId/belong/itemId"; a new message in the conversation shows them again. */
	public final Set<String> hiddenHomeItems = new HashSet<>();
	private final Map<String, Integer> lastIds = new HashMap<>();

	public Store(String seedPath) throws IOException {
		JSONObject s = JSON.parseObject(new String(Files.readAllBytes(Paths.get(seedPath)), StandardCharsets.UTF_8));
		users = list(s, "users");
		hospitals = list(s, "hospitals");
		departments = list(s, "departments");
		titles = list(s, "titles");
		duties = list(s, "duties");
		diseases = list(s, "diseases");
		medicines = list(s, "medicines");
		communities = list(s, "communities");
		dialogues = list(s, "dialogues");
		robotNurses = list(s, "robotNurses");
		messages = list(s, "messages");
		boxes = list(s, "boxes");
		painRecords = list(s, "painRecords");
		medicalProcessRecords = list(s, "medicalProcessRecords");
		healthKnowledge = list(s, "healthKnowledge");
		version = s.getJSONObject("version");
	}

	private static List<JSONObject> list(JSONObject s, String key) {
		return s.getJSONArray(key).toJavaList(JSONObject.class);
	}

	// ---- finders ----

	static JSONObject find(List<JSONObject> list, String key, Object id) {
		if (id == null) return null;
		for (JSONObject o : list) if (String.valueOf(id).equals(o.getString(key))) return o;
		return null;
	}

	public synchronized JSONObject user(Object userId) {
		return find(users, "userId", userId);
	}

	public synchronized JSONObject userByLoginCode(String loginCode) {
		return find(users, "loginCode", loginCode);
	}

	public synchronized JSONObject community(Object communityId) {
		return find(communities, "communityId", communityId);
	}

	public synchronized List<Integer> membersOf(Object communityId) {
		return community(communityId).getJSONArray("members").toJavaList(Integer.class);
	}

	public synchronized JSONObject robotNurseOf(int userId) {
		return find(robotNurses, "userId", userId);
	}

	/** Messages of a conversation (belong 1 community, 2 dialogue, 5 robot nurse), oldest first. */
	public synchronized List<JSONObject> messagesOf(int belong, int itemId) {
		return messages.stream().filter(m -> m.getIntValue("belong") == belong && m.getIntValue("itemId") == itemId).collect(Collectors.toList());
	}

	/** UNSENT, SENT, READ, or null for the sender and non-recipients. */
	public synchronized Integer progress(JSONObject message, int userId) {
		return message.getJSONObject("progress").getInteger(String.valueOf(userId));
	}

	public synchronized List<JSONObject> boxesOf(int userId) {
		return boxes.stream().filter(b -> b.getIntValue("userId") == userId).collect(Collectors.toList());
	}

	public synchronized List<JSONObject> painRecordsOf(int userId) {
		return painRecords.stream().filter(p -> p.getIntValue("userId") == userId).collect(Collectors.toList());
	}

	/** The home list of a user as ajaxFindHomeList sends it. */
	public synchronized JSONArray homeItems(int userId) {
		List<JSONObject> items = new ArrayList<>();
		for (JSONObject c : communities) {
			if (c.getJSONArray("members").contains(userId)) items.add(homeItem(userId, 1, c.getIntValue("communityId"), c.getString("name"), c.getString("description"), user(c.get("creatorId")), c.getString("createDate")));
		}
		for (JSONObject d : dialogues) {
			boolean founder = d.getIntValue("founderId") == userId;
			if (!founder && d.getIntValue("recipientId") != userId) continue;
			JSONObject other = user(d.get(founder ? "recipientId" : "founderId"));
			JSONObject item = homeItem(userId, 2, d.getIntValue("dialogueId"), other.getString("nickname"), "暂无消息", other, d.getString("createDate"));
			if (item != null) item.put("listItemContentType", other.getIntValue("type") == 1 ? 21 : 22);
			items.add(item);
		}
		for (JSONObject n : robotNurses) {
			if (n.getIntValue("userId") == userId) items.add(homeItem(userId, 5, n.getIntValue("robotNurseId"), "虚拟护士", "您的私人虚拟护士", user(NURSE), n.getString("createDate")));
		}
		JSONArray a = new JSONArray();
		items.stream().filter(Objects::nonNull).sorted(Comparator.comparing((JSONObject i) -> i.getString("date")).reversed()).forEach(a::add);
		return a;
	}

	private JSONObject homeItem(int userId, int belong, int itemId, String name, String description, JSONObject interlocutor, String created) {
		if (hiddenHomeItems.contains(userId + "/" + belong + "/" + itemId)) return null;
		List<JSONObject> ms = messagesOf(belong, itemId);
		JSONObject last = ms.isEmpty() ? null : ms.get(ms.size() - 1);
		JSONObject item = new JSONObject(true);
		item.put("homeListItemId", itemId);
		item.put("listItemType", belong == 5 ? 60 : belong * 10);
		item.put("name", name);
		item.put("description", description);
		item.put("interlocutor", pick(interlocutor, "userId", "nickname", "type"));
		item.put("date", last == null ? created : last.getString("createDate"));
		item.put("newMsgCount", ms.stream().filter(m -> progress(m, userId) != null && progress(m, userId) != READ).count());
		item.put("lastMessage", last == null ? null : messageView(last));
		return item;
	}

	// ---- views ----

	static JSONObject pick(JSONObject o, String... keys) {
		JSONObject v = new JSONObject(true);
		for (String k : keys) v.put(k, o.get(k));
		return v;
	}

	private static void ref(JSONObject v, String name, List<JSONObject> list, String key, Object id) {
		JSONObject o = find(list, key, id);
		if (o != null) v.put(name, o);
	}

	private JSONObject diseaseView(Object diseaseId) {
		JSONObject d = find(diseases, "diseaseId", diseaseId);
		if (d == null) return null;
		d = d.clone();
		ref(d, "department", departments, "departmentId", d.get("departmentId"));
		return d;
	}

	/** A user without password, with hospital, department, title, duty, seeHospital, seeDoctor, disease and medicines resolved. */
	public synchronized JSONObject userView(JSONObject u) {
		JSONObject v = u.clone();
		v.remove("pwd");
		ref(v, "hospital", hospitals, "hospitalId", u.get("hospitalId"));
		ref(v, "department", departments, "departmentId", u.get("departmentId"));
		ref(v, "title", titles, "titleId", u.get("titleId"));
		ref(v, "duty", duties, "dutyId", u.get("dutyId"));
		ref(v, "seeHospital", hospitals, "hospitalId", u.get("seeHospitalId"));
		JSONObject doctor = user(u.get("seeDoctorId"));
		if (doctor != null) v.put("seeDoctor", pick(doctor, "userId", "name", "nickname", "type"));
		JSONObject disease = diseaseView(u.get("diseaseId"));
		if (disease != null) v.put("disease", disease);
		v.put("medicines", array(boxesOf(u.getIntValue("userId")).stream().map(b -> pick(b, "medicineId", "medicineName"))));
		return v;
	}

	private JSONObject messageView(JSONObject m) {
		JSONObject v = pick(m, "messageId", "belong", "itemId", "messageType", "messageContent", "detailId", "createDate");
		v.put("fromUser", userView(user(m.get("fromUserId"))));
		return v;
	}

	private JSONArray memberViews(JSONObject community, Predicate<JSONObject> filter) {
		return array(membersOf(community.get("communityId")).stream().map(id -> userView(user(id))).filter(filter).map(u -> new JSONObject().fluentPut("user", u)));
	}

	private static JSONArray array(Stream<?> s) {
		JSONArray a = new JSONArray();
		s.forEach(a::add);
		return a;
	}

	// ---- state changes shared by the endpoints ----

	/** A new id above every id the list ever held, so deleted ids are not reused. */
	private int nextId(List<JSONObject> list, String key) {
		int id = lastIds.getOrDefault(key, list.stream().mapToInt(o -> o.getIntValue(key)).max().orElse(0)) + 1;
		lastIds.put(key, id);
		return id;
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date());
	}

	/** Request dates ("yyyy-MM-dd HH:mm:ss", unpadded or with T, or "yyyy-MM-dd") as yyyy-MM-dd'T'HH:mm:ss. */
	static String iso(String s) {
		if (s == null || s.isEmpty()) return null;
		for (String p : new String[] {"yyyy-MM-dd H:m:s", "yyyy-MM-dd H:m", "yyyy-MM-dd"}) {
			try {
				return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new SimpleDateFormat(p).parse(s.replace('T', ' ')));
			} catch (ParseException e) {
				// next pattern
			}
		}
		return null;
	}

	/** A time of day like "8:5:00" as "1970-01-01T08:05:00". */
	static String time(String s) {
		return s == null || s.isEmpty() ? null : iso("1970-01-01 " + s);
	}

	private JSONObject newPatient() {
		JSONObject u = new JSONObject(true);
		u.put("userId", nextId(users, "userId"));
		u.put("type", 1);
		u.put("state", 0);
		u.put("createDate", now());
		users.add(u);
		JSONObject n = new JSONObject(true);
		n.put("robotNurseId", nextId(robotNurses, "robotNurseId"));
		n.put("userId", u.get("userId"));
		n.put("createDate", now());
		robotNurses.add(n);
		return u;
	}

	private List<Integer> participants(int belong, int itemId) {
		if (belong == 1) {
			List<Integer> l = new ArrayList<>(membersOf(itemId));
			l.add(community(itemId).getInteger("creatorId"));
			return l;
		}
		if (belong == 2) {
			JSONObject d = find(dialogues, "dialogueId", itemId);
			return List.of(d.getInteger("founderId"), d.getInteger("recipientId"));
		}
		return List.of(find(robotNurses, "robotNurseId", itemId).getInteger("userId"));
	}

	/** Stores a message in a conversation: unsent for every participant but the sender (the nurse is none), shown again on their home lists. */
	public synchronized JSONObject addMessage(int fromUserId, int belong, int itemId, int messageType, String content, Long detailId) {
		JSONObject m = new JSONObject(true);
		m.put("messageId", nextId(messages, "messageId"));
		m.put("belong", belong);
		m.put("itemId", itemId);
		m.put("fromUserId", fromUserId);
		m.put("messageType", messageType);
		m.put("messageContent", content);
		m.put("detailId", detailId);
		m.put("createDate", now());
		JSONObject progress = new JSONObject();
		for (Integer u : participants(belong, itemId)) {
			if (u != fromUserId) progress.put(String.valueOf(u), UNSENT);
			hiddenHomeItems.remove(u + "/" + belong + "/" + itemId);
		}
		m.put("progress", progress);
		messages.add(m);
		return m;
	}

	/** Raises the user's progress to {@code to} for the conversation's messages up to {@code upTo}. */
	private void mark(int userId, int belong, int itemId, long upTo, int to) {
		for (JSONObject m : messagesOf(belong, itemId)) {
			Integer p = progress(m, userId);
			if (p != null && p < to && m.getLongValue("messageId") <= upTo) m.getJSONObject("progress").put(String.valueOf(userId), to);
		}
	}

	private JSONObject dialogueBetween(int userId, int other) {
		for (JSONObject d : dialogues) {
			int f = d.getIntValue("founderId"), r = d.getIntValue("recipientId");
			if ((f == userId && r == other) || (f == other && r == userId)) return d;
		}
		JSONObject d = new JSONObject(true);
		d.put("dialogueId", nextId(dialogues, "dialogueId"));
		d.put("founderId", userId);
		d.put("recipientId", other);
		d.put("createDate", now());
		dialogues.add(d);
		return d;
	}

	/** The conversation a request names: {belong, itemId}; otherParty finds or creates the dialogue. */
	private int[] conversation(Request r, Integer me) {
		if (r.i("communityId") != null) return new int[] {1, r.i("communityId")};
		if (r.i("dialogueId") != null) return new int[] {2, r.i("dialogueId")};
		if (r.i("robotNurseId") != null) return new int[] {5, r.i("robotNurseId")};
		if (r.i("otherParty") != null) return new int[] {2, dialogueBetween(me, r.i("otherParty")).getIntValue("dialogueId")};
		return null;
	}

	private void fillBox(JSONObject b, Request r) {
		b.put("medicineId", r.i("umb.medicineId"));
		b.put("medicineName", r.s("umb.medicineName"));
		b.put("flag", r.i("umb.flag"));
		b.put("takeMedicineCycle", r.i("umb.takeMedicineCycle"));
		b.put("unit", r.s("umb.unit"));
		b.put("remind", r.i("umb.remind"));
		b.put("state", r.i("umb.state"));
		b.put("everytimeMedicationDosage", r.f("umb.everytimeMedicationDosage"));
		b.put("intervalTime", r.f("umb.intervalTime"));
		b.put("firstTime", iso(r.s("umb.firstTimeStr")));
		b.put("repeatCycle", r.i("umb.repeatCycle"));
		b.put("dailyMedicationTimes", r.i("umb.dailyMedicationTimes"));
		for (int i = 1; i <= 3; i++) b.put("dailyMedicationTime" + i, time(r.s("umb.dailyMedicationTimeStr" + i)));
	}

	private boolean nameTaken(int userId, JSONObject except, String medicineName) {
		return boxesOf(userId).stream().anyMatch(b -> b != except && b.getString("medicineName").equals(medicineName));
	}

	/** Shares of mild (0-3), middle (4-6) and serious (7-10) latest pain degrees among the patients with the user's disease. */
	private void painRates(JSONObject o, Integer userId) {
		Object disease = user(userId).get("diseaseId");
		int[] n = new int[3];
		for (JSONObject u : users) {
			List<JSONObject> records = painRecordsOf(u.getIntValue("userId"));
			if (disease == null || !disease.equals(u.get("diseaseId")) || records.isEmpty()) continue;
			int degree = records.get(records.size() - 1).getIntValue("painDegree");
			n[degree <= 3 ? 0 : degree <= 6 ? 1 : 2]++;
		}
		int total = n[0] + n[1] + n[2];
		float t = Math.max(total, 1);
		o.put("total", total);
		o.put("mildRate", n[0] / t);
		o.put("middleRate", n[1] / t);
		o.put("seriousRate", n[2] / t);
	}

	/** A small zip standing for the apk of the version record. */
	public synchronized byte[] apk() throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			zip.putNextEntry(new ZipEntry("version.json"));
			zip.write(version.toJSONString().getBytes(StandardCharsets.UTF_8));
		}
		return bytes.toByteArray();
	}

	// ---- endpoints ----

	/** Request parameters (repeated names kept), uploaded picFiles parts by file name, and the session's user. */
	static class Request {
		final Map<String, List<String>> params;
		final Map<String, byte[]> files;
		final Integer session;

		Request(Map<String, List<String>> params, Map<String, byte[]> files, Integer session) {
			this.params = params;
			this.files = files;
			this.session = session;
		}

		String s(String k) {
			List<String> v = params.get(k);
			return v == null ? null : v.get(0);
		}

		List<String> all(String k) {
			return params.getOrDefault(k, List.of());
		}

		Integer i(String k) {
			String v = s(k);
			return v == null || v.trim().isEmpty() ? null : Integer.valueOf(v.trim());
		}

		Long l(String k) {
			String v = s(k);
			return v == null || v.trim().isEmpty() ? null : Long.valueOf(v.trim());
		}

		Float f(String k) {
			String v = s(k);
			return v == null || v.trim().isEmpty() ? null : Float.valueOf(v.trim());
		}
	}

	/** Runs the endpoint named by action (without ".action"); the user is userId when sent, else the session's. */
	synchronized JSONObject call(String action, Request r) {
		JSONObject o = new JSONObject(true);
		Integer me = r.i("userId") != null ? r.i("userId") : r.session;
		String result = switch (action) {
			case "ajaxUserLogin" -> {
				boolean qq = "2".equals(r.s("loginType"));
				JSONObject u = qq ? find(users, "openid", r.s("loginCode")) : userByLoginCode(r.s("loginCode"));
				if (qq && u == null) {
					u = newPatient();
					u.put("openid", r.s("loginCode"));
				} else if (!qq && (u == null || !u.getString("pwd").equals(r.s("pwd")))) yield "fail";
				if ("1".equals(r.s("type")) && u.getIntValue("type") != 1) yield "typeErr";
				o.put("loginUser", userView(u));
				yield "ok";
			}
			case "ajaxPatientRegister" -> {
				if (userByLoginCode(r.s("loginCode")) != null) yield "exist";
				JSONObject u = newPatient();
				u.put("loginCode", r.s("loginCode"));
				u.put("pwd", r.s("pwd"));
				u.put("mobile", r.s("loginCode"));
				o.put("loginUser", userView(u));
				yield "ok";
			}
			case "ajaxSaveUserInfo" -> {
				JSONObject u = user(me);
				if (u == null) yield "fail";
				for (String k : new String[] {"name", "nickname", "mobile", "sex"}) u.put(k, r.s(k));
				u.put("birthdate", iso(r.s("birthdate")));
				u.put("illDate", iso(r.s("illDate")));
				u.put("diseaseId", r.i("diseaseId"));
				u.put("seeHospitalId", r.i("hospitalId"));
				u.put("seeDoctorId", r.i("doctorId"));
				u.put("state", 1);
				o.put("loginUser", userView(u));
				yield "ok";
			}
			case "ajaxSearchHospital" -> {
				String name = Objects.toString(r.s("name"), "");
				o.put("hospitalList", array(hospitals.stream().filter(h -> h.getString("name").contains(name))));
				yield "ok";
			}
			case "ajaxChooseDoctor" -> {
				o.put("doctorList", array(users.stream().filter(u -> u.getIntValue("type") == 2 && Objects.equals(u.getString("hospitalId"), r.s("hospitalId"))).map(this::userView)));
				yield "ok";
			}
			case "ajaxChooseDisease" -> {
				o.put("diseaseList", array(diseases.stream().map(d -> diseaseView(d.get("diseaseId")))));
				yield "ok";
			}
			case "ajaxFindHomeList" -> {
				o.put("homeListItemList", homeItems(me));
				yield "ok";
			}
			case "ajaxDeleteHomeListItem" -> {
				int type = r.i("listItemType"), id = r.i("homeListItemId");
				if (homeItems(me).stream().noneMatch(i -> ((JSONObject) i).getIntValue("listItemType") == type && ((JSONObject) i).getIntValue("homeListItemId") == id)) yield "fail";
				hiddenHomeItems.add(me + "/" + (type == 60 ? 5 : type / 10) + "/" + id);
				yield "ok";
			}
			case "ajaxFindAllCommunity", "ajaxSearchCommunity" -> {
				String key = Objects.toString(r.s("keyWords"), "");
				o.put("communityList", array(communities.stream().filter(c -> c.getString("name").contains(key) || c.getString("description").contains(key))
						.map(c -> pick(c, "communityId", "name", "description"))));
				yield "ok";
			}
			case "ajaxFindCommunityInfo" -> {
				JSONObject c = community(r.s("communityId"));
				if (c == null) yield "fail";
				JSONObject community = pick(c, "communityId", "name", "description", "createDate");
				community.put("creator", userView(user(c.get("creatorId"))));
				o.put("community", community);
				o.put("wasAdded", membersOf(c.get("communityId")).contains(me));
				o.put("members", memberViews(c, u -> true));
				yield "ok";
			}
			case "ajaxFindAppointedChart" -> {
				JSONObject c = community(r.s("communityId"));
				if (c == null) yield "fail";
				String disease = r.s("diseaseName"), medicine = r.s("medicineName");
				o.put("members", memberViews(c, u -> disease != null
						? u.getJSONObject("disease") != null && disease.equals(u.getJSONObject("disease").getString("name"))
						: u.getJSONArray("medicines").stream().anyMatch(m -> ((JSONObject) m).getString("medicineName").equals(medicine))));
				yield "ok";
			}
			case "ajaxAddCommunity" -> {
				JSONObject c = community(r.s("communityId"));
				if (c == null || user(me) == null) yield "fail";
				if (!c.getJSONArray("members").contains(me)) c.getJSONArray("members").add(me);
				hiddenHomeItems.remove(me + "/1/" + c.get("communityId"));
				yield "ok";
			}
			case "ajaxFindMemberInfo" -> {
				JSONObject u = user(r.s("memberId"));
				if (u == null) yield "fail";
				o.put("member", userView(u));
				yield "ok";
			}
			case "ajaxRecommendCommunity" -> {
				Object disease = user(me).get("diseaseId");
				JSONObject c = communities.stream().filter(x -> !x.getJSONArray("members").contains(me))
						.min(Comparator.comparing(x -> !Objects.equals(x.get("diseaseId"), disease))).orElse(null);
				if (c == null) yield "fail";
				o.put("name", c.getString("name"));
				o.put("description", c.getString("description"));
				o.put("detailId", c.get("communityId"));
				yield "ok";
			}
			case "ajaxFindMessage", "ajaxFindMessageForRobotNurse" -> {
				int[] c = conversation(r, me);
				if (c == null) yield "fail";
				if (c[0] == 1) o.put("community", pick(community(c[1]), "communityId", "name", "description"));
				if (c[0] == 2) {
					JSONObject d = find(dialogues, "dialogueId", c[1]);
					JSONObject dialogue = pick(d, "dialogueId", "createDate");
					dialogue.put("founder", userView(user(d.get("founderId"))));
					dialogue.put("recipient", userView(user(d.get("recipientId"))));
					o.put("dialogue", dialogue);
				}
				long start = r.l("startMsgId") == null ? Long.MAX_VALUE : r.l("startMsgId");
				if (start == Long.MAX_VALUE) mark(me, c[0], c[1], start, READ);
				List<JSONObject> older = messagesOf(c[0], c[1]).stream().filter(m -> m.getLongValue("messageId") < start).collect(Collectors.toList());
				o.put("messageList", array(older.subList(Math.max(0, older.size() - PAGE), older.size()).stream()
						.sorted(Comparator.comparing((JSONObject m) -> m.getLongValue("messageId")).reversed()).map(this::messageView)));
				yield "ok";
			}
			case "ajaxFindNewMessage", "ajaxFindNewMessageForRobotNurse" -> {
				int[] c = conversation(r, me);
				if (c == null) yield "fail";
				long last = r.l("lastMessageId") == null ? 0 : r.l("lastMessageId");
				JSONArray list = array(messagesOf(c[0], c[1]).stream().filter(m -> m.getLongValue("messageId") > last
						&& m.getIntValue("fromUserId") != me && !Objects.equals(progress(m, me), READ)).map(this::messageView));
				o.put("messageList", list);
				yield list.isEmpty() ? "noMessage" : "haveMessage";
			}
			case "ajaxUpdateMessageProgressToRead" -> {
				int[] c = conversation(r, me);
				if (c == null) yield "fail";
				mark(me, c[0], c[1], r.l("lastMessageId") == null ? Long.MAX_VALUE : r.l("lastMessageId"), READ);
				yield "ok";
			}
			case "ajaxSendMessage" -> {
				int[] c = conversation(r, me);
				if (c == null) yield "fail";
				addMessage(me, c[0], c[1], r.i("messageType"), r.s("messageContent"), null);
				yield "ok";
			}
			case "ajaxSendPicture" -> {
				int[] c = conversation(r, me);
				if (c == null || r.files.isEmpty()) yield "fail";
				for (Map.Entry<String, byte[]> f : r.files.entrySet()) {
					String name = (pictures.size() + 1) + "_" + f.getKey();
					pictures.put(name, f.getValue());
					addMessage(me, c[0], c[1], r.i("messageType"), name, null);
				}
				yield "ok";
			}
			case "ajaxFindPushMessage" -> {
				JSONArray list = array(messages.stream().filter(m -> Objects.equals(progress(m, me), UNSENT)).map(this::messageView));
				o.put("messageList", list);
				yield list.isEmpty() ? "noMessage" : "haveMessage";
			}
			case "ajaxUpdateMessageProgressToSent" -> {
				List<String> items = r.all("itemIdList"), belongs = r.all("belongList");
				for (int i = 0; i < items.size(); i++) mark(me, Integer.parseInt(belongs.get(i)), Integer.parseInt(items.get(i)), Long.MAX_VALUE, SENT);
				yield "ok";
			}
			case "ajaxDeleteMessage" -> {
				int id = r.i("robotNurseId");
				yield messages.removeIf(m -> m.getIntValue("belong") == 5 && m.getIntValue("itemId") == id) ? "deletedMsg" : "ok";
			}
			case "ajaxSendMessageByRobotNurse" -> {
				JSONObject m = addMessage(NURSE, 5, r.i("robotNurseId"), r.i("messageType"), r.s("messageContent"), r.l("detailId"));
				JSONObject progress = m.getJSONObject("progress");
				progress.keySet().forEach(u -> progress.put(u, READ));
				yield "ok";
			}
			case "ajaxMedicineBox" -> {
				if (me == null) yield "fail";
				o.put("umbs", boxesOf(me));
				yield "ok";
			}
			case "ajaxAddMedicineBox" -> {
				if (me == null) yield "fail";
				if (nameTaken(me, null, r.s("umb.medicineName"))) yield "exist";
				JSONObject b = new JSONObject(true);
				b.put("medicineBoxId", nextId(boxes, "medicineBoxId"));
				b.put("userId", me);
				fillBox(b, r);
				boxes.add(b);
				o.put("umb", b);
				yield "ok";
			}
			case "ajaxModifyMedicine", "ajaxDeleteMedicine" -> {
				JSONObject b = find(boxes, "medicineBoxId", r.s("umb.medicineBoxId"));
				if (b == null) yield "fail";
				Integer owner = r.i("umb.userId");
				if (!b.getInteger("userId").equals(owner) || (r.session != null && !r.session.equals(owner))) yield "userError";
				if (action.equals("ajaxDeleteMedicine")) {
					boxes.remove(b);
					yield "ok";
				}
				if (nameTaken(owner, b, r.s("umb.medicineName"))) yield "exist";
				fillBox(b, r);
				o.put("umb", b);
				yield "ok";
			}
			case "ajaxMedicine", "ajaxSearchMedicine" -> {
				String name = Objects.toString(r.s("medicineName"), "");
				o.put("medicineList", array(medicines.stream().filter(m -> m.getString("medicineName").contains(name))));
				yield "ok";
			}
			case "ajaxMedicineRemind" -> {
				if (me == null) yield "fail";
				List<JSONObject> remind = boxesOf(me).stream().filter(b -> b.getIntValue("remind") == 1).collect(Collectors.toList());
				if (remind.isEmpty()) yield "noRecord";
				o.put("umbs", remind);
				painRates(o, me);
				yield "ok";
			}
			case "ajaxSavePainDegree" -> {
				if (me == null) yield "fail";
				JSONObject p = new JSONObject(true);
				p.put("painRecordId", nextId(painRecords, "painRecordId"));
				p.put("userId", me);
				p.put("painDegree", r.i("painDegree"));
				p.put("createDate", now());
				painRecords.add(p);
				yield r.i("painDegree") >= 4 && boxesOf(me).stream().anyMatch(b -> b.getIntValue("remind") == 1) ? "medicineRemind" : "ok";
			}
			case "ajaxEvaluateResult" -> {
				if (me == null) yield "fail";
				painRates(o, me);
				yield "ok";
			}
			case "ajaxFindMedicalProcessRecord" -> {
				long start = r.l("startMprId") == null ? Integer.MAX_VALUE : r.l("startMprId");
				o.put("medicalProcessRecordList", array(medicalProcessRecords.stream()
						.filter(m -> m.getIntValue("patientId") == me && m.getIntValue("medicalProcessRecordId") < start)
						.sorted(Comparator.comparing((JSONObject m) -> m.getIntValue("medicalProcessRecordId")).reversed()).limit(PAGE)));
				yield "ok";
			}
			case "ajaxFindMedicalProcessDetailInfo" -> {
				JSONObject m = find(medicalProcessRecords, "medicalProcessRecordId", r.s("medicalProcessRecordId"));
				if (m == null) yield "fail";
				JSONObject record = m.clone();
				record.put("patient", userView(user(m.get("patientId"))));
				record.put("creator", userView(user(m.get("creatorId"))));
				o.put("medicalProcessRecord", record);
				o.put("healthKnowledgeList", array(healthKnowledge.stream().filter(k -> k.getIntValue("medicalProcessRecordId") == m.getIntValue("medicalProcessRecordId"))));
				yield "ok";
			}
			case "ajaxFindLatestVersion" -> {
				o.putAll(version);
				yield "ok";
			}
			default -> "fail";
		};
		o.put("result", result);
		return o;
	}
}
