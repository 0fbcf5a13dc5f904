/*
 * Shows one image full-screen. Glide loads whatever string the image_url extra holds into the
 * layout's image view, and the close button finishes the activity.
 */
package com.torvevo.ahu;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.torvevo.ahu.databinding.ActivityImageViewerBinding;

/**
 * Full-screen view of the one image passed as image_url (a server or local address).
 */
public final class ImageViewerActivity extends AppCompatActivity {
    /**
     * The key callers put the address under; onCreate reads it back with getStringExtra.
     */
    public static final String EXTRA_URL = "image_url";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityImageViewerBinding binding = ActivityImageViewerBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        binding.closeImageButton.setOnClickListener(view -> finish());
        Glide.with(this).load(getIntent().getStringExtra(EXTRA_URL)).into(binding.fullImage);
    }
}
