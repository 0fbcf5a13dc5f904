/*
 * Binds the item_message_self layout, whose root is a LinearLayout, to eighteen typed child views:
 * TextViews, ImageViews, LinearLayouts, one FrameLayout, one ProgressBar and one SeekBar. inflate
 * parses the layout and passes its root to bind. bind finds each child by id in a fixed order and
 * either constructs the binding or throws with the name of the first id not found. Field names and
 * types match those of the item_message_other binding, but the two classes are separate and share
 * only ViewBinding.
 */
package com.torvevo.ahu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvevo.ahu.R;

/**
 * Instances are created only by bind, so any existing binding holds a found view in every field.
 */
public final class ItemMessageSelfBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout mediaContainer;

  @NonNull
  public final ImageView mediaPreview;

  @NonNull
  public final TextView messageAvatar;

  @NonNull
  public final ImageView messageAvatarImage;

  @NonNull
  public final TextView messageMeta;

  @NonNull
  public final TextView messageText;

  @NonNull
  public final TextView playOverlay;

  @NonNull
  public final LinearLayout replyContainer;

  @NonNull
  public final TextView replyText;

  @NonNull
  public final TextView selectionIndicator;

  @NonNull
  public final ProgressBar uploadProgressBar;

  @NonNull
  public final LinearLayout uploadProgressBox;

  @NonNull
  public final TextView uploadProgressText;

  @NonNull
  public final TextView voiceButton;

  @NonNull
  public final LinearLayout voiceContainer;

  @NonNull
  public final SeekBar voiceProgress;

  @NonNull
  public final TextView voiceSpeed;

  @NonNull
  public final TextView voiceUnreadDot;

  /**
   * Arguments arrive in field order, and bind must supply them in the same positions. Many share
   * the TextView type, so a swapped pair would still compile and bind the wrong views.
   */
  private ItemMessageSelfBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout mediaContainer, @NonNull ImageView mediaPreview,
      @NonNull TextView messageAvatar, @NonNull ImageView messageAvatarImage,
      @NonNull TextView messageMeta, @NonNull TextView messageText, @NonNull TextView playOverlay,
      @NonNull LinearLayout replyContainer, @NonNull TextView replyText,
      @NonNull TextView selectionIndicator, @NonNull ProgressBar uploadProgressBar,
      @NonNull LinearLayout uploadProgressBox, @NonNull TextView uploadProgressText,
      @NonNull TextView voiceButton, @NonNull LinearLayout voiceContainer,
      @NonNull SeekBar voiceProgress, @NonNull TextView voiceSpeed,
      @NonNull TextView voiceUnreadDot) {
    this.rootView = rootView;
    this.mediaContainer = mediaContainer;
    this.mediaPreview = mediaPreview;
    this.messageAvatar = messageAvatar;
    this.messageAvatarImage = messageAvatarImage;
    this.messageMeta = messageMeta;
    this.messageText = messageText;
    this.playOverlay = playOverlay;
    this.replyContainer = replyContainer;
    this.replyText = replyText;
    this.selectionIndicator = selectionIndicator;
    this.uploadProgressBar = uploadProgressBar;
    this.uploadProgressBox = uploadProgressBox;
    this.uploadProgressText = uploadProgressText;
    this.voiceButton = voiceButton;
    this.voiceContainer = voiceContainer;
    this.voiceProgress = voiceProgress;
    this.voiceSpeed = voiceSpeed;
    this.voiceUnreadDot = voiceUnreadDot;
  }

  /**
   * The LinearLayout return type narrows ViewBinding's getRoot, so callers need no cast to reach
   * the root.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageSelfBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent means the root gets no layout params from a container and is not attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageSelfBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach stays false during inflation so parent only shapes layout params; adding is left to
    // the flag below.
    View root = inflater.inflate(R.layout.item_message_self, parent, false);
    // This path needs a non-null parent, since addView is invoked on it directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageSelfBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Ids are checked in field order, from mediaContainer to voiceUnreadDot. If messageMeta and
    // voiceButton are both missing, the message names messageMeta because it comes first.
    missingId: {
      id = R.id.mediaContainer;
      // findChildViewById is generic, so the FrameLayout type is checked at this assignment; a
      // view with this id of another class throws ClassCastException instead of giving null.
      FrameLayout mediaContainer = ViewBindings.findChildViewById(rootView, id);
      if (mediaContainer == null) {
        break missingId;
      }

      id = R.id.mediaPreview;
      ImageView mediaPreview = ViewBindings.findChildViewById(rootView, id);
      if (mediaPreview == null) {
        break missingId;
      }

      id = R.id.messageAvatar;
      TextView messageAvatar = ViewBindings.findChildViewById(rootView, id);
      if (messageAvatar == null) {
        break missingId;
      }

      id = R.id.messageAvatarImage;
      ImageView messageAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (messageAvatarImage == null) {
        break missingId;
      }

      id = R.id.messageMeta;
      TextView messageMeta = ViewBindings.findChildViewById(rootView, id);
      if (messageMeta == null) {
        break missingId;
      }

      id = R.id.messageText;
      TextView messageText = ViewBindings.findChildViewById(rootView, id);
      if (messageText == null) {
        break missingId;
      }

      id = R.id.playOverlay;
      TextView playOverlay = ViewBindings.findChildViewById(rootView, id);
      if (playOverlay == null) {
        break missingId;
      }

      id = R.id.replyContainer;
      LinearLayout replyContainer = ViewBindings.findChildViewById(rootView, id);
      if (replyContainer == null) {
        break missingId;
      }

      id = R.id.replyText;
      TextView replyText = ViewBindings.findChildViewById(rootView, id);
      if (replyText == null) {
        break missingId;
      }

      id = R.id.selectionIndicator;
      TextView selectionIndicator = ViewBindings.findChildViewById(rootView, id);
      if (selectionIndicator == null) {
        break missingId;
      }

      id = R.id.uploadProgressBar;
      ProgressBar uploadProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBar == null) {
        break missingId;
      }

      id = R.id.uploadProgressBox;
      LinearLayout uploadProgressBox = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressBox == null) {
        break missingId;
      }

      id = R.id.uploadProgressText;
      TextView uploadProgressText = ViewBindings.findChildViewById(rootView, id);
      if (uploadProgressText == null) {
        break missingId;
      }

      id = R.id.voiceButton;
      TextView voiceButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceButton == null) {
        break missingId;
      }

      id = R.id.voiceContainer;
      LinearLayout voiceContainer = ViewBindings.findChildViewById(rootView, id);
      if (voiceContainer == null) {
        break missingId;
      }

      id = R.id.voiceProgress;
      SeekBar voiceProgress = ViewBindings.findChildViewById(rootView, id);
      if (voiceProgress == null) {
        break missingId;
      }

      id = R.id.voiceSpeed;
      TextView voiceSpeed = ViewBindings.findChildViewById(rootView, id);
      if (voiceSpeed == null) {
        break missingId;
      }

      id = R.id.voiceUnreadDot;
      TextView voiceUnreadDot = ViewBindings.findChildViewById(rootView, id);
      if (voiceUnreadDot == null) {
        break missingId;
      }

      // The root must be a LinearLayout; any other type fails this cast only after every child
      // lookup has succeeded.
      return new ItemMessageSelfBinding((LinearLayout) rootView, mediaContainer, mediaPreview,
          messageAvatar, messageAvatarImage, messageMeta, messageText, playOverlay, replyContainer,
          replyText, selectionIndicator, uploadProgressBar, uploadProgressBox, uploadProgressText,
          voiceButton, voiceContainer, voiceProgress, voiceSpeed, voiceUnreadDot);
    }
    // Reached only through a break. getResourceName turns the id left by the break into its full
    // package:type/entry name.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view surfaces as a NullPointerException carrying that name, not as a null binding.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
