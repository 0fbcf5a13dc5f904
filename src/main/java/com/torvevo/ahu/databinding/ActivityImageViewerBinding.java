/*
 * Binds the activity_image_viewer layout to typed fields. inflate parses the layout and passes its
 * root to bind, which finds the close button and the image by id. bind then either returns a
 * binding holding them or throws, naming the first id it could not find.
 */
package com.torvevo.ahu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvevo.ahu.R;

public final class ActivityImageViewerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView closeImageButton;

  @NonNull
  public final ImageView fullImage;

  private ActivityImageViewerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView closeImageButton, @NonNull ImageView fullImage) {
    this.rootView = rootView;
    this.closeImageButton = closeImageButton;
    this.fullImage = fullImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityImageViewerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so the inflater can still take layout params from parent, while
    // adding the view is left to the flag below.
    View root = inflater.inflate(R.layout.activity_image_viewer, parent, false);
    // A true flag needs a non-null parent, because addView is called on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityImageViewerBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    missingId: {
      id = R.id.closeImageButton;
      TextView closeImageButton = ViewBindings.findChildViewById(rootView, id);
      if (closeImageButton == null) {
        break missingId;
      }

      id = R.id.fullImage;
      ImageView fullImage = ViewBindings.findChildViewById(rootView, id);
      if (fullImage == null) {
        break missingId;
      }

      // The root must itself be a FrameLayout, or this cast throws ClassCastException instead of
      // the missing-view error.
      return new ActivityImageViewerBinding((FrameLayout) rootView, closeImageButton, fullImage);
    }
    // This is reached only through a break. getResourceName turns the id left by the break into
    // its full package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
