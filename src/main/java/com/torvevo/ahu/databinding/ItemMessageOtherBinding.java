/*
 * Binds the item_message_other layout, whose root is a LinearLayout, to eighteen typed child
 * views: TextViews, ImageViews, LinearLayouts, one FrameLayout, one ProgressBar and one SeekBar.
 * inflate parses the layout and passes its root to bind. bind looks up each child by id in a fixed
 * order and builds the binding through the private constructor, or throws naming the first id it
 * could not find. The fields have the same names and types as in the item_message_self binding,
 * though the two classes share no declared type beyond ViewBinding.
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
 * Instances come only from bind, so every field of an existing binding refers to a view that was
 * found.
 */
public final class ItemMessageOtherBinding implements ViewBinding {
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
   * Parameters follow the field order, and the call in bind must pass them in the same positions.
   * Many of them are TextViews, so swapping two of those would still compile but bind the wrong
   * views.
   */
  private ItemMessageOtherBinding(@NonNull LinearLayout rootView,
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
   * The covariant LinearLayout return lets callers use the root's concrete type without casting.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemMessageOtherBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a container and stays detached until a
    // caller adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemMessageOtherBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is forced to false so parent only supplies layout params; the flag below decides
    // whether the view is added.
    View root = inflater.inflate(R.layout.item_message_other, parent, false);
    // A true flag requires a non-null parent, because addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemMessageOtherBinding bind(@NonNull View rootView) {
    // Leaves the block with id set to the first view that is missing.
    int id;
    // Lookups follow the field order, mediaContainer first and voiceUnreadDot last. With replyText
    // and voiceSpeed both absent, the error names replyText because it is checked earlier.
    missingId: {
      id = R.id.mediaContainer;
      // findChildViewById is generic, so the type check happens at this assignment; a view with
      // this id of another class throws ClassCastException rather than giving null.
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

      // Only a LinearLayout root passes this cast; any other root type throws ClassCastException
      // after all eighteen lookups have succeeded.
      return new ItemMessageOtherBinding((LinearLayout) rootView, mediaContainer, mediaPreview,
          messageAvatar, messageAvatarImage, messageMeta, messageText, playOverlay, replyContainer,
          replyText, selectionIndicator, uploadProgressBar, uploadProgressBox, uploadProgressText,
          voiceButton, voiceContainer, voiceProgress, voiceSpeed, voiceUnreadDot);
    }
    // Reached only by a break. getResourceName expands the id left by the break into its
    // package:type/entry name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    // The failure is reported as a NullPointerException, so callers that catch it see a missing
    // view rather than a null result.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
