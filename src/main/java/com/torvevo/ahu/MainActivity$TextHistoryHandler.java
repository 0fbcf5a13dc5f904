/*
 * Handles taps in a text-search result sheet: the chosen position indexes the supplied message
 * list, and the activity is asked to locate that message in the chat.
 */
package com.torvevo.ahu;

import java.util.List;

final class MainActivity$TextHistoryHandler implements MainActivity.ActionSheetHandler {
    private final MainActivity activity;
    private final List<ChatMessage> messages;

    MainActivity$TextHistoryHandler(MainActivity activity, List<ChatMessage> messages) {
        this.activity = activity;
        this.messages = messages;
    }

    @Override
    public void onAction(int position) {
        ChatMessage message = this.messages.get(position);
        activity.locateHistoryMessage(message);
    }
}
