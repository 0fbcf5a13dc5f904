/*
 * Wraps a JSON-over-HTTP backend for an Android messaging client. Each public method builds an
 * OkHttp request against the build-configured server and reports the outcome later through a
 * Result callback. Most calls go through postJson and request, which add the bearer token from
 * setToken when auth is true, parse the reply as JSON, and route 2xx bodies to onSuccess and
 * others to onError. Files are sent either as one streamed POST, or through a resumable sequence
 * (init, chunk PUTs at server-reported offsets, complete) tied to an UploadTask that cancelUpload
 * can stop.
 */
package com.torvevo.ahu;

import android.net.Uri;
import android.os.Build;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;
import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import org.json.JSONObject;

public final class ApiClient {
    /**
     * Callbacks may fire on OkHttp's background threads for network outcomes, or synchronously on
     * the caller's thread when building the request body throws.
     */
    public interface Result {
        void onSuccess(JSONObject data);
        void onError(String message);
        /**
         * request uses this overload for non-2xx replies so implementers can read the parsed error
         * body; by default the body is dropped and the one-argument form runs.
         */
        default void onError(String message, JSONObject data) {
            onError(message);
        }
    }

    /**
     * Every path is appended directly to this prefix, so paths passed in start with "/".
     */
    private static final String SERVER = BuildConfig.DEFAULT_API;

    /**
     * Media type for postJson bodies and the resumable init body.
     */
    private static final MediaType JSON =
            MediaType.get("application/json; charset=utf-8");

    /**
     * A null token is stored as an empty string, so later requests still send an Authorization
     * header, just with nothing after "Bearer ".
     */
    public void setToken(String value) {
        this.token = value == null ? "" : value;
    }

    public void register(String username, String password, Result r) {
        // JSONObject.put can throw JSONException; the catch reports a fixed message synchronously
        // and no request is sent.
        try {
            postJson("/api/register", new JSONObject()
                    .put("username", username)
                    .put("password", password)
                    .put("deviceName", deviceName()), false, r);
        } catch (Exception e) {
            r.onError("注册信息无效");
        }
    }

    public void login(String username, String password, Result r) {
        // An empty replaceSessionId makes the overload below omit that field entirely.
        login(username, password, "", r);
    }

    public void login(String username, String password,
                      String replaceSessionId, Result r) {
        try {
            JSONObject body = new JSONObject()
                    .put("username", username)
                    .put("password", password)
                    .put("deviceName", deviceName());
            // Only a non-null, non-empty id is added, so the server never sees an empty
            // replaceSessionId.
            if (replaceSessionId != null && !replaceSessionId.isEmpty()) {
                body.put("replaceSessionId", replaceSessionId);
            }
            postJson("/api/login", body, false, r);
        } catch (Exception e) {
            r.onError("登录信息无效");
        }
    }

    public void getFriends(Result r) {
        request(new Request.Builder().url(SERVER + "/api/friends").get(), true, r);
    }

    public void getCallIce(Result r) {
        request(new Request.Builder().url(SERVER + "/api/call/ice").get(), true, r);
    }

    public void registerE2eeDevice(E2eeManager.DeviceRecord device, Result r) {
        try {
            postJson("/api/e2ee/devices/register", device.toJson(), true, r);
        } catch (Exception e) {
            r.onError("安全密钥注册失败");
        }
    }

    public void getE2eeDevices(String userId, Result r) {
        // Uri.encode percent-escapes the id, so characters such as & or spaces cannot split the
        // query string.
        String url = SERVER + "/api/e2ee/devices?with=" + Uri.encode(userId);
        request(new Request.Builder().url(url).get(), true, r);
    }

    public void getE2eeHistory(Result r) {
        request(new Request.Builder().url(SERVER + "/api/e2ee/history").get(),
                true, r);
    }

    /**
     * No try block is needed here because the payload is already built and no checked put calls
     * occur.
     */
    public void registerE2eeHistory(JSONObject payload, Result r) {
        postJson("/api/e2ee/history/register", payload, true, r);
    }

    public void registerPushToken(String token, String provider, Result r) {
        try {
            postJson("/api/push/register", new JSONObject()
                    .put("token", token)
                    .put("provider", provider)
                    .put("deviceName", deviceName()), true, r);
        } catch (Exception e) {
            r.onError("推送注册失败");
        }
    }

    public void unregisterPushToken(String token, Result r) {
        try {
            postJson("/api/push/unregister", new JSONObject()
                    .put("token", token), true, r);
        } catch (Exception e) {
            r.onError("推送注销失败");
        }
    }

    public void changePassword(String oldPassword, String newPassword, Result r) {
        try {
            postJson("/api/account/change-password", new JSONObject()
                    .put("oldPassword", oldPassword)
                    .put("newPassword", newPassword)
                    .put("deviceName", deviceName()), true, r);
        } catch (Exception e) {
            r.onError("密码格式不正确");
        }
    }

    public void verifyPassword(String password, Result r) {
        try {
            postJson("/api/account/verify-password", new JSONObject()
                    .put("password", password), true, r);
        } catch (Exception e) {
            r.onError("密码校验失败");
        }
    }

    public void resetPassword(String username, String recoveryCode,
                              String newPassword, Result r) {
        try {
            postJson("/api/account/reset-password", new JSONObject()
                    .put("username", username)
                    .put("recoveryCode", recoveryCode)
                    .put("newPassword", newPassword), false, r);
        } catch (Exception e) {
            r.onError("重置密码信息不完整");
        }
    }

    public void renewRecoveryCode(String password, Result r) {
        try {
            postJson("/api/account/recovery-code", new JSONObject()
                    .put("password", password), true, r);
        } catch (Exception e) {
            r.onError("生成恢复码失败");
        }
    }

    public void getSessions(Result r) {
        request(new Request.Builder().url(SERVER + "/api/account/sessions").get(), true, r);
    }

    public void revokeSession(String sessionId, Result r) {
        try {
            postJson("/api/account/sessions/revoke", new JSONObject()
                    .put("sessionId", sessionId), true, r);
        } catch (Exception e) {
            r.onError("移除设备失败");
        }
    }

    /**
     * Null arguments are left out, so only the fields being changed are sent; with both null the
     * body is "{}".
     */
    public void updatePrivacy(String onlineVisibility, Boolean readReceipts, Result r) {
        try {
            JSONObject body = new JSONObject();
            if (onlineVisibility != null) body.put("onlineVisibility", onlineVisibility);
            if (readReceipts != null) body.put("readReceipts", readReceipts.booleanValue());
            postJson("/api/privacy", body, true, r);
        } catch (Exception e) {
            r.onError("隐私设置保存失败");
        }
    }

    public void muteChat(String userId, boolean muted, Result r) {
        try {
            postJson("/api/chats/mute", new JSONObject().put("userId", userId)
                    .put("muted", muted), true, r);
        } catch (Exception e) {
            r.onError("免打扰设置失败");
        }
    }

    public void setDisappearing(String userId, int seconds, Result r) {
        try {
            postJson("/api/chats/disappearing", new JSONObject().put("userId", userId)
                    .put("seconds", seconds), true, r);
        } catch (Exception e) {
            r.onError("阅后即焚设置失败");
        }
    }

    public void deleteAccount(String password, Result r) {
        try {
            postJson("/api/account/delete", new JSONObject().put("password", password), true, r);
        } catch (Exception e) {
            r.onError("注销账号失败");
        }
    }

    public void getBlocked(Result r) {
        request(new Request.Builder().url(SERVER + "/api/blocked").get(), true, r);
    }

    public void unblock(String userId, Result r) {
        try {
            postJson("/api/blocked/remove", new JSONObject().put("userId", userId), true, r);
        } catch (Exception e) { r.onError("解除黑名单失败"); }
    }

    public void requestFriend(String username, Result r) {
        try {
            postJson("/api/friends/request", new JSONObject()
                    .put("username", username), true, r);
        } catch (Exception e) {
            r.onError("账号格式不正确");
        }
    }

    public void acceptFriend(String userId, Result r) {
        try {
            postJson("/api/friends/accept", new JSONObject()
                    .put("userId", userId), true, r);
        } catch (Exception e) {
            r.onError("好友申请无效");
        }
    }

    public void setFriendRemark(String userId, String remark, Result r) {
        try {
            postJson("/api/friends/remark", new JSONObject()
                    .put("userId", userId).put("remark", remark), true, r);
        } catch (Exception e) {
            r.onError("备注格式不正确");
        }
    }

    public void deleteFriend(String userId, boolean block, Result r) {
        try {
            // The block flag only picks the endpoint; both variants send the same body.
            postJson(block ? "/api/friends/block" : "/api/friends/delete",
                    new JSONObject().put("userId", userId), true, r);
        } catch (Exception e) {
            r.onError("操作失败");
        }
    }

    public void clearMessages(String userId, Result r) {
        try {
            postJson("/api/messages/clear", new JSONObject()
                    .put("userId", userId), true, r);
        } catch (Exception e) {
            r.onError("清空聊天记录失败");
        }
    }

    public void clearMessagesEverywhere(String userId, Result r) {
        try {
            postJson("/api/messages/clear-everywhere", new JSONObject()
                    .put("userId", userId), true, r);
        } catch (Exception e) {
            r.onError("双方清空聊天失败");
        }
    }

    public void pinChat(String userId, boolean pinned, Result r) {
        try {
            postJson("/api/chats/pin", new JSONObject()
                    .put("userId", userId).put("pinned", pinned), true, r);
        } catch (Exception e) {
            r.onError("置顶操作失败");
        }
    }

    public void searchMessages(String userId, String query, Result r) {
        // Both the peer id and the free-text query are percent-encoded before being joined into
        // the URL.
        String url = SERVER + "/api/messages/search?with="
                + Uri.encode(userId) + "&q=" + Uri.encode(query);
        request(new Request.Builder().url(url).get(), true, r);
    }

    public void updateProfile(String displayName, String avatarUrl, Result r) {
        try {
            JSONObject body = new JSONObject();
            // As in updatePrivacy, null means leave unchanged, so the key is omitted rather than
            // sent as null.
            if (displayName != null) body.put("displayName", displayName);
            if (avatarUrl != null) body.put("avatarUrl", avatarUrl);
            postJson("/api/profile", body, true, r);
        } catch (Exception e) {
            r.onError("资料格式不正确");
        }
    }

    private String deviceName() {
        // trim removes the joining space when one part is empty, e.g. an empty manufacturer and
        // model "X" give "X".
        return (Build.MANUFACTURER + " " + Build.MODEL).trim();
    }

    public void upload(File file, String mimeType, String kind,
                       String name, int duration, Result r) {
        // A null Progress makes the overload below use a plain file body with no progress
        // reporting.
        upload(file, mimeType, kind, name, duration, null, r);
    }

    public void upload(File file, String mimeType, String kind,
                       String name, int duration, Progress progress, Result r) {
        // The name is percent-encoded so non-ASCII characters can travel in an HTTP header.
        String encodedName = Uri.encode(name);
        // mimeType must be a valid media type; MediaType.get throws on a malformed one, and that
        // exception reaches the caller.
        MediaType type = MediaType.get(mimeType);
        // With a Progress, a custom body streams the file itself so it can count bytes as they are
        // handed to the sink.
        RequestBody raw = progress == null ? RequestBody.create(file, type) : new RequestBody() {
            @Override public MediaType contentType() { return type; }
            @Override public long contentLength() { return file.length(); }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                // The max of 1 keeps the division below defined; an empty file ends the loop on
                // the first read and reports no progress.
                long total = Math.max(1L, file.length());
                long done = 0L;
                int lastPercent = -1;
                try (Source source = Okio.source(file)) {
                    Buffer buffer = sink.getBuffer();
                    long read;
                    // Each pass moves at most 32 KiB into the sink's buffer, and
                    // emitCompleteSegments pushes full segments out so done tracks data written,
                    // not just buffered.
                    while ((read = source.read(buffer, 32768L)) != -1L) {
                        done += read;
                        sink.emitCompleteSegments();
                        // Example: a 100000-byte file after the second read has done 65536, so
                        // 6553600 / 100000 gives 65; min caps the value at 100 if the file grew
                        // while being read.
                        int percent = (int) Math.min(100, done * 100 / total);
                        // Many 32 KiB reads map to the same percent on large files, so the
                        // callback only runs when the integer value changes.
                        if (percent != lastPercent) {
                            progress.onProgress(percent);
                            lastPercent = percent;
                        }
                    }
                }
            }
        };
        // Metadata travels in headers, since the body is the raw file.
        Request.Builder request = new Request.Builder()
                .url(SERVER + "/api/upload?kind=" + kind)
                .header("Content-Type", mimeType)
                .header("X-File-Name", encodedName)
                .header("X-Duration", String.valueOf(duration))
                .post(raw);
        // The local file is removed once the upload finishes, whatever the outcome.
        request(request, true, new Result() {
            // The file is deleted before the caller's callback runs, and the result of File.delete
            // is ignored.
            @Override public void onSuccess(JSONObject data) {
                file.delete();
                r.onSuccess(data);
            }
            @Override public void onError(String message) {
                file.delete();
                r.onError(message);
            }
        });
    }

    /**
     * Same single-request streaming as upload, but the body is always the custom one and progress
     * may be null.
     */
    public void uploadEncrypted(E2eeMediaStore.EncryptedFile encrypted,
                                String kind, String name, int duration,
                                Progress progress, Result r) {
        File file = encrypted.file;
        // The ciphertext is sent as opaque bytes; the real media type goes separately in
        // X-Original-Mime.
        MediaType type = MediaType.get("application/octet-stream");
        RequestBody raw = new RequestBody() {
            @Override public MediaType contentType() { return type; }
            @Override public long contentLength() { return file.length(); }
            @Override public void writeTo(BufferedSink sink) throws IOException {
                long total = Math.max(1L, file.length());
                long done = 0L;
                int lastPercent = -1;
                try (Source source = Okio.source(file)) {
                    Buffer buffer = sink.getBuffer();
                    long read;
                    while ((read = source.read(buffer, 32768L)) != -1L) {
                        done += read;
                        sink.emitCompleteSegments();
                        int percent = (int) Math.min(100, done * 100 / total);
                        // progress is checked here because this body is used whether or not a
                        // Progress was given.
                        if (progress != null && percent != lastPercent) {
                            progress.onProgress(percent);
                            lastPercent = percent;
                        }
                    }
                }
            }
        };
        // X-E2EE and X-Original-Mime tell the server the body is encrypted while keeping the
        // underlying media type.
        Request.Builder request = new Request.Builder()
                .url(SERVER + "/api/upload?kind=" + kind)
                .header("Content-Type", "application/octet-stream")
                .header("X-E2EE", "v1")
                .header("X-Original-Mime", encrypted.mimeType)
                .header("X-File-Name", Uri.encode(name))
                .header("X-Duration", String.valueOf(duration))
                .post(raw);
        // As with upload, the local file is deleted on both success and error.
        request(request, true, new Result() {
            @Override public void onSuccess(JSONObject data) {
                file.delete();
                r.onSuccess(data);
            }
            @Override public void onError(String message) {
                file.delete();
                r.onError(message);
            }
        });
    }

    public UploadTask uploadEncryptedResumable(
            E2eeMediaStore.EncryptedFile encrypted,
            String kind, String name, int duration, String uploadKey,
            Progress progress, Result r) {
        // Marks the upload as encrypted so init sends application/octet-stream as mimeType and
        // keeps the real type in originalMime.
        return uploadResumableFile(encrypted.file, encrypted.mimeType, true,
                kind, name, duration, uploadKey, progress, r);
    }

    public UploadTask uploadResumable(File file, String mimeType, String kind,
                                      String name, int duration, String uploadKey,
                                      Progress progress, Result r) {
        // Plain variant: encrypted is false, so mimeType and originalMime are the same value.
        return uploadResumableFile(file, mimeType, false, kind, name,
                duration, uploadKey, progress, r);
    }

    /**
     * Returns the task immediately; all network steps happen later in OkHttp callbacks, and even
     * when init cannot be built the task is still returned.
     */
    private UploadTask uploadResumableFile(
            File file, String mimeType, boolean encrypted,
            String kind, String name, int duration, String uploadKey,
            Progress progress, Result r) {
        final UploadTask task = new UploadTask();
        // The token is captured once, so every init, chunk and complete call of this upload uses
        // the same credentials even if setToken changes the token meanwhile.
        final String authToken = token;
        try {
            // uploadKey and total are passed to the server with the descriptive fields; total is
            // the file length at this moment.
            JSONObject init = new JSONObject()
                    .put("kind", kind)
                    .put("uploadKey", uploadKey)
                    .put("total", file.length())
                    .put("encrypted", encrypted)
                    .put("mimeType", encrypted ? "application/octet-stream" : mimeType)
                    .put("originalMime", mimeType)
                    .put("fileName", name)
                    .put("duration", duration);
            Request.Builder builder = new Request.Builder()
                    .url(SERVER + "/api/upload/resumable/init")
                    .post(RequestBody.create(init.toString(), JSON));
            // The Authorization header is added unconditionally here, unlike request, which checks
            // an auth flag.
            authorized(builder, authToken);
            Call initCall = client.newCall(builder.build());
            // Attaching the call lets cancelUpload abort it; if the task was already canceled,
            // attach cancels it at once.
            task.attach(initCall);
            initCall.enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException error) {
                    // Once a task is canceled, its callbacks stay silent, so cancelUpload never
                    // produces an onError.
                    if (!task.canceled) r.onError("网络连接失败，稍后可继续上传");
                }
                @Override public void onResponse(Call call, Response response) {
                    // Try-with-resources closes the response after its body has been read.
                    try (Response ignored = response) {
                        JSONObject data = responseJson(response);
                        if (!response.isSuccessful()) {
                            if (!task.canceled) r.onError(data.optString("error", "无法建立续传任务"));
                            return;
                        }
                        // uploadId must be stored before chunks start, because chunk URLs and
                        // cancelUpload's DELETE both use it; a missing field yields "".
                        task.uploadId = data.optString("uploadId");
                        // Upload starts at the offset the server reports, so bytes already stored
                        // are skipped; a negative or missing offset becomes 0.
                        uploadNextChunk(task, file, Math.max(0L, data.optLong("offset")),
                                progress, r, authToken);
                    } catch (Exception exception) {
                        if (!task.canceled) r.onError("服务器返回异常");
                    }
                }
            });
        } catch (Exception exception) {
            r.onError("上传信息无效");
        }
        return task;
    }

    /**
     * Each chunk's response handler calls this method again, so the loop runs one request at a
     * time on OkHttp threads until the offset reaches the file length.
     */
    private void uploadNextChunk(final UploadTask task, final File file,
                                 long offset, final Progress progress,
                                 final Result r, String authToken) {
        // Checked at every step so cancellation stops the chain after the current call.
        if (task.canceled) return;
        // The length is re-read for each chunk rather than taken from init.
        long total = file.length();
        // Reaching or passing the end switches to completion; a zero-byte file completes straight
        // after init.
        if (offset >= total) {
            completeResumable(task, file, r, authToken);
            return;
        }
        // Chunks are at most 4 MiB. Example: a 10 MiB file at offset 8 MiB gives min(4194304,
        // 2097152) = 2097152, which always fits in an int.
        int limit = (int) Math.min(4194304L, total - offset);
        byte[] buffer = new byte[limit];
        final int read;
        // The file is opened only for the read, so no handle is held while the network call is
        // pending.
        try (RandomAccessFile input = new RandomAccessFile(file, "r")) {
            input.seek(offset);
            // One read may return fewer bytes than requested; the shorter chunk is sent and the
            // server's offset decides where the next one begins.
            read = input.read(buffer);
        } catch (Exception exception) {
            r.onError("待上传文件已不可用");
            return;
        }
        // A -1 or 0 result means nothing is left at this offset, e.g. the file shrank, and the
        // upload stops with an error.
        if (read <= 0) {
            r.onError("待上传文件已不可用");
            return;
        }
        // The buffer is reused as-is when full and only copied to trim a short read.
        final byte[] chunk = read == buffer.length
                ? buffer
                : Arrays.copyOf(buffer, read);
        // X-Upload-Offset tells the server where this chunk starts in the file.
        Request.Builder builder = new Request.Builder()
                .url(SERVER + "/api/upload/resumable/" + task.uploadId)
                .header("X-Upload-Offset", String.valueOf(offset))
                .put(RequestBody.create(chunk,
                        MediaType.get("application/octet-stream")));
        authorized(builder, authToken);
        Call call = client.newCall(builder.build());
        task.attach(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                // A transport failure ends this chain with an error; nothing here retries it.
                if (!task.canceled) r.onError("上传已暂停，点击可从断点继续");
            }
            @Override public void onResponse(Call call, Response response) {
                try (Response ignored = response) {
                    JSONObject data = responseJson(response);
                    // On a 409 the upload continues from the offset the server reports.
                    if (response.isSuccessful() || response.code() == 409) {
                        // The next offset is the one the server returns, defaulting to this
                        // chunk's start offset when absent, and negatives become 0.
                        long serverOffset = Math.max(0L,
                                data.optLong("offset", offset));
                        if (progress != null) {
                            // Progress comes from the server's offset, not bytes sent. Example:
                            // offset 4194304 of a 10485760-byte file gives 419430400 / 10485760 =
                            // 40.
                            progress.onProgress((int) Math.min(100,
                                    serverOffset * 100 / Math.max(1, file.length())));
                        }
                        // The same task, file and captured token are passed on so every chunk
                        // shares them.
                        uploadNextChunk(task, file, serverOffset, progress, r,
                                authToken);
                    } else if (!task.canceled) {
                        // The server's "error" text is preferred over the fixed fallback, and is
                        // suppressed for canceled tasks.
                        r.onError(data.optString("error", "上传分片失败"));
                    }
                } catch (Exception exception) {
                    if (!task.canceled) r.onError("服务器返回异常");
                }
            }
        });
    }

    /**
     * Sends an empty POST so the server can finish the upload identified by uploadId.
     */
    private void completeResumable(final UploadTask task, final File file,
                                   final Result r, String authToken) {
        if (task.canceled) return;
        Request.Builder builder = new Request.Builder()
                .url(SERVER + "/api/upload/resumable/"
                        + task.uploadId + "/complete")
                .post(RequestBody.create(new byte[0],
                        MediaType.get("application/octet-stream")));
        authorized(builder, authToken);
        Call call = client.newCall(builder.build());
        task.attach(call);
        call.enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException error) {
                if (!task.canceled) r.onError("上传已暂停，点击可继续");
            }
            @Override public void onResponse(Call call, Response response) {
                try (Response ignored = response) {
                    JSONObject data = responseJson(response);
                    // The local file is removed only on success, so a failed completion leaves it
                    // on disk.
                    if (response.isSuccessful()) {
                        file.delete();
                        r.onSuccess(data);
                    } else if (!task.canceled) {
                        r.onError(data.optString("error", "上传完成确认失败"));
                    }
                } catch (Exception exception) {
                    if (!task.canceled) r.onError("服务器返回异常");
                }
            }
        });
    }

    /**
     * A null task is ignored.
     */
    public void cancelUpload(UploadTask task) {
        if (task == null) return;
        // uploadId is read before cancelLocal so the DELETE targets the server-side upload.
        String uploadId = task.uploadId;
        // Marks the task canceled and aborts its current call; that call's callbacks then see
        // canceled and report nothing.
        task.cancelLocal();
        // Without an uploadId no DELETE is sent, since init has not returned one yet.
        if (uploadId.isEmpty()) return;
        Request.Builder builder = new Request.Builder()
                .url(SERVER + "/api/upload/resumable/" + uploadId)
                .delete();
        // This uses the current token, not the one captured when the upload started.
        authorized(builder, token);
        client.newCall(builder.build()).enqueue(new Callback() {
            // The DELETE is fire-and-forget: failures are ignored and the response is only closed.
            @Override public void onFailure(Call call, IOException error) {}
            @Override public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    /**
     * header replaces any Authorization value already on the builder and returns it for chaining.
     */
    private Request.Builder authorized(Request.Builder builder, String authToken) {
        return builder.header("Authorization", "Bearer " + authToken);
    }

    /**
     * A missing body counts as "{}"; text that is not a JSON object throws, and callers turn that
     * into a fixed error.
     */
    private JSONObject responseJson(Response response) throws Exception {
        String text = response.body() == null ? "{}" : response.body().string();
        return new JSONObject(text);
    }

    private void postJson(String path, JSONObject body,
                          boolean auth, Result r) {
        // The JSON is serialized once into a UTF-8 body and always sent as POST.
        RequestBody raw = RequestBody.create(body.toString(), JSON);
        Request.Builder request = new Request.Builder()
                .url(SERVER + path)
                .post(raw);
        request(request, auth, r);
    }

    private void request(Request.Builder builder, boolean auth, Result r) {
        // The token is read at send time, so a later setToken affects only requests built
        // afterwards.
        if (auth) builder.header("Authorization", "Bearer " + token);
        client.newCall(builder.build()).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // Transport failures such as no connection, timeouts or cancellation get a fixed
                // message and no data.
                r.onError("网络连接失败");
            }

            @Override public void onResponse(Call call, Response response) {
                // The try-with-resources closes the response on every path, including parse
                // failures.
                try (Response value = response) {
                    String text = value.body() == null
                            ? "{}"
                            : value.body().string();
                    JSONObject data = new JSONObject(text);
                    // Only 2xx statuses count as success; a 2xx whose body is not JSON still lands
                    // in the catch below.
                    if (value.isSuccessful()) {
                        r.onSuccess(data);
                    } else {
                        // The server's "error" field is used when present; otherwise the fallback
                        // includes the status, e.g. a 404 with body "{}" reports a message
                        // containing 404.
                        r.onError(data.optString(
                                "error", "请求失败（" + value.code() + "）"), data);
                    }
                } catch (Exception e) {
                    // Exceptions thrown by the caller's own onSuccess or onError are caught here
                    // too and turned into this onError call.
                    r.onError("服务器返回异常");
                }
            }
        });
    }

    /**
     * One client serves every request of this instance; the 300-second read and write timeouts
     * leave room for large bodies and slow chunks.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(300, TimeUnit.SECONDS)
            .writeTimeout(300, TimeUnit.SECONDS)
            .build();
    /**
     * Empty until setToken is called; request reads it on each authorized call.
     */
    private String token = "";

    /**
     * Receives integer percentages from 0 to 100, only when the value changes in the streaming
     * bodies.
     */
    public interface Progress {
        void onProgress(int percent);
    }

    /**
     * Shared between the caller and OkHttp callback threads, which is why each field is volatile.
     */
    public static final class UploadTask {
        /**
         * Holds only the most recent call of the upload, which is the one cancellation aborts.
         */
        private volatile Call call;
        /**
         * Once set, this flag is never cleared, so a canceled task cannot be resumed.
         */
        private volatile boolean canceled;
        /**
         * Stays empty until the init response supplies an id.
         */
        private volatile String uploadId = "";

        public boolean isCanceled() { return canceled; }

        /**
         * Covers a cancel that lands between creating a call and attaching it: the new call is
         * canceled at once.
         */
        private void attach(Call value) {
            call = value;
            if (canceled && value != null) value.cancel();
        }

        /**
         * The call is copied to a local first so a concurrent attach cannot swap it between the
         * null check and cancel.
         */
        private void cancelLocal() {
            canceled = true;
            Call value = call;
            if (value != null) value.cancel();
        }
    }
}
