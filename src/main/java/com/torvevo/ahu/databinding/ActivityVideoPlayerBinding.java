/*
 * Binds the activity_video_player layout to typed fields for a close button, a progress bar and a
 * media3 PlayerView. inflate parses the layout and passes its root to bind, which checks the three
 * ids in a fixed order. bind either returns a binding or throws, naming the first missing id. The
 * fields are final and set once in the private constructor, which only bind calls.
 */
package com.torvevo.ahu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.media3.ui.PlayerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvevo.ahu.R;

public final class ActivityVideoPlayerBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView closeVideoButton;

  @NonNull
  public final ProgressBar videoProgress;

  @NonNull
  public final PlayerView videoView;

  private ActivityVideoPlayerBinding(@NonNull FrameLayout rootView,
      @NonNull TextView closeVideoButton, @NonNull ProgressBar videoProgress,
      @NonNull PlayerView videoView) {
    this.rootView = rootView;
    this.closeVideoButton = closeVideoButton;
    this.videoProgress = videoProgress;
    this.videoView = videoView;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflated root gets no layout params from a container and is left
    // unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVideoPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false at this step, so adding to parent happens only afterwards and only
    // when the flag asks for it.
    View root = inflater.inflate(R.layout.activity_video_player, parent, false);
    // A true flag with a null parent fails here, so attaching needs a real container.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVideoPlayerBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Lookups run as closeVideoButton, then videoProgress, then videoView. If both videoProgress
    // and videoView are absent, the error names videoProgress.
    missingId: {
      id = R.id.closeVideoButton;
      TextView closeVideoButton = ViewBindings.findChildViewById(rootView, id);
      if (closeVideoButton == null) {
        break missingId;
      }

      id = R.id.videoProgress;
      ProgressBar videoProgress = ViewBindings.findChildViewById(rootView, id);
      if (videoProgress == null) {
        break missingId;
      }

      id = R.id.videoView;
      // findChildViewById is generic, so the PlayerView type is checked at this assignment; a view
      // with this id of another class throws ClassCastException rather than reaching the null
      // check.
      PlayerView videoView = ViewBindings.findChildViewById(rootView, id);
      if (videoView == null) {
        break missingId;
      }

      // A root that is not a FrameLayout fails this cast with ClassCastException, not with the
      // missing-view error below.
      return new ActivityVideoPlayerBinding((FrameLayout) rootView, closeVideoButton,
          videoProgress, videoView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
