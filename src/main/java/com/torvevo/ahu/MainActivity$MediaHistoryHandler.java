/*
 * Backs a media-history list by index: each call reads the message at that position in the shared
 * list and hands it to the activity to bind a thumbnail, locate it in the chat or save it.
 */
package com.torvevo.ahu;

import android.widget.ImageView;

import java.util.List;

/**
 * 聊天媒体历史项处理（缩略图、定位消息与保存）
 */
final class MainActivity$MediaHistoryHandler implements MainActivity.ActionSheetHandler {
    private final MainActivity activity;
    private final List<ChatMessage> messages;

    MainActivity$MediaHistoryHandler(MainActivity activity, List<ChatMessage> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    public boolean isVisual(int position) {
        String type = this.messages.get(position).messageType;

        // Only the image and video types count as visual, so any other type, including a null
        // type, returns false.
        if ("image".equals(type)) return true;
        if ("video".equals(type)) return true;

        return false;
    }

    public void bindThumbnail(ImageView imageView, int position) {
        ChatMessage message = this.messages.get(position);
        activity.bindHistoryThumbnail(imageView, message);
    }

    @Override
    public void onAction(int position) {
        ChatMessage message = this.messages.get(position);
        activity.locateHistoryMessage(message);
    }

    public void onSave(int position) {
        ChatMessage message = this.messages.get(position);
        activity.saveHistoryMessage(message);
    }
}
