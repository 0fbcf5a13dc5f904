/*
 * Builds a centred profile card in code from three string extras, each read through extra so that
 * a missing one becomes empty. The letter avatar is the default. When an avatar path is given, an
 * ImageView is inserted above it at index 0, the letter view is hidden, and Glide loads the image
 * circle-cropped. A text control at the bottom finishes the activity.
 */
package com.torvevo.ahu;

import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.CircleCrop;

/**
 * A friend's card, opened from a chat avatar: avatar, display name and username from the extras
 * that MessageAdapter.openFriendProfile puts.
 */
public final class FriendProfileActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String displayName = extra("display_name");
        String username = extra("username");
        String avatarUrl = extra("avatar_url");
        // Sizes are given in dp and multiplied by density. For example, 96 dp becomes 288 px on a
        // density-3 screen, and 64 dp of top padding becomes 192 px.
        float density = getResources().getDisplayMetrics().density;

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(0, Math.round(64 * density), 0, 0);
        int size = Math.round(96 * density);
        TextView avatar = new TextView(this);
        avatar.setBackgroundResource(R.drawable.bg_avatar);
        avatar.setGravity(Gravity.CENTER);
        avatar.setTextColor(0xffffffff);
        avatar.setTextSize(36);
        // An empty name shows a question mark; otherwise the first character is shown in upper
        // case, so "alice" shows "A".
        avatar.setText(displayName.isEmpty() ? "?" : displayName.substring(0, 1).toUpperCase());
        root.addView(avatar, new LinearLayout.LayoutParams(size, size));
        // With no avatar path the letter avatar stays visible; with one, the letter view stays in
        // the layout but is gone.
        if (!avatarUrl.isEmpty()) {
            ImageView image = new ImageView(this);
            root.addView(image, 0, new LinearLayout.LayoutParams(size, size));
            avatar.setVisibility(View.GONE);
            // The extra holds a path that is joined as plain text onto the build's default API
            // base before loading.
            Glide.with(this).load(BuildConfig.DEFAULT_API + avatarUrl).transform(new CircleCrop()).into(image);
        }
        TextView name = new TextView(this);
        name.setText(displayName);
        name.setTextSize(24);
        name.setTextColor(0xff1b1b1f);
        root.addView(name);
        TextView account = new TextView(this);
        // With no username the label is left empty instead of showing the prefix alone.
        account.setText(username.isEmpty() ? "" : "用户名：" + username);
        account.setTextColor(0xff7a7a85);
        root.addView(account);
        TextView close = new TextView(this);
        close.setText("返回");
        close.setTextColor(0xff5b4fe0);
        close.setPadding(0, Math.round(24 * density), 0, 0);
        close.setOnClickListener(view -> finish());
        root.addView(close);
        setContentView(root);
    }

    /**
     * Turns a missing extra into an empty string, so the isEmpty checks in onCreate never meet
     * null.
     */
    private String extra(String name) {
        String value = getIntent().getStringExtra(name);
        return value == null ? "" : value;
    }
}
