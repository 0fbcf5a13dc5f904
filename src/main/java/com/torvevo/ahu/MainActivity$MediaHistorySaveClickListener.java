/*
 * Save-button click listener for one media-history row: it keeps the row index given at creation
 * and passes it to the handler's onSave on each click.
 */
package com.torvevo.ahu;

import android.view.View;

/**
 * 媒体历史项保存按钮点击处理
 */
final class MainActivity$MediaHistorySaveClickListener implements View.OnClickListener {
    private final MainActivity$MediaHistoryHandler handler;
    private final int index;

    MainActivity$MediaHistorySaveClickListener(MainActivity$MediaHistoryHandler handler, int index) {
        this.handler = handler;
        this.index = index;
    }

    @Override
    public void onClick(View v) {
        this.handler.onSave(this.index);
    }
}
