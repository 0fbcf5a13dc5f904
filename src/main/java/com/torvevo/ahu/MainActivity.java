package com.torvevo.ahu;

import android.app.DownloadManager;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.bumptech.glide.Glide;
import com.torvevo.ahu.databinding.ActivityMainBinding;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's one main screen: auth, friends, chat, settings and calls are views of
 * activity_main shown one at a time.
 */
public final class MainActivity extends AppCompatActivity {
    /** A choice in an action sheet, by its position. */
    interface ActionSheetHandler {
        void onAction(int which);
    }

    private static volatile boolean visible;

    /** True while the activity is resumed; the service and push skip notifications then. */
    public static boolean isVisible() {
        return visible;
    }

    ActivityMainBinding binding;
    SharedPreferences preferences;
    final ApiClient api = new ApiClient();
    MessageCache cache;
    PendingMessageStore pendingStore;
    E2eeManager e2ee;
    final MessageAdapter adapter = new MessageAdapter();
    String selfId = "";
    /** The friend whose conversation is open, or "". */
    String activeFriendId = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMainBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        preferences = getSharedPreferences("near_chat", MODE_PRIVATE);
        cache = new MessageCache(this);
        pendingStore = new PendingMessageStore(preferences);
        e2ee = new E2eeManager(this);
        binding.messageList.setLayoutManager(new LinearLayoutManager(this));
        binding.messageList.setAdapter(adapter);
        showScreen(binding.authScreen);
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onPause() {
        visible = false;
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adapter.release();
        super.onDestroy();
    }

    /** Shows one of the full-screen views and hides the others. */
    void showScreen(View screen) {
        View[] screens = {binding.authScreen, binding.friendsScreen, binding.chatScreen,
                binding.settingsScreen};
        for (View view : screens) view.setVisibility(view == screen ? View.VISIBLE : View.GONE);
    }

    void toast(String message) {
        runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_SHORT).show());
    }

    /** The search sheet of the open conversation: text, images, videos, files. */
    void showSearchSheet() {
        MainActivity$SearchCategoryHandler handler = new MainActivity$SearchCategoryHandler(this);
        new AlertDialog.Builder(this)
                .setTitle("查找聊天记录")
                .setItems(new String[] {"文字", "图片", "视频", "文件"},
                        (dialog, which) -> handler.onAction(which))
                .show();
    }

    void showTextSearchDialog() {
        EditText input = new EditText(this);
        input.setHint("搜索聊天记录");
        new AlertDialog.Builder(this)
                .setTitle("搜索")
                .setView(input)
                .setPositiveButton("搜索", (dialog, which) -> searchMessages(input.getText().toString().trim()))
                .setNegativeButton("取消", null)
                .show();
    }

    /** Searches the local cache and the server; the results are merged by id. */
    void searchMessages(String query) {
        if (query.isEmpty() || activeFriendId.isEmpty()) return;
        String friendId = activeFriendId;
        cache.search(selfId, friendId, query, local -> api.searchMessages(friendId, query, new ApiClient.Result() {
            @Override public void onSuccess(JSONObject data) {
                List<ChatMessage> found = new ArrayList<>(local);
                JSONArray items = data.optJSONArray("messages");
                for (int i = 0; items != null && i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    if (item != null && !item.optBoolean("encrypted")) found.add(new ChatMessage(item));
                }
                runOnUiThread(() -> showSearchResults(query, found));
            }

            @Override public void onError(String message) {
                runOnUiThread(() -> showSearchResults(query, local));
            }
        }));
    }

    private void showSearchResults(String query, List<ChatMessage> found) {
        Map<String, ChatMessage> unique = new LinkedHashMap<>();
        for (ChatMessage message : found) unique.putIfAbsent(message.id, message);
        List<ChatMessage> results = new ArrayList<>(unique.values());
        if (results.isEmpty()) {
            toast("没有找到“" + query + "”");
            return;
        }
        String[] labels = new String[results.size()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = results.get(i).sender + "：" + results.get(i).text;
        }
        MainActivity$TextHistoryHandler handler = new MainActivity$TextHistoryHandler(this, results);
        new AlertDialog.Builder(this)
                .setTitle("搜索结果")
                .setItems(labels, (dialog, which) -> handler.onAction(which))
                .show();
    }

    /** Lists the open conversation's messages of one type (image, video or file). */
    void showMediaHistory(String type, String title) {
        List<ChatMessage> messages = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            ChatMessage message = adapter.getMessage(i);
            if (type.equals(message.messageType) && !message.recalled) messages.add(message);
        }
        if (messages.isEmpty()) {
            toast("没有" + title);
            return;
        }
        MainActivity$MediaHistoryHandler handler = new MainActivity$MediaHistoryHandler(this, messages);
        float density = getResources().getDisplayMetrics().density;
        int padding = Math.round(12 * density);
        LinearLayout list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(list);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(title).setView(scroll)
                .setNegativeButton("关闭", null).create();
        for (int i = 0; i < messages.size(); i++) {
            final int position = i;
            ChatMessage message = messages.get(i);
            LinearLayout row = new LinearLayout(this);
            row.setPadding(padding, padding / 2, padding, padding / 2);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            if (handler.isVisual(i)) {
                ImageView thumbnail = new ImageView(this);
                thumbnail.setScaleType(ImageView.ScaleType.CENTER_CROP);
                int size = Math.round(56 * density);
                row.addView(thumbnail, new LinearLayout.LayoutParams(size, size));
                handler.bindThumbnail(thumbnail, i);
            }
            TextView label = new TextView(this);
            label.setPadding(padding, 0, padding, 0);
            label.setText((message.fileName.isEmpty() ? title : message.fileName) + "\n" + message.time);
            row.addView(label, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
            TextView save = new TextView(this);
            save.setText("保存");
            save.setTextColor(0xff5b4fe0);
            save.setPadding(padding, padding, 0, padding);
            save.setOnClickListener(new MainActivity$MediaHistorySaveClickListener(handler, i));
            row.addView(save);
            row.setOnClickListener(view -> {
                dialog.dismiss();
                handler.onAction(position);
            });
            list.addView(row);
        }
        dialog.show();
    }

    void bindHistoryThumbnail(ImageView imageView, ChatMessage message) {
        Glide.with(this).load(MessageAdapter.mediaSource(message.mediaUrl)).centerCrop().into(imageView);
    }

    /** Scrolls the conversation to the message, when it is loaded there. */
    void locateHistoryMessage(ChatMessage message) {
        int position = adapter.positionOfMessage(message.id);
        if (position < 0) {
            toast("这条消息不在当前聊天记录中");
            return;
        }
        binding.messageList.scrollToPosition(position);
    }

    /** Saves a server file to Downloads; a local one is already on the device. */
    void saveHistoryMessage(ChatMessage message) {
        String source = MessageAdapter.mediaSource(message.mediaUrl);
        if (!source.startsWith(BuildConfig.DEFAULT_API)) {
            toast("文件已在本机");
            return;
        }
        try {
            String name = message.fileName.isEmpty()
                    ? "DL-chat-" + System.currentTimeMillis() : message.fileName;
            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(source));
            request.setTitle(name);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
            ((DownloadManager) getSystemService(DOWNLOAD_SERVICE)).enqueue(request);
            toast("正在保存到下载目录");
        } catch (Exception e) {
            toast("保存失败");
        }
    }
}
