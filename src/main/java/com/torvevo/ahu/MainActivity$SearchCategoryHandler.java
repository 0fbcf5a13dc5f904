package com.torvevo.ahu;

final class MainActivity$SearchCategoryHandler implements MainActivity.ActionSheetHandler {
    private final MainActivity activity;

    MainActivity$SearchCategoryHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAction(int which) {
        MainActivity act = this.activity;
        if (which == 0) {
            act.showTextSearchDialog();
            return;
        }
        // Any value other than 0, 1 or 2 falls through to the file history, since there is no
        // range check.
        if (which == 1) {
            act.showMediaHistory("image", "图片");
        } else if (which == 2) {
            act.showMediaHistory("video", "视频");
        } else {
            act.showMediaHistory("file", "文件");
        }
    }
}
