// Stand-in for the chat server, which can't be had here: every path ApiClient calls, the /media/
// files it uploads and the /ws socket, in memory. Accounts, passwords, tokens, sessions, friends,
// message relay and uploads do their real work; nothing is canned.
// Run: ChatServer PORT (listens on 127.0.0.1).
package chatstub;

import io.javalin.Javalin;
import io.javalin.http.Context;
import io.javalin.websocket.WsContext;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * Serves the app's HTTP routes and its /ws socket from one Javalin instance, keeping users,
 * sessions, messages, uploads, media and calls in maps and lists inside this object. Authenticated
 * routes find the session by its Bearer token and run their handler while holding this object's
 * monitor, and the socket handlers are synchronized methods, so all of this state is read and
 * changed under that one lock. An ApiError raised in a handler becomes a JSON error with its
 * status over HTTP, or an error frame over the socket. Messages sit in one shared list, and each
 * user's conversation is filtered from it by sender and recipient, the time that user cleared the
 * chat, and expiry.
 */
public final class ChatServer {
    /** Sessions one account may hold; a further login must name one to replace. */
    static final int MAX_SESSIONS = 3;

    static final class User {
        final String id = UUID.randomUUID().toString();
        String username;
        String displayName;
        String avatarUrl = "";
        byte[] salt;
        byte[] passwordHash;
        byte[] recoveryHash;
        String onlineVisibility = "friends";
        boolean readReceipts = true;
        final Map<String, JSONObject> devices = new LinkedHashMap<>();
        JSONObject history;
        final Map<String, Relation> friends = new LinkedHashMap<>();
        final Set<String> requestsFrom = new HashSet<>();
        final Set<String> blocked = new HashSet<>();
    }

    static final class Relation {
        String remark = "";
        boolean pinned;
        boolean muted;
        int disappearingSeconds;
        long clearedAt;
    }

    static final class Session {
        final String id = UUID.randomUUID().toString();
        final String token = randomToken();
        final User user;
        final String deviceName;
        final String createdAt = Instant.now().toString();
        final Set<String> pushTokens = new HashSet<>();

        Session(User user, String deviceName) {
            this.user = user;
            this.deviceName = deviceName;
        }
    }

    static final class Upload {
        final String owner;
        final String key;
        final long total;
        final JSONObject meta;
        final ByteArrayOutputStream data = new ByteArrayOutputStream();

        Upload(String owner, String key, long total, JSONObject meta) {
            this.owner = owner;
            this.key = key;
            this.total = total;
            this.meta = meta;
        }
    }

    static final class Media {
        final byte[] bytes;
        final String mimeType;

        Media(byte[] bytes, String mimeType) {
            this.bytes = bytes;
            this.mimeType = mimeType;
        }
    }

    static final class Call {
        final String id = UUID.randomUUID().toString();
        final String caller;
        final String callee;
        final boolean video;
        boolean connected;

        Call(String caller, String callee, boolean video) {
            this.caller = caller;
            this.callee = callee;
            this.video = video;
        }
    }

    static final class ApiError extends RuntimeException {
        final int status;
        final JSONObject body;

        ApiError(int status, String message) {
            this(status, errorBody(message));
        }

        ApiError(int status, JSONObject body) {
            super(body.optString("error"));
            this.status = status;
            this.body = body;
        }
    }

    static JSONObject errorBody(String message) {
        try {
            return new JSONObject().put("error", message);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final List<JSONObject> messages = new ArrayList<>();
    private final Map<String, Upload> uploads = new LinkedHashMap<>();
    private final Map<String, Media> media = new LinkedHashMap<>();
    private final Map<String, Call> calls = new LinkedHashMap<>();
    private final Map<WsContext, Session> sockets = new LinkedHashMap<>();
    private Javalin app;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        new ChatServer().start(port);
        System.out.println("chat server stand-in on http://127.0.0.1:" + port);
    }

    public ChatServer start(int port) {
        app = Javalin.create(config -> {
            config.showJavalinBanner = false;
            config.http.maxRequestSize = 256L * 1024 * 1024;
        });
        app.exception(ApiError.class, (error, ctx) -> ctx.status(error.status).result(error.body.toString())
                .contentType("application/json"));
        app.post("/api/register", ctx -> reply(ctx, register(body(ctx))));
        app.post("/api/login", ctx -> reply(ctx, login(body(ctx))));
        app.post("/api/account/reset-password", ctx -> reply(ctx, resetPassword(body(ctx))));
        app.get("/media/{id}", ctx -> {
            Media item;
            synchronized (this) { item = media.get(ctx.pathParam("id")); }
            if (item == null) throw new ApiError(404, "文件不存在");
            ctx.contentType(item.mimeType).result(item.bytes);
        });
        authed("get", "/api/friends", (s, ctx) -> friends(s.user));
        authed("get", "/api/call/ice", (s, ctx) -> new JSONObject().put("iceServers", new JSONArray()
                .put(new JSONObject().put("urls", new JSONArray().put("stun:127.0.0.1:3478")))));
        authed("post", "/api/e2ee/devices/register", (s, ctx) -> registerDevice(s.user, body(ctx)));
        authed("get", "/api/e2ee/devices", (s, ctx) -> devices(s.user, ctx.queryParam("with")));
        authed("get", "/api/e2ee/history", (s, ctx) -> s.user.history == null ? new JSONObject().put("ready", false)
                : new JSONObject(s.user.history.toString()).put("ready", true));
        authed("post", "/api/e2ee/history/register", (s, ctx) -> registerHistory(s.user, body(ctx)));
        authed("post", "/api/push/register", (s, ctx) -> {
            s.pushTokens.add(required(body(ctx), "token"));
            return ok();
        });
        authed("post", "/api/push/unregister", (s, ctx) -> {
            s.pushTokens.remove(body(ctx).optString("token"));
            return ok();
        });
        authed("post", "/api/account/change-password", (s, ctx) -> changePassword(s, body(ctx)));
        authed("post", "/api/account/verify-password", (s, ctx) -> {
            checkPassword(s.user, body(ctx).optString("password"));
            return ok();
        });
        authed("post", "/api/account/recovery-code", (s, ctx) -> {
            checkPassword(s.user, body(ctx).optString("password"));
            return new JSONObject().put("recoveryCode", newRecoveryCode(s.user));
        });
        authed("get", "/api/account/sessions", (s, ctx) -> new JSONObject().put("sessions", sessionList(s.user, s)));
        authed("post", "/api/account/sessions/revoke", (s, ctx) -> revoke(s.user, body(ctx).optString("sessionId")));
        authed("post", "/api/account/delete", (s, ctx) -> deleteAccount(s.user, body(ctx)));
        authed("post", "/api/privacy", (s, ctx) -> privacy(s.user, body(ctx)));
        authed("post", "/api/profile", (s, ctx) -> profile(s.user, body(ctx)));
        authed("post", "/api/chats/mute", (s, ctx) -> {
            relation(s.user, body(ctx)).muted = body(ctx).optBoolean("muted");
            return ok();
        });
        authed("post", "/api/chats/pin", (s, ctx) -> {
            relation(s.user, body(ctx)).pinned = body(ctx).optBoolean("pinned");
            return ok();
        });
        authed("post", "/api/chats/disappearing", (s, ctx) -> disappearing(s.user, body(ctx)));
        authed("get", "/api/blocked", (s, ctx) -> blockedList(s.user));
        authed("post", "/api/blocked/remove", (s, ctx) -> {
            s.user.blocked.remove(body(ctx).optString("userId"));
            return ok();
        });
        authed("post", "/api/friends/request", (s, ctx) -> requestFriend(s.user, body(ctx).optString("username").trim()));
        authed("post", "/api/friends/accept", (s, ctx) -> acceptFriend(s.user, body(ctx).optString("userId")));
        authed("post", "/api/friends/remark", (s, ctx) -> {
            relation(s.user, body(ctx)).remark = body(ctx).optString("remark").trim();
            return ok();
        });
        authed("post", "/api/friends/delete", (s, ctx) -> removeFriend(s.user, body(ctx).optString("userId"), false));
        authed("post", "/api/friends/block", (s, ctx) -> removeFriend(s.user, body(ctx).optString("userId"), true));
        authed("post", "/api/messages/clear", (s, ctx) -> {
            relation(s.user, body(ctx)).clearedAt = System.currentTimeMillis();
            return ok();
        });
        authed("post", "/api/messages/clear-everywhere", (s, ctx) -> clearEverywhere(s.user, body(ctx).optString("userId")));
        authed("get", "/api/messages/search", (s, ctx) -> search(s.user, ctx.queryParam("with"), ctx.queryParam("q")));
        authed("post", "/api/upload", (s, ctx) -> upload(s.user, ctx));
        authed("post", "/api/upload/resumable/init", (s, ctx) -> resumableInit(s.user, body(ctx)));
        authed("put", "/api/upload/resumable/{id}", (s, ctx) -> resumableChunk(s.user, ctx));
        authed("post", "/api/upload/resumable/{id}/complete", (s, ctx) -> resumableComplete(s.user, ctx.pathParam("id")));
        authed("delete", "/api/upload/resumable/{id}", (s, ctx) -> {
            upload(s.user, ctx.pathParam("id"));
            uploads.remove(ctx.pathParam("id"));
            return ok();
        });
        app.ws("/ws", ws -> {
            ws.onConnect(ctx -> connected(ctx));
            ws.onMessage(ctx -> {
                try {
                    frame(ctx, new JSONObject(ctx.message()));
                } catch (ApiError error) {
                    ctx.send(new JSONObject(error.body.toString()).put("type", "error").toString());
                }
            });
            ws.onClose(ctx -> closed(ctx));
            ws.onError(ctx -> closed(ctx));
        });
        app.start("127.0.0.1", port);
        return this;
    }

    public void stop() {
        app.stop();
    }

    // ---- HTTP plumbing ----

    interface Handler {
        JSONObject handle(Session session, Context ctx) throws Exception;
    }

    private void authed(String method, String path, Handler handler) {
        io.javalin.http.Handler route = ctx -> {
            String header = ctx.header("Authorization");
            String token = header != null && header.startsWith("Bearer ") ? header.substring(7) : "";
            JSONObject result;
            synchronized (this) {
                Session session = sessionFor(token);
                if (session == null) throw new ApiError(401, "登录已失效，请重新登录");
                result = handler.handle(session, ctx);
            }
            reply(ctx, result);
        };
        switch (method) {
            case "get": app.get(path, route); break;
            case "put": app.put(path, route); break;
            case "delete": app.delete(path, route); break;
            default: app.post(path, route);
        }
    }

    private static void reply(Context ctx, JSONObject result) throws Exception {
        ctx.contentType("application/json").result(result.toString());
    }

    private static JSONObject body(Context ctx) throws Exception {
        String text = ctx.body();
        try {
            return text.isEmpty() ? new JSONObject() : new JSONObject(text);
        } catch (Exception e) {
            throw new ApiError(400, "请求格式不正确");
        }
    }

    private static String required(JSONObject body, String field) throws Exception {
        String value = body.optString(field).trim();
        if (value.isEmpty()) throw new ApiError(400, "缺少 " + field);
        return value;
    }

    private static JSONObject ok() throws Exception {
        return new JSONObject().put("ok", true);
    }

    private Session sessionFor(String token) throws Exception {
        for (Session session : sessions.values()) if (session.token.equals(token)) return session;
        return null;
    }

    // ---- accounts ----

    private synchronized JSONObject register(JSONObject body) throws Exception {
        String username = required(body, "username");
        String password = body.optString("password");
        if (!username.matches("[A-Za-z0-9_.-]{3,32}")) throw new ApiError(400, "用户名需为 3-32 位字母、数字或 _.-");
        if (password.length() < 6) throw new ApiError(400, "密码至少 6 位");
        if (userByName(username) != null) throw new ApiError(409, "用户名已被注册");
        User user = new User();
        user.username = username;
        user.displayName = username;
        setPassword(user, password);
        users.put(user.id, user);
        String recovery = newRecoveryCode(user);
        return loggedIn(user, body.optString("deviceName")).put("recoveryCode", recovery);
    }

    private synchronized JSONObject login(JSONObject body) throws Exception {
        User user = userByName(body.optString("username").trim());
        if (user == null || !matches(user.passwordHash, user.salt, body.optString("password"))) {
            throw new ApiError(401, "用户名或密码错误");
        }
        List<Session> own = sessionsOf(user);
        String replace = body.optString("replaceSessionId");
        if (own.size() >= MAX_SESSIONS) {
            Session replaced = sessions.get(replace);
            if (replaced == null || replaced.user != user) {
                throw new ApiError(409, new JSONObject().put("error", "登录设备已达上限，请选择一个设备下线")
                        .put("code", "session_limit").put("sessions", sessionList(user, null)));
            }
            endSession(replaced);
        }
        return loggedIn(user, body.optString("deviceName"));
    }

    private JSONObject loggedIn(User user, String deviceName) throws Exception {
        Session session = new Session(user, deviceName.isEmpty() ? "Android" : deviceName);
        sessions.put(session.id, session);
        return new JSONObject().put("token", session.token).put("sessionId", session.id).put("self", self(user));
    }

    private synchronized JSONObject resetPassword(JSONObject body) throws Exception {
        User user = userByName(body.optString("username").trim());
        if (user == null || !matches(user.recoveryHash, user.salt,
                body.optString("recoveryCode").trim().toUpperCase())) {
            throw new ApiError(401, "用户名或恢复码不正确");
        }
        if (body.optString("newPassword").length() < 6) throw new ApiError(400, "密码至少 6 位");
        setPassword(user, body.optString("newPassword"));
        for (Session session : sessionsOf(user)) endSession(session);
        return new JSONObject().put("ok", true).put("recoveryCode", newRecoveryCode(user));
    }

    private JSONObject changePassword(Session session, JSONObject body) throws Exception {
        checkPassword(session.user, body.optString("oldPassword"));
        if (body.optString("newPassword").length() < 6) throw new ApiError(400, "密码至少 6 位");
        setPassword(session.user, body.optString("newPassword"));
        return ok();
    }

    private JSONObject revoke(User user, String sessionId) throws Exception {
        Session target = sessions.get(sessionId);
        if (target == null || target.user != user) throw new ApiError(404, "设备不存在");
        endSession(target);
        return ok();
    }

    private JSONObject deleteAccount(User user, JSONObject body) throws Exception {
        checkPassword(user, body.optString("password"));
        for (Session session : sessionsOf(user)) endSession(session);
        for (User other : users.values()) {
            other.friends.remove(user.id);
            other.requestsFrom.remove(user.id);
        }
        users.remove(user.id);
        return ok();
    }

    private JSONObject privacy(User user, JSONObject body) throws Exception {
        String visibility = body.optString("onlineVisibility");
        if (!visibility.isEmpty()) {
            if (!List.of("everyone", "friends", "nobody").contains(visibility)) throw new ApiError(400, "无效的在线状态设置");
            user.onlineVisibility = visibility;
        }
        if (body.has("readReceipts")) user.readReceipts = body.optBoolean("readReceipts");
        return new JSONObject().put("privacy", new JSONObject().put("onlineVisibility", user.onlineVisibility)
                .put("readReceipts", user.readReceipts));
    }

    private JSONObject profile(User user, JSONObject body) throws Exception {
        if (body.has("displayName")) {
            String name = body.optString("displayName").trim();
            if (name.isEmpty() || name.length() > 32) throw new ApiError(400, "名字需为 1-32 个字符");
            user.displayName = name;
        }
        if (body.has("avatarUrl")) user.avatarUrl = body.optString("avatarUrl");
        for (String friend : user.friends.keySet()) send(friend, new JSONObject().put("type", "profile_changed").put("user", self(user)));
        return new JSONObject().put("self", self(user));
    }

    private void checkPassword(User user, String password) throws Exception {
        if (!matches(user.passwordHash, user.salt, password)) throw new ApiError(403, "密码不正确");
    }

    private void setPassword(User user, String password) throws Exception {
        user.salt = new byte[16];
        RANDOM.nextBytes(user.salt);
        user.passwordHash = hash(password, user.salt);
        user.recoveryHash = null;
    }

    private String newRecoveryCode(User user) throws Exception {
        String alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            if (i > 0 && i % 4 == 0) code.append('-');
            code.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        }
        user.recoveryHash = hash(code.toString(), user.salt);
        return code.toString();
    }

    private static byte[] hash(String secret, byte[] salt) throws Exception {
        return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                .generateSecret(new PBEKeySpec(secret.toCharArray(), salt, 10000, 256)).getEncoded();
    }

    private static boolean matches(byte[] expected, byte[] salt, String secret) throws Exception {
        return expected != null && !secret.isEmpty() && MessageDigest.isEqual(expected, hash(secret, salt));
    }

    private User userByName(String username) throws Exception {
        for (User user : users.values()) if (user.username.equalsIgnoreCase(username)) return user;
        return null;
    }

    private List<Session> sessionsOf(User user) throws Exception {
        List<Session> own = new ArrayList<>();
        for (Session session : sessions.values()) if (session.user == user) own.add(session);
        return own;
    }

    private JSONArray sessionList(User user, Session current) throws Exception {
        JSONArray list = new JSONArray();
        for (Session session : sessionsOf(user)) {
            list.put(new JSONObject().put("id", session.id).put("deviceName", session.deviceName)
                    .put("createdAt", session.createdAt).put("current", session == current));
        }
        return list;
    }

    private void endSession(Session session) throws Exception {
        sessions.remove(session.id);
        for (Map.Entry<WsContext, Session> entry : new ArrayList<>(sockets.entrySet())) {
            if (entry.getValue() == session) {
                sockets.remove(entry.getKey());
                entry.getKey().closeSession(4001, "session ended");
            }
        }
    }

    private static JSONObject self(User user) throws Exception {
        return new JSONObject().put("id", user.id).put("username", user.username)
                .put("displayName", user.displayName).put("avatarUrl", user.avatarUrl)
                .put("onlineVisibility", user.onlineVisibility).put("readReceipts", user.readReceipts);
    }

    // ---- friends ----

    private User friendOf(User user, String friendId) throws Exception {
        User friend = users.get(friendId);
        if (friend == null || !user.friends.containsKey(friendId)) throw new ApiError(404, "不是好友");
        return friend;
    }

    private Relation relation(User user, JSONObject body) throws Exception {
        return user.friends.get(friendOf(user, body.optString("userId")).id);
    }

    private boolean online(User viewer, User user) throws Exception {
        if ("nobody".equals(user.onlineVisibility)) return false;
        if ("friends".equals(user.onlineVisibility) && !user.friends.containsKey(viewer.id)) return false;
        for (Session session : sockets.values()) if (session.user == user) return true;
        return false;
    }

    private JSONObject friends(User user) throws Exception {
        JSONArray list = new JSONArray();
        for (Map.Entry<String, Relation> entry : user.friends.entrySet()) {
            User friend = users.get(entry.getKey());
            Relation relation = entry.getValue();
            List<JSONObject> history = conversation(user, friend.id);
            int unread = 0;
            for (JSONObject message : history) {
                if (message.optString("from").equals(friend.id) && !message.optBoolean("read")) unread++;
            }
            JSONObject last = history.isEmpty() ? null : history.get(history.size() - 1);
            list.put(new JSONObject().put("id", friend.id).put("username", friend.username)
                    .put("displayName", friend.displayName).put("remark", relation.remark)
                    .put("avatarUrl", friend.avatarUrl).put("online", online(user, friend))
                    .put("unread", unread).put("pinned", relation.pinned).put("muted", relation.muted)
                    .put("disappearingSeconds", relation.disappearingSeconds)
                    .put("hasConversation", last != null)
                    .put("lastMessage", last == null ? "" : preview(last))
                    .put("lastTime", last == null ? "" : last.optString("time")));
        }
        JSONArray requests = new JSONArray();
        for (String from : user.requestsFrom) {
            User requester = users.get(from);
            if (requester != null) requests.put(self(requester));
        }
        return new JSONObject().put("friends", list).put("requests", requests).put("self", self(user));
    }

    private static String preview(JSONObject message) throws Exception {
        if (message.optBoolean("recalled")) return "[消息已撤回]";
        if (message.optBoolean("encrypted")) return "[端到端加密消息]";
        switch (message.optString("messageType")) {
            case "image": return "[图片]";
            case "video": return "[视频]";
            case "voice": return "[语音]";
            case "file": return "[文件]";
            default: return message.optString("text");
        }
    }

    private JSONObject requestFriend(User user, String username) throws Exception {
        if (username.isEmpty()) throw new ApiError(400, "请输入用户名");
        User target = userByName(username);
        if (target == null) throw new ApiError(404, "用户不存在");
        if (target == user) throw new ApiError(400, "不能添加自己");
        if (user.friends.containsKey(target.id)) throw new ApiError(409, "你们已经是好友");
        if (target.blocked.contains(user.id)) throw new ApiError(403, "对方拒绝了你的好友申请");
        if (user.requestsFrom.contains(target.id)) return acceptFriend(user, target.id);
        target.requestsFrom.add(user.id);
        send(target.id, new JSONObject().put("type", "friend_request").put("from", user.id)
                .put("sender", user.displayName));
        return new JSONObject().put("ok", true).put("status", "requested");
    }

    private JSONObject acceptFriend(User user, String requesterId) throws Exception {
        User requester = users.get(requesterId);
        if (requester == null || !user.requestsFrom.remove(requesterId)) throw new ApiError(404, "好友申请不存在");
        requester.requestsFrom.remove(user.id);
        user.friends.put(requester.id, new Relation());
        requester.friends.put(user.id, new Relation());
        user.blocked.remove(requester.id);
        send(requester.id, new JSONObject().put("type", "friend_accepted").put("userId", user.id));
        send(user.id, new JSONObject().put("type", "friend_accepted").put("userId", requester.id));
        return new JSONObject().put("ok", true).put("status", "friends");
    }

    private JSONObject removeFriend(User user, String friendId, boolean block) throws Exception {
        User friend = users.get(friendId);
        if (friend == null) throw new ApiError(404, "用户不存在");
        user.friends.remove(friendId);
        friend.friends.remove(user.id);
        user.requestsFrom.remove(friendId);
        if (block) user.blocked.add(friendId);
        send(friendId, new JSONObject().put("type", "friend_removed").put("userId", user.id));
        return ok();
    }

    private JSONObject blockedList(User user) throws Exception {
        JSONArray list = new JSONArray();
        for (String id : user.blocked) {
            User other = users.get(id);
            if (other != null) list.put(self(other));
        }
        return new JSONObject().put("blocked", list);
    }

    private JSONObject disappearing(User user, JSONObject body) throws Exception {
        User friend = friendOf(user, body.optString("userId"));
        int seconds = Math.max(0, body.optInt("seconds"));
        user.friends.get(friend.id).disappearingSeconds = seconds;
        friend.friends.get(user.id).disappearingSeconds = seconds;
        send(friend.id, new JSONObject().put("type", "disappearing_changed").put("userId", user.id).put("seconds", seconds));
        return ok();
    }

    // ---- messages ----

    /** The user's view of one conversation: not cleared by them, not expired, oldest first. */
    private List<JSONObject> conversation(User user, String friendId) throws Exception {
        Relation relation = user.friends.get(friendId);
        long clearedAt = relation == null ? 0 : relation.clearedAt;
        long now = System.currentTimeMillis();
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject message : messages) {
            String from = message.optString("from"), to = message.optString("to");
            boolean between = from.equals(user.id) && to.equals(friendId) || from.equals(friendId) && to.equals(user.id);
            long expires = message.optLong("expiresAt");
            if (between && message.optLong("sentAt") > clearedAt && (expires == 0 || expires > now)) result.add(message);
        }
        return result;
    }

    private JSONObject clearEverywhere(User user, String friendId) throws Exception {
        friendOf(user, friendId);
        messages.removeIf(message -> message.optString("from").equals(user.id) && message.optString("to").equals(friendId)
                || message.optString("from").equals(friendId) && message.optString("to").equals(user.id));
        send(friendId, new JSONObject().put("type", "messages_cleared").put("userId", user.id));
        return ok();
    }

    private JSONObject search(User user, String friendId, String query) throws Exception {
        JSONArray found = new JSONArray();
        String needle = query == null ? "" : query.trim().toLowerCase();
        if (!needle.isEmpty() && friendId != null && user.friends.containsKey(friendId)) {
            for (JSONObject message : conversation(user, friendId)) {
                if (!message.optBoolean("encrypted") && !message.optBoolean("recalled")
                        && message.optString("text").toLowerCase().contains(needle)) found.put(message);
            }
        }
        return new JSONObject().put("messages", found);
    }

    // ---- E2EE ----

    private JSONObject registerDevice(User user, JSONObject body) throws Exception {
        String deviceId = required(body, "deviceId");
        if (deviceId.length() < 16 || body.optString("encryptionKey").isEmpty()) throw new ApiError(400, "设备密钥无效");
        user.devices.put(deviceId, body);
        return ok();
    }

    private JSONObject registerHistory(User user, JSONObject body) throws Exception {
        if (body.optString("encryptionKey").isEmpty() || body.optString("vault").isEmpty()) {
            throw new ApiError(400, "历史密钥无效");
        }
        user.history = body;
        return ok();
    }

    private JSONArray deviceList(User user) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject device : user.devices.values()) list.put(device);
        if (user.history != null) {
            list.put(new JSONObject().put("deviceId", "history-" + user.id).put("history", true)
                    .put("encryptionKey", user.history.optString("encryptionKey"))
                    .put("fingerprint", user.history.optString("fingerprint")).put("deviceName", "history"));
        }
        return list;
    }

    private JSONObject devices(User user, String friendId) throws Exception {
        JSONArray peer = friendId == null || friendId.isEmpty() ? new JSONArray() : deviceList(friendOf(user, friendId));
        return new JSONObject().put("devices", peer).put("selfDevices", deviceList(user));
    }

    // ---- uploads ----

    private JSONObject stored(User user, byte[] bytes, JSONObject meta) throws Exception {
        String id = UUID.randomUUID().toString().replace("-", "");
        media.put(id, new Media(bytes, meta.optBoolean("encrypted") ? "application/octet-stream"
                : meta.optString("mimeType", "application/octet-stream")));
        return new JSONObject(meta.toString()).put("url", "/media/" + id).put("size", bytes.length);
    }

    private JSONObject upload(User user, Context ctx) throws Exception {
        byte[] bytes = ctx.bodyAsBytes();
        if (bytes.length == 0) throw new ApiError(400, "文件为空");
        boolean encrypted = "v1".equals(ctx.header("X-E2EE"));
        String name = ctx.header("X-File-Name");
        JSONObject meta = new JSONObject().put("kind", ctx.queryParam("kind")).put("encrypted", encrypted)
                .put("mimeType", encrypted ? ctx.header("X-Original-Mime") : ctx.header("Content-Type"))
                .put("fileName", name == null ? "" : URLDecoder.decode(name, StandardCharsets.UTF_8))
                .put("duration", parseInt(ctx.header("X-Duration")));
        return stored(user, bytes, meta);
    }

    private JSONObject resumableInit(User user, JSONObject body) throws Exception {
        String key = body.optString("uploadKey");
        long total = body.optLong("total");
        if (total <= 0) throw new ApiError(400, "文件为空");
        for (Map.Entry<String, Upload> entry : uploads.entrySet()) {
            Upload existing = entry.getValue();
            if (!key.isEmpty() && existing.owner.equals(user.id) && existing.key.equals(key) && existing.total == total) {
                return new JSONObject().put("uploadId", entry.getKey()).put("offset", existing.data.size());
            }
        }
        String id = UUID.randomUUID().toString();
        JSONObject meta = new JSONObject().put("kind", body.optString("kind")).put("encrypted", body.optBoolean("encrypted"))
                .put("mimeType", body.optString("originalMime", body.optString("mimeType")))
                .put("fileName", body.optString("fileName")).put("duration", body.optInt("duration"));
        uploads.put(id, new Upload(user.id, key, total, meta));
        return new JSONObject().put("uploadId", id).put("offset", 0);
    }

    private Upload upload(User user, String id) throws Exception {
        Upload upload = uploads.get(id);
        if (upload == null || !upload.owner.equals(user.id)) throw new ApiError(404, "上传任务不存在");
        return upload;
    }

    private JSONObject resumableChunk(User user, Context ctx) throws Exception {
        Upload upload = upload(user, ctx.pathParam("id"));
        long offset = parseInt(ctx.header("X-Upload-Offset"));
        if (offset != upload.data.size()) {
            throw new ApiError(409, new JSONObject().put("error", "偏移不一致").put("offset", upload.data.size()));
        }
        byte[] chunk = ctx.bodyAsBytes();
        if (offset + chunk.length > upload.total) throw new ApiError(400, "超出文件大小");
        upload.data.write(chunk, 0, chunk.length);
        return new JSONObject().put("offset", upload.data.size());
    }

    private JSONObject resumableComplete(User user, String id) throws Exception {
        Upload upload = upload(user, id);
        if (upload.data.size() != upload.total) {
            throw new ApiError(409, new JSONObject().put("error", "文件尚未传完").put("offset", upload.data.size()));
        }
        uploads.remove(id);
        return stored(user, upload.data.toByteArray(), upload.meta);
    }

    private static int parseInt(String value) throws Exception {
        try {
            return value == null ? 0 : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    // ---- socket ----

    private synchronized void connected(WsContext ctx) throws Exception {
        String header = ctx.header("Authorization");
        Session session = sessionFor(header != null && header.startsWith("Bearer ") ? header.substring(7) : "");
        if (session == null) {
            ctx.closeSession(4001, "unauthorized");
            return;
        }
        ctx.enableAutomaticPings();
        sockets.put(ctx, session);
        JSONObject pending = null;
        for (Call call : calls.values()) {
            if (call.callee.equals(session.user.id) && !call.connected) pending = callFrame("incoming_call", call);
        }
        ctx.send(new JSONObject().put("type", "ready").put("self", self(session.user))
                .put("pendingCall", pending == null ? JSONObject.NULL : pending).toString());
    }

    private synchronized void closed(WsContext ctx) throws Exception {
        sockets.remove(ctx);
    }

    private void send(String userId, JSONObject frame) throws Exception {
        String text = frame.toString();
        for (Map.Entry<WsContext, Session> entry : sockets.entrySet()) {
            if (entry.getValue().user.id.equals(userId)) {
                try {
                    entry.getKey().send(text);
                } catch (Exception ignored) {
                }
            }
        }
    }

    private synchronized void frame(WsContext ctx, JSONObject frame) throws Exception {
        Session session = sockets.get(ctx);
        if (session == null) return;
        User user = session.user;
        switch (frame.optString("type")) {
            case "private_message": privateMessage(user, frame); break;
            case "history": {
                String with = frame.optString("with");
                friendOf(user, with);
                JSONArray list = new JSONArray();
                for (JSONObject message : conversation(user, with)) list.put(message);
                ctx.send(new JSONObject().put("type", "history").put("with", with).put("messages", list).toString());
                break;
            }
            case "read": read(user, frame); break;
            case "recall": recall(user, frame.optString("id")); break;
            case "typing": {
                User friend = friendOf(user, frame.optString("to"));
                send(friend.id, new JSONObject().put("type", "typing").put("from", user.id)
                        .put("typing", frame.optBoolean("typing", true)));
                break;
            }
            case "call_invite": {
                User friend = friendOf(user, frame.optString("to"));
                Call call = new Call(user.id, friend.id, frame.optBoolean("video"));
                calls.put(call.id, call);
                send(user.id, callFrame("call_outgoing", call));
                send(friend.id, callFrame("incoming_call", call));
                break;
            }
            case "call_accept": {
                Call call = call(user, frame.optString("callId"));
                if (!call.callee.equals(user.id)) throw new ApiError(403, "不能接听自己发起的通话");
                call.connected = true;
                send(call.caller, callFrame("call_connected", call));
                send(call.callee, callFrame("call_connected", call));
                break;
            }
            case "call_reject":
            case "call_end": {
                Call call = call(user, frame.optString("callId"));
                calls.remove(call.id);
                JSONObject ended = callFrame("call_ended", call).put("reason",
                        "call_reject".equals(frame.optString("type")) ? "rejected" : "ended").put("by", user.id);
                send(call.caller, ended);
                send(call.callee, ended);
                break;
            }
            case "call_signal": {
                Call call = call(user, frame.optString("callId"));
                send(call.caller.equals(user.id) ? call.callee : call.caller,
                        new JSONObject(frame.toString()).put("from", user.id));
                break;
            }
            default: throw new ApiError(400, "未知消息类型");
        }
    }

    private Call call(User user, String callId) throws Exception {
        Call call = calls.get(callId);
        if (call == null || !call.caller.equals(user.id) && !call.callee.equals(user.id)) throw new ApiError(404, "通话已结束");
        return call;
    }

    private JSONObject callFrame(String type, Call call) throws Exception {
        User caller = users.get(call.caller);
        return new JSONObject().put("type", type).put("callId", call.id).put("from", call.caller)
                .put("to", call.callee).put("fromName", caller == null ? "" : caller.displayName)
                .put("video", call.video);
    }

    private void privateMessage(User user, JSONObject frame) throws Exception {
        User friend = friendOf(user, frame.optString("to"));
        if (friend.blocked.contains(user.id)) throw new ApiError(403, "消息已发出，但被对方拒收了");
        for (JSONObject sent : messages) {
            if (sent.optString("from").equals(user.id) && !frame.optString("clientId").isEmpty()
                    && sent.optString("clientId").equals(frame.optString("clientId"))) {
                send(user.id, sent);
                return;
            }
        }
        long now = System.currentTimeMillis();
        JSONObject message = new JSONObject(frame.toString()).put("id", UUID.randomUUID().toString())
                .put("from", user.id).put("to", friend.id).put("sender", user.displayName)
                .put("time", Instant.ofEpochMilli(now).toString()).put("sentAt", now)
                .put("read", false).put("recalled", false);
        if (frame.optBoolean("encrypted")) message.put("messageType", "encrypted");
        else if (frame.optString("messageType").isEmpty()) message.put("messageType", "text");
        int seconds = user.friends.get(friend.id).disappearingSeconds;
        if (seconds > 0) message.put("expiresAt", now + seconds * 1000L).put("disappearingSeconds", seconds);
        messages.add(message);
        send(friend.id, message);
        send(user.id, message);
    }

    private void read(User user, JSONObject frame) throws Exception {
        JSONArray ids = frame.optJSONArray("ids");
        JSONArray marked = new JSONArray();
        String from = "";
        for (JSONObject message : messages) {
            for (int i = 0; ids != null && i < ids.length(); i++) {
                if (message.optString("id").equals(ids.optString(i)) && message.optString("to").equals(user.id)
                        && !message.optBoolean("read")) {
                    message.put("read", true);
                    marked.put(message.optString("id"));
                    from = message.optString("from");
                }
            }
        }
        if (marked.length() > 0 && user.readReceipts) {
            send(from, new JSONObject().put("type", "read").put("from", user.id).put("ids", marked));
        }
    }

    private void recall(User user, String id) throws Exception {
        for (JSONObject message : messages) {
            if (message.optString("id").equals(id)) {
                if (!message.optString("from").equals(user.id)) throw new ApiError(403, "只能撤回自己的消息");
                message.put("recalled", true);
                JSONObject frame = new JSONObject().put("type", "recall").put("id", id)
                        .put("from", user.id).put("to", message.optString("to"));
                send(message.optString("to"), frame);
                send(user.id, frame);
                return;
            }
        }
        throw new ApiError(404, "消息不存在");
    }

    static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        StringBuilder token = new StringBuilder();
        for (byte b : bytes) token.append(String.format("%02x", b & 0xff));
        return token.toString();
    }
}
