/*
 * Routes a choice from the search category sheet: index 0 opens the text search dialog, 1 and 2
 * open image and video history, and any other index falls back to file history.
 */
package com.torvevo.ahu;

final class MainActivity$SearchCategoryHandler implements MainActivity.ActionSheetHandler {
    private final MainActivity activity;

    MainActivity$SearchCategoryHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(int which) {
        if (which == 0) {
            activity.showTextSearchDialog();
            return;
        }
        if (which == 1) {
            activity.showMediaHistory("image", "图片");
        } else if (which == 2) {
            activity.showMediaHistory("video", "视频");
        } else {
            activity.showMediaHistory("file", "文件");
        }
    }
}
