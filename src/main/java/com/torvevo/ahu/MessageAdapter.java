/*
 * Backs a RecyclerView chat list: it holds ChatMessage rows, picks a self or other layout for each
 * row by comparing the sender with selfId, and binds text, file, image, video and voice bubbles
 * through their pending, recalled, encrypted and multi-select states. Callers change the list
 * through id-based methods that edit a message in place and notify only its row, while user
 * actions leave through the listener interfaces. Voice playback is shared adapter state: one
 * MediaPlayer, the playing id and row, prepare flags and a speed. playVoice starts it and
 * stopVoice tears it down, a main-thread handler repaints the progress, and the proximity sensor
 * switches between earpiece and speaker. Played voice ids persist in shared preferences keyed by
 * selfId, and release frees the player and drops the stored context.
 */
package com.torvevo.ahu;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioAttributes;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public final class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.Holder> {
    /**
     * View-type codes returned by getItemViewType; onCreateViewHolder maps SELF to the self layout
     * and anything else to the other layout.
     */
    private static final int SELF = 1;
    private static final int OTHER = 0;
    /**
     * Formats parsed ISO instants as hour:minute in the device's default zone, for the meta line
     * under each bubble.
     */
    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("HH:mm")
            .withZone(ZoneId.systemDefault());

    public interface ActionListener { void onRecall(ChatMessage message); }
    public interface RetryListener { void onRetry(ChatMessage message); }
    public interface CancelUploadListener { void onCancel(ChatMessage message); }
    public interface MediaDownloadListener { void onDownload(ChatMessage message); }
    public interface SelectionListener { void onSelectionChanged(int selectedCount); }

    /**
     * The list the RecyclerView shows; every position passed to notify calls and every stored
     * playingPosition is an index into it.
     */
    private final List<ChatMessage> items = new ArrayList<>();
    private String selfId = "";
    private String selfAvatarUrl = "";
    private String otherAvatarUrl = "";
    /**
     * Default self bubble tint: a light color, so isDarkColor returns false and bubbles get dark
     * text until setSelfBubbleColor changes it.
     */
    private int selfBubbleColor = 0xffeef5fc;
    private ActionListener actionListener;
    private RetryListener retryListener;
    private CancelUploadListener cancelUploadListener;
    private MediaDownloadListener mediaDownloadListener;
    private SelectionListener selectionListener;
    /**
     * At most one voice message plays at a time; player, playingMessageId, playingPosition and the
     * two prepare flags describe it, and stopVoice resets all of them together.
     */
    private MediaPlayer player;
    /**
     * Application context captured on the first bind; it is used for preferences, toasts and audio
     * services from callbacks that have no view.
     */
    private Context playbackContext;
    private SensorManager sensorManager;
    private final Handler playbackHandler = new Handler(Looper.getMainLooper());
    private String playingMessageId = "";
    /**
     * Id of a voice message queued for auto-play once its download finishes; mediaReady consumes
     * it and release clears it.
     */
    private String pendingAutoplayMessageId = "";
    /**
     * Row index of the playing message, or -1 when idle; prepend and remove shift it so it keeps
     * pointing at the same message.
     */
    private int playingPosition = -1;
    private float playbackSpeed = 1.0f;
    /**
     * voicePreparing is true between prepareAsync and onPrepared, and voicePrepared after that;
     * both are false when idle, so taps and seeks during preparation are ignored.
     */
    private boolean voicePrepared;
    private boolean voicePreparing;
    private Sensor proximitySensor;
    private boolean selectionMode;
    /**
     * Ids of selected messages; a set, so toggling twice removes the id, and its size is what the
     * selection listener receives.
     */
    private final Set<String> selectedIds = new LinkedHashSet<>();

    /**
     * Treats a reading below the sensor's maximum range as near, so the phone at the ear routes
     * voice to the earpiece and moving away switches back to speaker.
     */
    private final SensorEventListener proximityListener = new SensorEventListener() {
        @Override public void onSensorChanged(SensorEvent event) {
            if (event.values.length > 0 && proximitySensor != null) {
                routeVoice(event.values[0] < proximitySensor.getMaximumRange());
            }
        }
        @Override public void onAccuracyChanged(Sensor sensor, int accuracy) { }
    };
    /**
     * Repaints the playing row every 120 ms so its seek bar follows the player; it stops
     * re-posting once playback pauses, and stopVoice removes any queued run.
     */
    private final Runnable playbackProgress = new Runnable() {
        @Override public void run() {
            if (player != null && voicePrepared && playingPosition >= 0) {
                notifyItemChanged(playingPosition);
                if (isVoicePlaying()) playbackHandler.postDelayed(this, 120);
            }
        }
    };

    public void setSelfId(String id) { selfId = id; }
    /**
     * The tint and the matching text colors are applied only during bind, so every row is rebound.
     */
    public void setSelfBubbleColor(int color) { selfBubbleColor = color; notifyDataSetChanged(); }
    /**
     * Null URLs become empty strings, which onBindViewHolder reads as no image and shows only the
     * lettered circle.
     */
    public void setAvatars(String mine, String other) {
        selfAvatarUrl = mine == null ? "" : mine;
        otherAvatarUrl = other == null ? "" : other;
        notifyDataSetChanged();
    }
    public void setActionListener(ActionListener listener) { actionListener = listener; }
    public void setRetryListener(RetryListener listener) { retryListener = listener; }
    public void setCancelUploadListener(CancelUploadListener listener) { cancelUploadListener = listener; }
    public void setMediaDownloadListener(MediaDownloadListener listener) {
        mediaDownloadListener = listener;
    }
    public void setSelectionListener(SelectionListener listener) {
        selectionListener = listener;
    }

    /**
     * Enters multi-select with at most one message preselected; an empty or null id starts with
     * nothing selected, and the listener receives the new count right away.
     */
    public void startSelection(String firstMessageId) {
        selectionMode = true;
        selectedIds.clear();
        if (firstMessageId != null && !firstMessageId.isEmpty()) selectedIds.add(firstMessageId);
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    /**
     * Leaves multi-select; the full rebind lets each row's normal click listeners replace the
     * toggle listeners that applySelection installed.
     */
    public void stopSelection() {
        selectionMode = false;
        selectedIds.clear();
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    /**
     * Walks items rather than the set, so the result follows list order, and ids that are no
     * longer in the list are left out.
     */
    public List<ChatMessage> selectedMessages() {
        List<ChatMessage> selected = new ArrayList<>();
        for (ChatMessage item : items) if (selectedIds.contains(item.id)) selected.add(item);
        return selected;
    }

    /**
     * Swaps in a new list but leaves playingPosition untouched, so a voice message that keeps
     * playing may no longer match that index.
     */
    public void replace(List<ChatMessage> messages) {
        items.clear();
        items.addAll(messages);
        notifyDataSetChanged();
    }

    /**
     * Appends at the end and animates only that one insertion.
     */
    public void add(ChatMessage message) {
        items.add(message);
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Adds older messages at the top, skipping any whose id is already in the list, and returns
     * how many were added so the caller can keep the scroll position. Input entries are checked
     * only against the existing items, not against each other. Example: playing at row 4 and 3 new
     * messages prepended gives playingPosition 7.
     */
    public int prependDistinct(List<ChatMessage> messages) {
        if (messages == null || messages.isEmpty()) return 0;
        List<ChatMessage> filtered = new ArrayList<>();
        for (ChatMessage message : messages) if (!contains(message.id)) filtered.add(message);
        if (filtered.isEmpty()) return 0;
        items.addAll(0, filtered);
        if (playingPosition >= 0) playingPosition += filtered.size();
        notifyItemRangeInserted(0, filtered.size());
        return filtered.size();
    }

    /**
     * Clamps to 0..100 (150 becomes 100, -5 becomes 0) and skips the notify when the value is
     * unchanged. The payload routes the rebind to the partial bind, which only rewrites progress
     * text and bars.
     */
    public void updateUploadProgress(String id, int progress) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) {
                int next = Math.max(0, Math.min(progress, 100));
                if (items.get(i).uploadProgress == next) return;
                items.get(i).uploadProgress = next;
                notifyItemChanged(i, PAYLOAD_UPLOAD_PROGRESS);
                return;
            }
        }
    }

    /**
     * Flags the first message with this id; the full rebind shows the failure label and installs
     * the tap-to-retry listener.
     */
    public void markUploadFailed(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) {
                items.get(i).uploadFailed = true;
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Clears the failure flag so the row shows its sending label again.
     */
    public void markPendingSending(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) {
                items.get(i).uploadFailed = false;
                notifyItemChanged(i);
                return;
            }
        }
    }

    /**
     * Linear scan by server id only; clientId is not checked here, unlike messageById.
     */
    public boolean contains(String id) {
        for (ChatMessage item : items) if (item.id.equals(id)) return true;
        return false;
    }


    /**
     * Returns null for any index outside the list instead of throwing.
     */
    public ChatMessage getMessage(int position) {
        return position < 0 || position >= items.size() ? null : items.get(position);
    }

    public void remove(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) {
                // A removed voice message stops playing; rows after it move up by one.
                if (playingPosition == i) stopVoice(false);
                else if (playingPosition > i) playingPosition--;
                // Removal happens after the playback bookkeeping, so stopVoice still sees the old
                // index and refreshes a valid row.
                items.remove(i);
                // The selection count is reported even when the removed id was not selected.
                selectedIds.remove(id);
                notifyItemRemoved(i);
                notifySelectionChanged();
                return;
            }
        }
    }

    /**
     * Only rows that change from unread to read are notified; the meta line of a self message
     * shows the read state.
     */
    public void markRead(List<String> ids) {
        for (int i = 0; i < items.size(); i++) {
            ChatMessage message = items.get(i);
            if (ids.contains(message.id) && !message.read) {
                message.read = true;
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Rebinding a recalled message replaces its content with a recall notice and drops the reply
     * preview.
     */
    public void markRecalled(String id) {
        for (int i = 0; i < items.size(); i++) if (items.get(i).id.equals(id)) {
            ChatMessage message = items.get(i);
            message.recalled = true;
            notifyItemChanged(i);
            return;
        }
    }

    /**
     * Called when a download finishes: storing the local URI makes isLocalMedia true, which the
     * encrypted placeholder check and the voice ready check both depend on. A queued auto-play id
     * starts playback right here.
     */
    public void mediaReady(String id, String localUri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).id.equals(id)) {
                items.get(i).mediaUrl = localUri;
                items.get(i).mediaLoadProgress = 100;
                items.get(i).mediaLoadFailed = false;
                notifyItemChanged(i);
                if (id.equals(pendingAutoplayMessageId)) {
                    pendingAutoplayMessageId = "";
                    playVoice(items.get(i), i);
                }
                return;
            }
        }
    }

    /**
     * Clamps to 0..100 and clears an earlier failure, so the voice label goes back to loading.
     */
    public void mediaLoadProgress(String id, int progress) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).id.equals(id)) continue;
            ChatMessage message = items.get(i);
            message.mediaLoadProgress = Math.max(0, Math.min(100, progress));
            message.mediaLoadFailed = false;
            notifyItemChanged(i);
            return;
        }
    }

    /**
     * The rebind shows the retry label and keeps the voice button enabled so a tap can request the
     * download again.
     */
    public void mediaLoadFailed(String id) {
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).id.equals(id)) continue;
            items.get(i).mediaLoadFailed = true;
            notifyItemChanged(i);
            return;
        }
    }

    /**
     * Self vs other depends only on whether the sender equals selfId, so selfId must be set before
     * the first bind.
     */
    @Override public int getItemViewType(int position) {
        return items.get(position).from.equals(selfId) ? SELF : OTHER;
    }

    /**
     * Press feedback is attached once per holder, not on each bind, because the views are reused
     * across messages.
     */
    @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        int layout = viewType == SELF ? R.layout.item_message_self : R.layout.item_message_other;
        Holder holder = new Holder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
        applyPressAnimation(holder.itemView);
        applyPressAnimation(holder.mediaContainer);
        applyPressAnimation(holder.voiceButton);
        applyPressAnimation(holder.voiceSpeed);
        return holder;
    }

    /**
     * An identity token: the partial onBindViewHolder checks for this exact object in the payload
     * list.
     */
    private static final Object PAYLOAD_UPLOAD_PROGRESS = new Object();
    /**
     * Ease-out curve shared by the press-in and release animations.
     */
    private static final PathInterpolator IOS_EASE = new PathInterpolator(0.32f, 0.72f, 0f, 1f);

    /**
     * Dims the view to 88% on press and fades back on release or cancel. Each phase cancels the
     * running animation first, so a quick tap does not stack animations.
     */
    private static void applyPressAnimation(View view) {
        if (view == null) return;
        view.setOnTouchListener((target, event) -> {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            target.animate().cancel();
            target.animate()
                    .alpha(0.88f)
                    .setDuration(70)
                    .setInterpolator(IOS_EASE)
                    .start();
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            target.animate().cancel();
            target.animate()
                    .alpha(1f)
                    .setDuration(220)
                    .setInterpolator(IOS_EASE)
                    .start();
        }
            // Returning false leaves the event unconsumed, so click and long-click listeners still
            // fire.
            return false;
        });
    }

    /**
     * Picks one of eight two-color gradients from the seed's hash, so the same user id always gets
     * the same circle color.
     */
    private static android.graphics.drawable.GradientDrawable avatarBackground(String seed) {
        int[][] palette = {
                {0xff1688f0, 0xff35b6f4}, {0xff7a68e8, 0xffa687f5},
                {0xffef6c57, 0xffff9a62}, {0xff22afa0, 0xff45cfad},
                {0xffe05283, 0xfff38cac}, {0xffdb8b20, 0xfff4b942},
                {0xff4e73c7, 0xff7099eb}, {0xff765549, 0xffa57a69}
        };
        // floorMod keeps the index within 0..7 even for negative hashes; a hash of -3 gives index
        // 5. A null seed uses index 0.
        int index = Math.floorMod(seed == null ? 0 : seed.hashCode(), palette.length);
        android.graphics.drawable.GradientDrawable drawable =
                new android.graphics.drawable.GradientDrawable(
                        android.graphics.drawable.GradientDrawable.Orientation.TL_BR,
                        palette[index]);
        drawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        return drawable;
    }

    @Override public void onBindViewHolder(Holder holder, int position) {
        // Stored once from the first bound row; the application context outlives the activity.
        if (playbackContext == null) playbackContext = holder.itemView.getContext().getApplicationContext();
        ChatMessage item = items.get(position);
        String time = "刚刚";
        // When item.time does not parse as an ISO instant, the default label from the line above
        // is kept instead of failing the bind.
        try { time = TIME_FORMAT.format(Instant.parse(item.time)); } catch (Exception ignored) { }
        boolean self = item.from.equals(selfId);
        if (self) {
            // Example: the default tint (238, 245, 252) has luminance about 0.96, so it is not
            // dark and the text becomes near-black.
            boolean dark = isDarkColor(selfBubbleColor);
            int text = dark ? 0xffffffff : 0xff1b1923;
            ColorStateList tint = ColorStateList.valueOf(selfBubbleColor);
            holder.text.setBackgroundTintList(tint);
            holder.voiceContainer.setBackgroundTintList(tint);
            holder.text.setTextColor(text);
            holder.voiceButton.setTextColor(text);
            holder.voiceSpeed.setTextColor(isDarkColor(selfBubbleColor) ? 0xffffffff : 0xff1688f0);
        }
        String security = item.encryptionFailed ? "  ·  解密失败"
                : item.encrypted ? "  ·  已加密" : "";
        // Self messages show time and read state; others show sender and time, with an optional
        // encryption or decrypt-failed suffix.
        holder.meta.setText(self ? time + "  ·  " + (item.read ? "已读" : "未读") + security : item.sender + "  ·  " + time + security);
        // An empty sender shows a question mark; otherwise the first character in upper case.
        holder.avatar.setText(item.sender.isEmpty() ? "?" : item.sender.substring(0, 1).toUpperCase());
        holder.avatar.setBackground(avatarBackground(self ? selfId : item.from));
        String avatarUrl = self ? selfAvatarUrl : otherAvatarUrl;
        // Clears any earlier request on this recycled view so a late load cannot put the previous
        // message's avatar into it.
        Glide.with(holder.itemView).clear(holder.avatarImage);
        holder.avatar.setVisibility(View.VISIBLE);
        holder.avatarImage.setVisibility(avatarUrl.isEmpty() ? View.GONE : View.VISIBLE);
        if (!avatarUrl.isEmpty()) {
            // Avatar paths are always prefixed with the API base, unlike mediaSource, which passes
            // absolute URLs through unchanged.
            String source = BuildConfig.DEFAULT_API + avatarUrl;
            Glide.with(holder.itemView).load(source)
                    .transform(new CircleCrop())
                    .error(android.R.color.transparent)
                    .into(holder.avatarImage);
        }
        // Only the other party's avatar opens a profile; self rows get their listeners cleared
        // because the holder may have been bound to another user's message.
        if (!self) {
            ProfileClickListener openProfile = new ProfileClickListener(item.sender, otherUsername, otherAvatarUrl);
            holder.avatar.setOnClickListener(openProfile);
            holder.avatarImage.setOnClickListener(openProfile);
        } else {
            holder.avatar.setOnClickListener(null);
            holder.avatarImage.setOnClickListener(null);
        }
        // Holders are recycled, so every view state and listener that a branch below might set is
        // reset here before the branch runs.
        holder.text.setVisibility(View.GONE);
        holder.replyContainer.setVisibility(View.GONE);
        holder.mediaContainer.setVisibility(View.GONE);
        holder.voiceContainer.setVisibility(View.GONE);
        holder.playOverlay.setVisibility(View.GONE);
        holder.uploadProgressBox.setVisibility(View.GONE);
        holder.uploadProgressBar.setIndeterminate(false);
        holder.voiceButton.setEnabled(true);
        holder.voiceButton.setOnClickListener(null);
        // The text is left unclickable, so its taps reach the row's own listener.
        holder.text.setOnClickListener(null);
        // setOnClickListener(null) alone leaves the view clickable, so clickability is turned off
        // explicitly.
        holder.text.setClickable(false);
        holder.voiceProgress.setOnSeekBarChangeListener(null);
        holder.voiceProgress.setOnTouchListener(null);
        holder.voiceSpeed.setOnClickListener(null);
        holder.voiceContainer.setOnClickListener(null);
        holder.selectionIndicator.setVisibility(View.GONE);
        holder.mediaContainer.setOnClickListener(null);
        holder.itemView.setOnClickListener(null);
        holder.itemView.setOnLongClickListener(null);
        // Cancels any image load still targeting this preview from a previous binding.
        Glide.with(holder.itemView).clear(holder.mediaPreview);
        if (!item.replyPreview.isEmpty()) {
            holder.replyText.setText("回复  " + item.replyPreview);
            holder.replyContainer.setVisibility(View.VISIBLE);
        }

        // Pending messages return early with upload UI only: tap retries only after a failure,
        // long-press cancels, and selection is never applied.
        if (item.pending) {
            holder.meta.setText((item.uploadFailed ? "发送失败" : "正在发送") + (item.encrypted ? "  ·  已加密" : ""));
            if ("text".equals(item.messageType)) {
                holder.text.setText(displayText(item));
                holder.text.setVisibility(View.VISIBLE);
            } else if ("voice".equals(item.messageType)) {
                holder.voiceContainer.setVisibility(View.VISIBLE);
                updateVoiceBubbleWidth(holder, item);
                holder.voiceProgress.setVisibility(View.VISIBLE);
                holder.voiceSpeed.setVisibility(View.GONE);
                holder.voiceUnreadDot.setVisibility(View.GONE);
                holder.voiceProgress.setMax(100);
                holder.voiceProgress.setProgress(item.uploadProgress);
                // Progress below zero shows as 0, and the duration shows as at least 1 second.
                holder.voiceButton.setText(item.uploadFailed
                        ? "发送失败 · 点击重试"
                        : "正在发送 " + Math.max(0, item.uploadProgress) + "% · " + Math.max(1, item.duration) + "秒");
            } else if ("file".equals(item.messageType)) {
                holder.text.setText(item.uploadFailed
                        ? "文件\n上传失败 · 点击重试"
                        : "📎 文件\n正在发送 " + item.uploadProgress + "%");
                holder.text.setVisibility(View.VISIBLE);
            } else {
                holder.mediaContainer.setVisibility(View.VISIBLE);
                holder.uploadProgressBox.setVisibility(View.VISIBLE);
                // 14 dp corner radius in pixels; at density 3 this is 42.
                int radius = Math.round(14 * holder.itemView.getResources().getDisplayMetrics().density);
                // The pending media URL goes straight to Uri.parse, without the API prefix that
                // mediaSource would add.
                Glide.with(holder.itemView).load(android.net.Uri.parse(item.mediaUrl)).centerCrop()
                        .transform(new RoundedCorners(radius)).into(holder.mediaPreview);
                holder.uploadProgressBar.setProgress(item.uploadProgress);
                // Label chosen in order: failure first, then 0 or below, then the percentage.
                holder.uploadProgressText.setText(item.uploadFailed
                        ? "发送失败，点击重试"
                        : item.uploadProgress <= 0
                        ? "准备中…"
                        : "发送中 " + item.uploadProgress + "%");
            }
            if (item.uploadFailed) holder.itemView.setOnClickListener(view -> {
                if (retryListener != null) retryListener.onRetry(item);
            });
            holder.itemView.setOnLongClickListener(view -> {
                if (cancelUploadListener != null) cancelUploadListener.onCancel(item);
                return true;
            });
            return;
        }

        // Recalled rows keep no long-press recall (cleared above) and show only a notice, though
        // selection can still apply.
        if (item.recalled) {
            holder.replyContainer.setVisibility(View.GONE);
            holder.text.setText(self ? "你撤回了一条消息" : "对方撤回了一条消息");
            holder.text.setVisibility(View.VISIBLE);
            applySelection(holder, item);
            return;
        }

        // Any delivered, non-recalled message forwards long-press to the recall listener;
        // selection mode replaces this listener.
        holder.itemView.setOnLongClickListener(view -> {
            if (actionListener != null) actionListener.onRecall(item);
            return true;
        });

        // Encrypted non-text media whose URL is still remote is never handed to the loaders; it
        // shows a placeholder until a download stores a local URI through mediaReady.
        if (item.encrypted && !item.mediaKey.isEmpty()
                && !isLocalMedia(item.mediaUrl) && !"text".equals(item.messageType)) {
            if ("voice".equals(item.messageType)) {
                holder.voiceContainer.setVisibility(View.VISIBLE);
                updateVoiceBubbleWidth(holder, item);
                holder.voiceButton.setText("正在解密语音…");
                holder.voiceButton.setEnabled(false);
                holder.voiceProgress.setVisibility(View.GONE);
                holder.voiceSpeed.setVisibility(View.GONE);
                holder.voiceUnreadDot.setVisibility(View.GONE);
            } else {
                holder.mediaContainer.setVisibility(View.VISIBLE);
                holder.uploadProgressBox.setVisibility(View.VISIBLE);
                holder.uploadProgressBar.setIndeterminate(false);
                holder.uploadProgressBar.setProgress(0);
                holder.uploadProgressText.setText("点击安全加载"
                        + ("video".equals(item.messageType) ? "视频" : "file".equals(item.messageType) ? "文件" : "图片"));
                // Tapping switches the bar to indeterminate right away; the real state arrives
                // when mediaReady or mediaLoadFailed rebinds the row.
                holder.mediaContainer.setOnClickListener(view -> {
                    holder.uploadProgressBar.setIndeterminate(true);
                    holder.uploadProgressText.setText("正在安全加载…");
                    if (mediaDownloadListener != null) mediaDownloadListener.onDownload(item);
                });
            }
            applySelection(holder, item);
            return;
        }

        if ("text".equals(item.messageType)) {
            holder.text.setText(displayText(item));
            holder.text.setVisibility(View.VISIBLE);
        } else if ("file".equals(item.messageType)) {
            holder.text.setText("📎  " + (item.fileName == null || item.fileName.isEmpty() ? "文件" : item.fileName)
                    + "\n点击打开 / 保存");
            holder.text.setVisibility(View.VISIBLE);
            // Only file bubbles make the text clickable; the listener opens the open-or-save
            // dialog.
            holder.text.setOnClickListener(new FileClickListener(item));
        } else if ("image".equals(item.messageType)) {
            holder.mediaContainer.setVisibility(View.VISIBLE);
            int radius = Math.round(14 * holder.itemView.getResources().getDisplayMetrics().density);
            Glide.with(holder.itemView).load(mediaSource(item.mediaUrl)).centerCrop()
                    .transform(new RoundedCorners(radius)).into(holder.mediaPreview);
            // The viewer receives the resolved URL, so relative paths already carry the API base.
            holder.mediaContainer.setOnClickListener(view -> holder.itemView.getContext().startActivity(
                    new Intent(holder.itemView.getContext(), ImageViewerActivity.class)
                            .putExtra("image_url", mediaSource(item.mediaUrl))));
        } else if ("video".equals(item.messageType)) {
            holder.mediaContainer.setVisibility(View.VISIBLE);
            holder.playOverlay.setVisibility(View.VISIBLE);
            int radius = Math.round(14 * holder.itemView.getResources().getDisplayMetrics().density);
            Glide.with(holder.itemView).load(mediaSource(item.mediaUrl)).centerCrop()
                    .transform(new RoundedCorners(radius)).into(holder.mediaPreview);
            holder.mediaContainer.setOnClickListener(view -> {
                Intent intent = new Intent(holder.itemView.getContext(), VideoPlayerActivity.class)
                        .putExtra("video_url", mediaSource(item.mediaUrl));
                holder.itemView.getContext().startActivity(intent);
            });
        } else if ("voice".equals(item.messageType)) {
            holder.voiceContainer.setVisibility(View.VISIBLE);
            updateVoiceBubbleWidth(holder, item);
            holder.voiceProgress.setVisibility(View.VISIBLE);
            holder.voiceSpeed.setVisibility(View.VISIBLE);
            // A voice message is playable only once its URL is local and the loading progress
            // reached 100.
            boolean ready = isLocalMedia(item.mediaUrl) && item.mediaLoadProgress >= 100;
            // Prepare state applies only to the message owning the live player; all other rows
            // read as idle.
            boolean current = item.id.equals(playingMessageId) && player != null;
            boolean preparing = current && voicePreparing;
            boolean prepared = current && voicePrepared;
            // Label chosen in order: loading or failed when not ready, then preparing, then stop
            // or play glyph by whether audio is actually running.
            holder.voiceButton.setText(!ready
                    ? item.mediaLoadFailed ? "加载失败 · 点击重试"
                    : "正在加载 " + item.mediaLoadProgress + "%"
                    : preparing ? "正在准备 · " + Math.max(1, item.duration) + "″"
                    : (prepared && isVoicePlaying() ? "■  " : "▶  ") + Math.max(1, item.duration) + "″");
            // Stays enabled while the download is failed so the same button can retry it.
            holder.voiceButton.setEnabled(ready || item.mediaLoadFailed);
            holder.voiceSpeed.setText(formatSpeed(playbackSpeed));
            holder.voiceSpeed.setEnabled(ready);
            // The unread dot shows only on other people's voice messages not yet in the stored
            // played list.
            boolean unread = !self && !isVoicePlayed(holder.itemView.getContext(), item.id);
            holder.voiceUnreadDot.setVisibility(unread ? View.VISIBLE : View.GONE);
            // The seek bar works in milliseconds to match the player position; duration 0 still
            // gives 1000, and duration 12 gives 12000.
            holder.voiceProgress.setMax(Math.max(1000, item.duration * 1000));
            // While loading, the bar doubles as a download indicator: with max 12000 and progress
            // 40 it shows 4800.
            holder.voiceProgress.setProgress(ready
                    ? prepared ? safePosition() : 0
                    : holder.voiceProgress.getMax() * item.mediaLoadProgress / 100);
            // The lambda keeps the ChatMessage bound at this time; the row index is read at tap
            // time because rows can move after binding.
            holder.voiceButton.setOnClickListener(view -> {
                if (item.mediaLoadFailed) {
                    item.mediaLoadFailed = false;
                    item.mediaLoadProgress = 0;
                    // Resetting the progress and rebinding shows the loading label before the
                    // download listener starts fetching again.
                    notifyItemChanged(holder.getBindingAdapterPosition());
                    if (mediaDownloadListener != null) mediaDownloadListener.onDownload(item);
                } else if (ready) {
                    playVoice(item, holder.getBindingAdapterPosition());
                }
            });
            // When this message is not the one playing, changing speed also starts playing it.
            holder.voiceSpeed.setOnClickListener(view -> cyclePlaybackSpeed(item, holder.getBindingAdapterPosition()));
            holder.voiceProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags on the currently prepared message seek; programmatic updates
                    // from the progress ticker are ignored.
                    if (fromUser && item.id.equals(playingMessageId) && player != null && voicePrepared) {
                        try { player.seekTo(progress); } catch (Exception ignored) { }
                    }
                }
                @Override public void onStartTrackingTouch(SeekBar seekBar) { }
                @Override public void onStopTrackingTouch(SeekBar seekBar) { }
            });
        }
        applySelection(holder, item);
    }

    /**
     * Handles the upload-progress payload without a full rebind, which keeps images and listeners
     * in place while bytes are sent. Any other payload falls through to super, which performs the
     * full bind.
     */
    @Override
    public void onBindViewHolder(Holder holder, int position, List<Object> payloads) {
        if (!payloads.isEmpty() && payloads.contains(PAYLOAD_UPLOAD_PROGRESS)) {
            ChatMessage item = items.get(position);
            // Pending voice updates only the bar and label; the other pending kinds update the
            // text or the progress box below.
            if (item.pending && "voice".equals(item.messageType)) {
                holder.voiceProgress.setProgress(item.uploadProgress);
                holder.voiceButton.setText(item.uploadFailed
                        ? "发送失败 · 点击重试"
                        : "正在发送 " + item.uploadProgress + "% · "
                        + Math.max(1, item.duration) + "秒");
                return;
            }
            if (item.pending) {
                if ("file".equals(item.messageType)) {
                    holder.text.setText(item.uploadFailed
                            ? "文件\n上传失败 · 点击重试"
                            : "文件\n正在上传 " + item.uploadProgress + "%");
                } else {
                    holder.uploadProgressBar.setIndeterminate(false);
                    holder.uploadProgressBar.setProgress(item.uploadProgress);
                    holder.uploadProgressText.setText(item.uploadFailed
                            ? "发送失败，点击重试"
                            : item.uploadProgress <= 0
                            ? "准备中…"
                            : "发送中 " + item.uploadProgress + "%");
                }
            }
            return;
        }
        super.onBindViewHolder(holder, position, payloads);
    }

    /**
     * Runs last in the full bind, so in selection mode its toggle listeners replace every click,
     * long-click and seek listener set earlier. Pending rows never get an indicator and keep their
     * upload listeners.
     */
    private void applySelection(Holder holder, ChatMessage item) {
        if (!selectionMode || item.pending) {
            holder.selectionIndicator.setVisibility(View.GONE);
            return;
        }
        boolean selected = selectedIds.contains(item.id);
        holder.selectionIndicator.setVisibility(View.VISIBLE);
        holder.selectionIndicator.setText(selected ? "✓" : "");
        holder.selectionIndicator.setBackgroundResource(
                selected ? R.drawable.bg_avatar : R.drawable.bg_selection_empty);
        View.OnClickListener toggle = view -> toggleSelection(item.id);
        holder.itemView.setOnClickListener(toggle);
        holder.text.setOnClickListener(toggle);
        holder.mediaContainer.setOnClickListener(toggle);
        holder.voiceContainer.setOnClickListener(toggle);
        holder.voiceButton.setOnClickListener(toggle);
        holder.voiceSpeed.setOnClickListener(toggle);
        // Consuming every touch on the seek bar stops seeking in selection mode and turns any
        // touch into a toggle.
        holder.voiceProgress.setOnTouchListener((view, event) -> {
            toggleSelection(item.id);
            return true;
        });
        holder.itemView.setOnLongClickListener(view -> {
            toggleSelection(item.id);
            return true;
        });
    }

    /**
     * Set.add returns false when the id was already present, and that case removes it, so each
     * call flips the id. A full rebind is needed because every row's indicator may need updating.
     */
    private void toggleSelection(String id) {
        if (!selectionMode || id == null || id.isEmpty()) return;
        if (!selectedIds.add(id)) selectedIds.remove(id);
        notifyDataSetChanged();
        notifySelectionChanged();
    }

    private void notifySelectionChanged() {
        if (selectionListener != null) selectionListener.onSelectionChanged(selectedIds.size());
    }

    /**
     * Local means a file: or content: scheme; these URIs are loaded as they are and count as ready
     * for playback.
     */
    private static boolean isLocalMedia(String source) {
        return source != null && (source.startsWith("file:") || source.startsWith("content:"));
    }

    /**
     * Weighted luminance from 0 to 1; anything under 0.55 counts as dark and gets white text. Pure
     * white scores 1.0 and pure black 0.
     */
    private static boolean isDarkColor(int color) {
        double luminance = (0.299 * android.graphics.Color.red(color)
                + 0.587 * android.graphics.Color.green(color)
                + 0.114 * android.graphics.Color.blue(color)) / 255;
        return luminance < 0.55;
    }

    /**
     * Null becomes an empty string; local and absolute http(s) sources pass through, and anything
     * else is taken as a path on the API base.
     */
    public static String mediaSource(String value) {
        if (value == null) return "";
        if (value.startsWith("file:") || value.startsWith("content:")
                || value.startsWith("http://") || value.startsWith("https://")) return value;
        return BuildConfig.DEFAULT_API + value;
    }

    private String displayText(ChatMessage item) { return item.text; }

    /**
     * A tap on the current message toggles pause and play once it is prepared, and is ignored
     * while preparing. Any other message stops the current player first and starts a new
     * asynchronous prepare.
     */
    private void playVoice(ChatMessage item, int position) {
        if (item.id.equals(playingMessageId) && player != null) {
            if (voicePreparing || !voicePrepared) return;
            try {
                if (player.isPlaying()) player.pause(); else player.start();
                notifyItemChanged(position);
                // Restarts the ticker after a resume; after a pause its first run repaints once
                // and does not re-post.
                playbackHandler.post(playbackProgress);
            } catch (Exception error) {
                android.util.Log.e("DLVoice", "Unable to toggle prepared voice message " + item.id, error);
                stopVoice(false);
            }
            return;
        }
        stopVoice(false);
        try {
            MediaPlayer next = new MediaPlayer();
            // State is assigned before any call that can throw, so the catch block's stopVoice
            // releases this player.
            player = next;
            playingMessageId = item.id;
            playingPosition = position;
            voicePreparing = true;
            voicePrepared = false;
            next.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION).build());
            next.setOnPreparedListener(mp -> {
                // Callbacks from a player that has since been replaced, or for another message,
                // are dropped.
                if (player != next || !item.id.equals(playingMessageId)) return;
                voicePreparing = false;
                voicePrepared = true;
                // Speed, played mark and proximity routing are applied before start so playback
                // begins at the chosen speed and route.
                applyPlaybackSpeed();
                markVoicePlayed(playbackContext, item.id);
                startProximity(playbackContext);
                mp.start();
                notifyItemChanged(playingPosition);
                playbackHandler.post(playbackProgress);
            });
            next.setOnCompletionListener(mp -> {
                if (player != next) return;
                // The row index is saved before stopVoice resets it to -1, so auto-advance
                // searches from the finished message.
                int completed = playingPosition;
                markVoicePlayed(playbackContext, item.id);
                stopVoice(false);
                playNextVoice(completed);
            });
            // Returning true marks the error handled, so MediaPlayer does not then call the
            // completion listener and auto-advance.
            next.setOnErrorListener((mp, what, extra) -> {
                if (player != next) return true;
                android.util.Log.e("DLVoice",
                        "Voice playback failed id=" + item.id + " what=" + what + " extra=" + extra
                                + " source=" + mediaSource(item.mediaUrl));
                if (playbackContext != null) {
                    android.widget.Toast.makeText(playbackContext, "语音播放失败",
                            android.widget.Toast.LENGTH_SHORT).show();
                }
                stopVoice(false);
                return true;
            });
            // setDataSource can throw for a bad source; the catch below then logs, shows a toast
            // and resets the state.
            next.setDataSource(mediaSource(item.mediaUrl));
            next.prepareAsync();
            // Repaints the row so it shows the preparing label until onPrepared fires.
            notifyItemChanged(position);
        } catch (Exception error) {
            android.util.Log.e("DLVoice", "Unable to prepare voice message " + item.id, error);
            if (playbackContext != null) {
                android.widget.Toast.makeText(playbackContext, "语音播放失败",
                        android.widget.Toast.LENGTH_SHORT).show();
            }
            stopVoice(false);
        }
    }

    private void cyclePlaybackSpeed(ChatMessage item, int position) {
        // Cycles 1 → 1.5 → 2 → 1; the thresholds sit between those values, so an exact float
        // comparison is not needed.
        playbackSpeed = playbackSpeed < 1.25f ? 1.5f : playbackSpeed < 1.75f ? 2f : 1f;
        if (item.id.equals(playingMessageId) && player != null) {
            applyPlaybackSpeed();
            notifyItemChanged(position);
        } else {
            playVoice(item, position);
        }
    }

    /**
     * If the player rejects the parameters, the speed falls back to 1 so the label matches what is
     * heard.
     */
    private void applyPlaybackSpeed() {
        if (player == null) return;
        try { player.setPlaybackParams(new PlaybackParams().setSpeed(playbackSpeed).setPitch(1f)); }
        catch (Exception ignored) { playbackSpeed = 1f; }
    }

    /**
     * Auto-plays the next voice message from someone else below the finished one, skipping
     * recalled ones. A local one plays at once; an encrypted one is downloaded and queued for
     * mediaReady. Other remote voice rows are passed over and the search goes on.
     */
    private void playNextVoice(int completedPosition) {
        for (int i = completedPosition + 1; i < items.size(); i++) {
            ChatMessage next = items.get(i);
            if (!"voice".equals(next.messageType) || next.recalled || next.from.equals(selfId)) continue;
            if (isLocalMedia(next.mediaUrl)) {
                playVoice(next, i);
                return;
            }
            // Encrypted voice has to be downloaded first; playback starts in mediaReady.
            if (next.encrypted && !next.mediaKey.isEmpty()) {
                pendingAutoplayMessageId = next.id;
                if (mediaDownloadListener != null) mediaDownloadListener.onDownload(next);
                return;
            }
        }
    }

    /**
     * The playback position in milliseconds, or 0 when there is no player or it throws.
     */
    private int safePosition() {
        try { return player == null ? 0 : player.getCurrentPosition(); }
        catch (Exception ignored) { return 0; }
    }

    /**
     * Reports playing only after preparation; calling isPlaying on a player in the wrong state can
     * throw, which is read as not playing.
     */
    private boolean isVoicePlaying() {
        if (player == null || !voicePrepared) return false;
        try { return player.isPlaying(); }
        catch (Exception ignored) { return false; }
    }

    /**
     * Only 1.5 and 2 get their own labels; every other value shows as 1×, matching the values
     * cyclePlaybackSpeed produces.
     */
    private String formatSpeed(float speed) {
        return speed == 1.5f ? "1.5×" : speed == 2f ? "2×" : "1×";
    }

    /**
     * The stored value is newline-joined ids keyed by selfId. Padding it with newlines lets every
     * id, first and last included, be matched as a whole token: "a\nb" becomes "\na\nb\n", which
     * contains "\nb\n" but not an id that is only part of b.
     */
    private boolean isVoicePlayed(Context context, String id) {
        if (context == null || id == null || id.isEmpty()) return false;
        String key = "\n" + context.getSharedPreferences("near_chat", Context.MODE_PRIVATE)
                .getString("played_voice_" + selfId, "") + "\n";
        return key.contains("\n" + id + "\n");
    }

    /**
     * Appends the id once; when the stored string passes 16,000 characters, everything up to the
     * first newline is cut, dropping the oldest id before the new one is added.
     */
    private void markVoicePlayed(Context context, String id) {
        if (context == null || id == null || id.isEmpty() || isVoicePlayed(context, id)) return;
        android.content.SharedPreferences preferences =
                context.getSharedPreferences("near_chat", Context.MODE_PRIVATE);
        String value = preferences.getString("played_voice_" + selfId, "");
        if (value.length() > 16_000) value = value.substring(value.indexOf('\n') + 1);
        preferences.edit().putString("played_voice_" + selfId, value.isEmpty() ? id : value + "\n" + id).apply();
    }

    /**
     * Registers the proximity listener for the current playback and starts on the speaker;
     * stopVoice unregisters it and clears the sensor fields.
     */
    private void startProximity(Context context) {
        if (context == null) return;
        playbackContext = context.getApplicationContext();
        sensorManager = (SensorManager) playbackContext.getSystemService(Context.SENSOR_SERVICE);
        proximitySensor = sensorManager == null ? null
                : sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (sensorManager != null && proximitySensor != null) {
            sensorManager.registerListener(proximityListener, proximitySensor,
                    SensorManager.SENSOR_DELAY_NORMAL);
        }
        routeVoice(false);
    }

    /**
     * Puts audio in communication mode, then picks the earpiece when near and the speaker
     * otherwise. On API 31 and above, the communication device is set or cleared as well. Routing
     * failures are ignored so playback continues.
     */
    private void routeVoice(boolean near) {
        if (playbackContext == null) return;
        AudioManager manager = (AudioManager) playbackContext.getSystemService(Context.AUDIO_SERVICE);
        if (manager == null) return;
        try {
            manager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                if (near) {
                    for (AudioDeviceInfo device : manager.getAvailableCommunicationDevices()) {
                        if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_EARPIECE) {
                            manager.setCommunicationDevice(device);
                            break;
                        }
                    }
                } else {
                    manager.clearCommunicationDevice();
                }
            }
            manager.setSpeakerphoneOn(!near);
        } catch (Exception ignored) { }
    }

    /**
     * Single teardown path: releases the player, stops the ticker and sensor, returns audio to
     * normal mode and repaints the row that was playing. Only release resets the speed.
     */
    private void stopVoice(boolean resetSpeed) {
        int previous = playingPosition;
        playbackHandler.removeCallbacks(playbackProgress);
        if (player != null) { try { player.release(); } catch (Exception ignored) { } }
        player = null;
        voicePreparing = false;
        voicePrepared = false;
        playingMessageId = "";
        playingPosition = -1;
        if (sensorManager != null) {
            try { sensorManager.unregisterListener(proximityListener); } catch (Exception ignored) { }
        }
        sensorManager = null;
        proximitySensor = null;
        if (playbackContext != null) {
            AudioManager manager = (AudioManager) playbackContext.getSystemService(Context.AUDIO_SERVICE);
            if (manager != null) try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) manager.clearCommunicationDevice();
                // Restore normal audio routing once playback ends.
                manager.setSpeakerphoneOn(false);
                manager.setMode(AudioManager.MODE_NORMAL);
            } catch (Exception ignored) { }
        }
        if (resetSpeed) playbackSpeed = 1f;
        // The bounds check covers a list that shrank since playback started.
        if (previous >= 0 && previous < items.size()) notifyItemChanged(previous);
    }

    /**
     * Clears any queued auto-play first, so a download finishing after this call will not start
     * playback.
     */
    public void release() {
        pendingAutoplayMessageId = "";
        stopVoice(true);
        playbackContext = null;
    }

    /**
     * Row count is the list size; there are no header or footer rows.
     */
    @Override public int getItemCount() { return items.size(); }

    /** Opens the other participant's profile from the avatar. */
    private static final class ProfileClickListener implements View.OnClickListener {
        /**
         * The listener stores its own copies of the name, username and avatar URL, so it does not
         * read adapter fields that change later.
         */
        private final String displayName;
        private final String username;
        private final String avatarUrl;

        ProfileClickListener(String displayName, String username, String avatarUrl) {
            this.displayName = displayName;
            this.username = username;
            this.avatarUrl = avatarUrl;
        }

        @Override public void onClick(View view) {
            openFriendProfile(view, displayName, username, avatarUrl);
        }
    }

    /**
     * Holds the message so the dialog reads its name, MIME type and URL at tap time.
     */
    private static final class FileClickListener implements View.OnClickListener {
        private final ChatMessage message;

        FileClickListener(ChatMessage message) {
            this.message = message;
        }

        @Override public void onClick(View view) { openAttachment(view, message); }
    }

    /** A file message: open it with an app that can, or save it to Downloads. */
    static void openAttachment(View view, ChatMessage message) {
        Context context = view.getContext();
        String source = mediaSource(message.mediaUrl);
        new androidx.appcompat.app.AlertDialog.Builder(context)
                .setTitle(message.fileName.isEmpty() ? "文件" : message.fileName)
                .setItems(new String[] {"打开", "保存到下载目录"}, (dialog, which) -> {
                    if (which == 1) {
                        saveAttachment(context, message);
                        return;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW)
                            .setDataAndType(android.net.Uri.parse(source),
                                    message.mediaMime.isEmpty() ? "*/*" : message.mediaMime)
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        context.startActivity(intent);
                    } catch (android.content.ActivityNotFoundException e) {
                        android.widget.Toast.makeText(context, "没有可以打开此文件的应用", android.widget.Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    /** Saves a server file to Downloads; a local one is already on the device. */
    static void saveAttachment(Context context, ChatMessage message) {
        // Only sources under the API base are downloaded; local and other absolute URLs get a
        // toast and no request.
        String source = mediaSource(message.mediaUrl);
        String result;
        if (!source.startsWith(BuildConfig.DEFAULT_API)) {
            result = "文件已在本机";
        } else {
            try {
                // Without a file name, a timestamp name is used so the request still has a
                // destination.
                String name = message.fileName.isEmpty()
                        ? "DL-chat-" + System.currentTimeMillis() : message.fileName;
                android.app.DownloadManager.Request request = new android.app.DownloadManager.Request(android.net.Uri.parse(source));
                request.setTitle(name);
                request.setNotificationVisibility(android.app.DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                request.setDestinationInExternalPublicDir(android.os.Environment.DIRECTORY_DOWNLOADS, name);
                ((android.app.DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE)).enqueue(request);
                result = "正在保存到下载目录";
            } catch (Exception e) {
                result = "保存失败";
            }
        }
        android.widget.Toast.makeText(context, result, android.widget.Toast.LENGTH_SHORT).show();
    }

    /**
     * Starts the profile screen with the three values as extras; the username is whatever
     * setOtherUsername last stored, or null before it is called.
     */
    static void openFriendProfile(View view, String displayName, String username, String avatarUrl) {
        Context context = view.getContext();
        Intent intent = new Intent(context, FriendProfileActivity.class);
        intent.putExtra("display_name", displayName);
        intent.putExtra("username", username);
        intent.putExtra("avatar_url", avatarUrl);
        context.startActivity(intent);
    }

    /**
     * Read during bind for the profile listener; setOtherUsername turns null into an empty string.
     */
    private String otherUsername;

    static final class Holder extends RecyclerView.ViewHolder {
        final TextView text;
        final TextView meta;
        final LinearLayout replyContainer;
        final TextView replyText;
        final TextView avatar;
        final ImageView avatarImage;
        final ImageView mediaPreview;
        final FrameLayout mediaContainer;
        final TextView playOverlay;
        final TextView voiceButton;
        final LinearLayout voiceContainer;
        final SeekBar voiceProgress;
        final TextView voiceSpeed;
        final TextView voiceUnreadDot;
        final LinearLayout uploadProgressBox;
        final ProgressBar uploadProgressBar;
        final TextView uploadProgressText;
        final TextView selectionIndicator;
        /**
         * Looks up every child view once per holder so binding does not search the view tree on
         * each bind.
         */
        Holder(View itemView) {
            super(itemView);
            text = itemView.findViewById(R.id.messageText);
            meta = itemView.findViewById(R.id.messageMeta);
            replyContainer = itemView.findViewById(R.id.replyContainer);
            replyText = itemView.findViewById(R.id.replyText);
            avatar = itemView.findViewById(R.id.messageAvatar);
            avatarImage = itemView.findViewById(R.id.messageAvatarImage);
            mediaPreview = itemView.findViewById(R.id.mediaPreview);
            mediaContainer = itemView.findViewById(R.id.mediaContainer);
            playOverlay = itemView.findViewById(R.id.playOverlay);
            voiceButton = itemView.findViewById(R.id.voiceButton);
            voiceContainer = itemView.findViewById(R.id.voiceContainer);
            voiceProgress = itemView.findViewById(R.id.voiceProgress);
            voiceSpeed = itemView.findViewById(R.id.voiceSpeed);
            voiceUnreadDot = itemView.findViewById(R.id.voiceUnreadDot);
            uploadProgressBox = itemView.findViewById(R.id.uploadProgressBox);
            uploadProgressBar = itemView.findViewById(R.id.uploadProgressBar);
            uploadProgressText = itemView.findViewById(R.id.uploadProgressText);
            selectionIndicator = itemView.findViewById(R.id.selectionIndicator);
        }
    }

    /**
     * Null is stored as an empty string.
     */
    public void setOtherUsername(String username) {
        otherUsername = username == null ? "" : username;
    }

    /**
     * Bubble width grows by 1 dp per second of audio, clamped to 1..60 s. Example: 10 s at density
     * 2 gives (180 + 10) × 2 = 380 px.
     */
    private void updateVoiceBubbleWidth(Holder holder, ChatMessage item) {
        LinearLayout container = holder.voiceContainer;
        if (container == null) return;
        float density = container.getResources().getDisplayMetrics().density;
        int duration = Math.min(60, Math.max(1, item.duration));
        int widthDp = 180 + duration;
        int widthPx = Math.round(widthDp * density);
        ViewGroup.LayoutParams params = container.getLayoutParams();
        if (params != null) {
            params.width = widthPx;
            container.setLayoutParams(params);
        }
    }

    /**
     * Matches either the server id or the client-side id, so a message can be found before and
     * after the server assigns its id; null returns null.
     */
    public ChatMessage messageById(String id) {
        if (id == null) return null;
        for (ChatMessage item : items) {
            if (id.equals(item.id) || id.equals(item.clientId)) return item;
        }
        return null;
    }

    /**
     * A new list holding the pending messages in list order; the messages themselves are shared
     * with the adapter.
     */
    public List<ChatMessage> pendingSnapshot() {
        List<ChatMessage> pending = new ArrayList<>();
        for (ChatMessage item : items) if (item.pending) pending.add(item);
        return pending;
    }

    /**
     * The target must not be null; only pending messages whose recipient equals it are returned.
     */
    public List<ChatMessage> pendingSnapshotForTarget(String target) {
        List<ChatMessage> pending = new ArrayList<>();
        for (ChatMessage item : items) {
            if (item.pending && target.equals(item.to)) pending.add(item);
        }
        return pending;
    }

    /**
     * Same id-or-clientId match as messageById, giving the row index or -1; the id must not be
     * null.
     */
    public int positionOfMessage(String id) {
        for (int index = 0; index < items.size(); index++) {
            ChatMessage item = items.get(index);
            if (id.equals(item.id) || id.equals(item.clientId)) return index;
        }
        return -1;
    }
}
