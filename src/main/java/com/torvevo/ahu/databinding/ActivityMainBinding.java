/*
 * Gives typed, non-null access to the views of the activity_main layout through one object, so
 * callers need not search by id or cast. A caller either uses one of the two inflate methods,
 * which build the tree from R.layout.activity_main and pass its root to bind, or calls bind
 * directly on a tree that already exists. bind looks up every id below the root in a fixed order
 * and stops at the first one it cannot find, reporting that id by resource name in a
 * NullPointerException. Only when every lookup succeeds does bind call the private constructor.
 * The resulting object holds nothing but final references set once.
 */
package com.torvevo.ahu.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.torvevo.ahu.R;
import com.torvevo.ahu.WaveformView;

import org.webrtc.SurfaceViewRenderer;

public final class ActivityMainBinding implements ViewBinding {
  /**
   * Kept private and handed out only through getRoot. It is the same view that was passed to bind,
   * cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView accountSecurityButton;

  @NonNull
  public final LinearLayout activeCallControls;

  @NonNull
  public final TextView addFriendButton;

  @NonNull
  public final LinearLayout attachmentPanel;

  @NonNull
  public final ProgressBar authProgress;

  @NonNull
  public final ScrollView authScreen;

  @NonNull
  public final TextView backButton;

  @NonNull
  public final TextView blacklistButton;

  @NonNull
  public final TextView callAcceptButton;

  /**
   * callAvatar is a TextView and callAvatarImage is a separate ImageView. bind requires both ids
   * to be present, so removing either from the layout makes every bind fail.
   */
  @NonNull
  public final TextView callAvatar;

  @NonNull
  public final ImageView callAvatarImage;

  /**
   * Bound as a LinearLayout, not a Button, so only layout and View methods are available on it
   * without a cast. cameraButton, imageButton, videoButton and videoCallButton are bound the same
   * way.
   */
  @NonNull
  public final LinearLayout callButton;

  @NonNull
  public final TextView callCameraButton;

  @NonNull
  public final TextView callDuration;

  @NonNull
  public final TextView callEndButton;

  @NonNull
  public final TextView callMuteButton;

  @NonNull
  public final TextView callName;

  @NonNull
  public final TextView callRejectButton;

  @NonNull
  public final FrameLayout callScreen;

  @NonNull
  public final TextView callSpeakerButton;

  @NonNull
  public final TextView callStatus;

  @NonNull
  public final TextView callSwitchCameraButton;

  @NonNull
  public final LinearLayout cameraButton;

  @NonNull
  public final TextView cancelReplyButton;

  @NonNull
  public final TextView changePasswordButton;

  @NonNull
  public final TextView chatAvatar;

  @NonNull
  public final ImageView chatAvatarImage;

  @NonNull
  public final TextView chatMenuButton;

  @NonNull
  public final TextView chatName;

  @NonNull
  public final LinearLayout chatScreen;

  @NonNull
  public final TextView chatStatus;

  @NonNull
  public final TextView connectionStatus;

  @NonNull
  public final LinearLayout contactContent;

  @NonNull
  public final ScrollView contactScroll;

  /**
   * Typed as plain View, so only View methods are reachable here. bind accepts any view class
   * under this id without a cast error.
   */
  @NonNull
  public final View contactsBadge;

  @NonNull
  public final TextView contactsTab;

  @NonNull
  public final TextView editAvatarButton;

  @NonNull
  public final TextView editNameButton;

  @NonNull
  public final TextView emojiButton;

  /**
   * This is android.widget.GridLayout, the platform class named in the imports, so the layout must
   * use that class or a subclass under this id.
   */
  @NonNull
  public final GridLayout emojiGrid;

  @NonNull
  public final ScrollView emojiPanel;

  @NonNull
  public final TextView emptyFriendsText;

  @NonNull
  public final TextView forgotPasswordButton;

  @NonNull
  public final LinearLayout friendList;

  @NonNull
  public final LinearLayout friendsScreen;

  @NonNull
  public final LinearLayout imageButton;

  @NonNull
  public final LinearLayout incomingCallControls;

  /**
   * A WebRTC SurfaceViewRenderer, like remoteVideoView. The binding only locates it and makes no
   * renderer call of its own.
   */
  @NonNull
  public final SurfaceViewRenderer localVideoView;

  /**
   * Along with registerButton, one of only two fields typed as Button. Most other fields whose
   * names end in Button are TextViews.
   */
  @NonNull
  public final Button loginButton;

  @NonNull
  public final TextView logoutButton;

  /**
   * An androidx SwipeRefreshLayout. The binding exposes it but attaches no refresh listener.
   */
  @NonNull
  public final SwipeRefreshLayout mainRefresh;

  @NonNull
  public final TextView mainSearchButton;

  @NonNull
  public final TextView mainTitle;

  @NonNull
  public final TextView meAvatar;

  @NonNull
  public final ImageView meAvatarImage;

  @NonNull
  public final LinearLayout mePanel;

  @NonNull
  public final TextView meTab;

  @NonNull
  public final TextView messageBadge;

  /**
   * One of three EditText fields, with passwordInput and usernameInput. The field holds the view,
   * not a copy of its text, so reading it always gives the current content.
   */
  @NonNull
  public final EditText messageInput;

  /**
   * Found like any other view. This class gives it no adapter or layout manager, so it shows no
   * rows until a caller supplies them.
   */
  @NonNull
  public final RecyclerView messageList;

  @NonNull
  public final TextView messagesTab;

  @NonNull
  public final TextView moreButton;

  @NonNull
  public final TextView myNameText;

  @NonNull
  public final TextView myUsernameText;

  @NonNull
  public final EditText passwordInput;

  @NonNull
  public final LinearLayout profileActionsCard;

  @NonNull
  public final LinearLayout profileHeroCard;

  @NonNull
  public final TextView recordButton;

  /**
   * Typed as the app's own WaveformView, so the layout must declare that class or a subclass under
   * this id for bind's implied cast to pass.
   */
  @NonNull
  public final WaveformView recordingWaveform;

  @NonNull
  public final Button registerButton;

  @NonNull
  public final SurfaceViewRenderer remoteVideoView;

  @NonNull
  public final LinearLayout replyBar;

  @NonNull
  public final TextView replyPreview;

  @NonNull
  public final TextView requestBadge;

  @NonNull
  public final LinearLayout requestList;

  /**
   * Bound as a FrameLayout even though its name reads like a label, so TextView methods such as
   * setText are not available on this field.
   */
  @NonNull
  public final FrameLayout requestTitle;

  @NonNull
  public final TextView sectionTitle;

  @NonNull
  public final TextView sendButton;

  @NonNull
  public final TextView settingsBackButton;

  @NonNull
  public final TextView settingsButton;

  @NonNull
  public final LinearLayout settingsContent;

  @NonNull
  public final TextView settingsPageTitle;

  @NonNull
  public final LinearLayout settingsScreen;

  @NonNull
  public final ScrollView settingsScroll;

  @NonNull
  public final ImageView settingsTransitionSnapshot;

  @NonNull
  public final TextView typingIndicator;

  @NonNull
  public final FrameLayout uploadOverlay;

  @NonNull
  public final TextView uploadText;

  @NonNull
  public final EditText usernameInput;

  @NonNull
  public final LinearLayout videoButton;

  @NonNull
  public final LinearLayout videoCallButton;

  @NonNull
  public final LinearLayout videoCallControls;

  @NonNull
  public final TextView voiceModeButton;

  private ActivityMainBinding(@NonNull FrameLayout rootView, @NonNull TextView accountSecurityButton,
      @NonNull LinearLayout activeCallControls, @NonNull TextView addFriendButton,
      @NonNull LinearLayout attachmentPanel, @NonNull ProgressBar authProgress,
      @NonNull ScrollView authScreen, @NonNull TextView backButton, @NonNull TextView blacklistButton,
      @NonNull TextView callAcceptButton, @NonNull TextView callAvatar,
      @NonNull ImageView callAvatarImage, @NonNull LinearLayout callButton,
      @NonNull TextView callCameraButton, @NonNull TextView callDuration,
      @NonNull TextView callEndButton, @NonNull TextView callMuteButton, @NonNull TextView callName,
      @NonNull TextView callRejectButton, @NonNull FrameLayout callScreen,
      @NonNull TextView callSpeakerButton, @NonNull TextView callStatus,
      @NonNull TextView callSwitchCameraButton, @NonNull LinearLayout cameraButton,
      @NonNull TextView cancelReplyButton, @NonNull TextView changePasswordButton,
      @NonNull TextView chatAvatar, @NonNull ImageView chatAvatarImage,
      @NonNull TextView chatMenuButton, @NonNull TextView chatName,
      @NonNull LinearLayout chatScreen, @NonNull TextView chatStatus,
      @NonNull TextView connectionStatus, @NonNull LinearLayout contactContent,
      @NonNull ScrollView contactScroll, @NonNull View contactsBadge,
      @NonNull TextView contactsTab, @NonNull TextView editAvatarButton,
      @NonNull TextView editNameButton, @NonNull TextView emojiButton,
      @NonNull GridLayout emojiGrid, @NonNull ScrollView emojiPanel,
      @NonNull TextView emptyFriendsText, @NonNull TextView forgotPasswordButton,
      @NonNull LinearLayout friendList, @NonNull LinearLayout friendsScreen,
      @NonNull LinearLayout imageButton, @NonNull LinearLayout incomingCallControls,
      @NonNull SurfaceViewRenderer localVideoView, @NonNull Button loginButton,
      @NonNull TextView logoutButton, @NonNull SwipeRefreshLayout mainRefresh,
      @NonNull TextView mainSearchButton, @NonNull TextView mainTitle, @NonNull TextView meAvatar,
      @NonNull ImageView meAvatarImage, @NonNull LinearLayout mePanel, @NonNull TextView meTab,
      @NonNull TextView messageBadge, @NonNull EditText messageInput,
      @NonNull RecyclerView messageList, @NonNull TextView messagesTab,
      @NonNull TextView moreButton, @NonNull TextView myNameText, @NonNull TextView myUsernameText,
      @NonNull EditText passwordInput, @NonNull LinearLayout profileActionsCard,
      @NonNull LinearLayout profileHeroCard, @NonNull TextView recordButton,
      @NonNull WaveformView recordingWaveform, @NonNull Button registerButton,
      @NonNull SurfaceViewRenderer remoteVideoView, @NonNull LinearLayout replyBar,
      @NonNull TextView replyPreview, @NonNull TextView requestBadge,
      @NonNull LinearLayout requestList, @NonNull FrameLayout requestTitle,
      @NonNull TextView sectionTitle, @NonNull TextView sendButton,
      @NonNull TextView settingsBackButton, @NonNull TextView settingsButton,
      @NonNull LinearLayout settingsContent, @NonNull TextView settingsPageTitle,
      @NonNull LinearLayout settingsScreen, @NonNull ScrollView settingsScroll,
      @NonNull ImageView settingsTransitionSnapshot, @NonNull TextView typingIndicator,
      @NonNull FrameLayout uploadOverlay, @NonNull TextView uploadText,
      @NonNull EditText usernameInput, @NonNull LinearLayout videoButton,
      @NonNull LinearLayout videoCallButton, @NonNull LinearLayout videoCallControls,
      @NonNull TextView voiceModeButton) {
    // Only references are stored. The views stay in the tree under rootView, and this object
    // neither copies nor detaches them.
    this.rootView = rootView;
    this.accountSecurityButton = accountSecurityButton;
    this.activeCallControls = activeCallControls;
    this.addFriendButton = addFriendButton;
    this.attachmentPanel = attachmentPanel;
    this.authProgress = authProgress;
    this.authScreen = authScreen;
    this.backButton = backButton;
    this.blacklistButton = blacklistButton;
    this.callAcceptButton = callAcceptButton;
    this.callAvatar = callAvatar;
    this.callAvatarImage = callAvatarImage;
    this.callButton = callButton;
    this.callCameraButton = callCameraButton;
    this.callDuration = callDuration;
    this.callEndButton = callEndButton;
    this.callMuteButton = callMuteButton;
    this.callName = callName;
    this.callRejectButton = callRejectButton;
    this.callScreen = callScreen;
    this.callSpeakerButton = callSpeakerButton;
    this.callStatus = callStatus;
    this.callSwitchCameraButton = callSwitchCameraButton;
    this.cameraButton = cameraButton;
    this.cancelReplyButton = cancelReplyButton;
    this.changePasswordButton = changePasswordButton;
    this.chatAvatar = chatAvatar;
    this.chatAvatarImage = chatAvatarImage;
    this.chatMenuButton = chatMenuButton;
    this.chatName = chatName;
    this.chatScreen = chatScreen;
    this.chatStatus = chatStatus;
    this.connectionStatus = connectionStatus;
    this.contactContent = contactContent;
    this.contactScroll = contactScroll;
    this.contactsBadge = contactsBadge;
    this.contactsTab = contactsTab;
    this.editAvatarButton = editAvatarButton;
    this.editNameButton = editNameButton;
    this.emojiButton = emojiButton;
    this.emojiGrid = emojiGrid;
    this.emojiPanel = emojiPanel;
    this.emptyFriendsText = emptyFriendsText;
    this.forgotPasswordButton = forgotPasswordButton;
    this.friendList = friendList;
    this.friendsScreen = friendsScreen;
    this.imageButton = imageButton;
    this.incomingCallControls = incomingCallControls;
    this.localVideoView = localVideoView;
    this.loginButton = loginButton;
    this.logoutButton = logoutButton;
    this.mainRefresh = mainRefresh;
    this.mainSearchButton = mainSearchButton;
    this.mainTitle = mainTitle;
    this.meAvatar = meAvatar;
    this.meAvatarImage = meAvatarImage;
    this.mePanel = mePanel;
    this.meTab = meTab;
    this.messageBadge = messageBadge;
    this.messageInput = messageInput;
    this.messageList = messageList;
    this.messagesTab = messagesTab;
    this.moreButton = moreButton;
    this.myNameText = myNameText;
    this.myUsernameText = myUsernameText;
    this.passwordInput = passwordInput;
    this.profileActionsCard = profileActionsCard;
    this.profileHeroCard = profileHeroCard;
    this.recordButton = recordButton;
    this.recordingWaveform = recordingWaveform;
    this.registerButton = registerButton;
    this.remoteVideoView = remoteVideoView;
    this.replyBar = replyBar;
    this.replyPreview = replyPreview;
    this.requestBadge = requestBadge;
    this.requestList = requestList;
    this.requestTitle = requestTitle;
    this.sectionTitle = sectionTitle;
    this.sendButton = sendButton;
    this.settingsBackButton = settingsBackButton;
    this.settingsButton = settingsButton;
    this.settingsContent = settingsContent;
    this.settingsPageTitle = settingsPageTitle;
    this.settingsScreen = settingsScreen;
    this.settingsScroll = settingsScroll;
    this.settingsTransitionSnapshot = settingsTransitionSnapshot;
    this.typingIndicator = typingIndicator;
    this.uploadOverlay = uploadOverlay;
    this.uploadText = uploadText;
    this.usernameInput = usernameInput;
    this.videoButton = videoButton;
    this.videoCallButton = videoCallButton;
    this.videoCallControls = videoCallControls;
    this.voiceModeButton = voiceModeButton;
  }

  /**
   * Narrows ViewBinding's View return type to FrameLayout, which Java allows for an override, so
   * callers get layout methods without a cast.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and does not attach, so the root gets no LayoutParams from a parent.
   * The caller decides where the returned root goes.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must not be null, because the root is added with
   * parent.addView. Passing a null parent with false behaves exactly like the one-argument
   * inflate.
   */
  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With attachToRoot false, LayoutInflater returns the layout's own root rather than parent,
    // and bind needs that root. A non-null parent still supplies the LayoutParams the root is
    // created with, so only the attaching is left to do by hand.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // Appended as the last child of parent, keeping the LayoutParams created during inflation.
      parent.addView(root);
    }
    // If bind throws because an id is absent and attachToParent was true, root has already been
    // added to parent by this point.
    return bind(root);
  }

  /**
   * Also works on a tree inflated elsewhere, as long as that tree holds every id below and its
   * root is a FrameLayout. Each lookup is independent of the others, and the first id that is not
   * found ends the search, so later ids are never checked.
   */
  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // Any missing view breaks out of the block with its id, which is then reported.
    int id;
    // Java keeps labels apart from variable names, so this label and the String missingId declared
    // after the block share a name without conflict. id is assigned before each lookup, so when a
    // break happens it still holds the id that just failed.
    missingId: {
      // Lookups run in order of id name, compared character by character with capitals first,
      // which puts contactScroll before contactsBadge. That order decides which id is reported.
      // For example, if callName and voiceModeButton were both absent, the break at callName
      // leaves id as R.id.callName and voiceModeButton is never looked up.
      id = R.id.accountSecurityButton;
      // The declared type of the local variable picks the generic type that findChildViewById
      // returns, and the implied cast runs on assignment. So a view found under this id but of an
      // unrelated class fails here with ClassCastException, not with the missing-view message
      // below.
      TextView accountSecurityButton = ViewBindings.findChildViewById(rootView, id);
      if (accountSecurityButton == null) {
        break missingId;
      }

      id = R.id.activeCallControls;
      LinearLayout activeCallControls = ViewBindings.findChildViewById(rootView, id);
      if (activeCallControls == null) {
        break missingId;
      }

      id = R.id.addFriendButton;
      TextView addFriendButton = ViewBindings.findChildViewById(rootView, id);
      if (addFriendButton == null) {
        break missingId;
      }

      id = R.id.attachmentPanel;
      LinearLayout attachmentPanel = ViewBindings.findChildViewById(rootView, id);
      if (attachmentPanel == null) {
        break missingId;
      }

      id = R.id.authProgress;
      ProgressBar authProgress = ViewBindings.findChildViewById(rootView, id);
      if (authProgress == null) {
        break missingId;
      }

      id = R.id.authScreen;
      ScrollView authScreen = ViewBindings.findChildViewById(rootView, id);
      if (authScreen == null) {
        break missingId;
      }

      id = R.id.backButton;
      TextView backButton = ViewBindings.findChildViewById(rootView, id);
      if (backButton == null) {
        break missingId;
      }

      id = R.id.blacklistButton;
      TextView blacklistButton = ViewBindings.findChildViewById(rootView, id);
      if (blacklistButton == null) {
        break missingId;
      }

      id = R.id.callAcceptButton;
      TextView callAcceptButton = ViewBindings.findChildViewById(rootView, id);
      if (callAcceptButton == null) {
        break missingId;
      }

      id = R.id.callAvatar;
      TextView callAvatar = ViewBindings.findChildViewById(rootView, id);
      if (callAvatar == null) {
        break missingId;
      }

      id = R.id.callAvatarImage;
      ImageView callAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (callAvatarImage == null) {
        break missingId;
      }

      id = R.id.callButton;
      LinearLayout callButton = ViewBindings.findChildViewById(rootView, id);
      if (callButton == null) {
        break missingId;
      }

      id = R.id.callCameraButton;
      TextView callCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (callCameraButton == null) {
        break missingId;
      }

      id = R.id.callDuration;
      TextView callDuration = ViewBindings.findChildViewById(rootView, id);
      if (callDuration == null) {
        break missingId;
      }

      id = R.id.callEndButton;
      TextView callEndButton = ViewBindings.findChildViewById(rootView, id);
      if (callEndButton == null) {
        break missingId;
      }

      id = R.id.callMuteButton;
      TextView callMuteButton = ViewBindings.findChildViewById(rootView, id);
      if (callMuteButton == null) {
        break missingId;
      }

      id = R.id.callName;
      TextView callName = ViewBindings.findChildViewById(rootView, id);
      if (callName == null) {
        break missingId;
      }

      id = R.id.callRejectButton;
      TextView callRejectButton = ViewBindings.findChildViewById(rootView, id);
      if (callRejectButton == null) {
        break missingId;
      }

      id = R.id.callScreen;
      FrameLayout callScreen = ViewBindings.findChildViewById(rootView, id);
      if (callScreen == null) {
        break missingId;
      }

      id = R.id.callSpeakerButton;
      TextView callSpeakerButton = ViewBindings.findChildViewById(rootView, id);
      if (callSpeakerButton == null) {
        break missingId;
      }

      id = R.id.callStatus;
      TextView callStatus = ViewBindings.findChildViewById(rootView, id);
      if (callStatus == null) {
        break missingId;
      }

      id = R.id.callSwitchCameraButton;
      TextView callSwitchCameraButton = ViewBindings.findChildViewById(rootView, id);
      if (callSwitchCameraButton == null) {
        break missingId;
      }

      id = R.id.cameraButton;
      LinearLayout cameraButton = ViewBindings.findChildViewById(rootView, id);
      if (cameraButton == null) {
        break missingId;
      }

      id = R.id.cancelReplyButton;
      TextView cancelReplyButton = ViewBindings.findChildViewById(rootView, id);
      if (cancelReplyButton == null) {
        break missingId;
      }

      id = R.id.changePasswordButton;
      TextView changePasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (changePasswordButton == null) {
        break missingId;
      }

      id = R.id.chatAvatar;
      TextView chatAvatar = ViewBindings.findChildViewById(rootView, id);
      if (chatAvatar == null) {
        break missingId;
      }

      id = R.id.chatAvatarImage;
      ImageView chatAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (chatAvatarImage == null) {
        break missingId;
      }

      id = R.id.chatMenuButton;
      TextView chatMenuButton = ViewBindings.findChildViewById(rootView, id);
      if (chatMenuButton == null) {
        break missingId;
      }

      id = R.id.chatName;
      TextView chatName = ViewBindings.findChildViewById(rootView, id);
      if (chatName == null) {
        break missingId;
      }

      id = R.id.chatScreen;
      LinearLayout chatScreen = ViewBindings.findChildViewById(rootView, id);
      if (chatScreen == null) {
        break missingId;
      }

      id = R.id.chatStatus;
      TextView chatStatus = ViewBindings.findChildViewById(rootView, id);
      if (chatStatus == null) {
        break missingId;
      }

      id = R.id.connectionStatus;
      TextView connectionStatus = ViewBindings.findChildViewById(rootView, id);
      if (connectionStatus == null) {
        break missingId;
      }

      id = R.id.contactContent;
      LinearLayout contactContent = ViewBindings.findChildViewById(rootView, id);
      if (contactContent == null) {
        break missingId;
      }

      id = R.id.contactScroll;
      ScrollView contactScroll = ViewBindings.findChildViewById(rootView, id);
      if (contactScroll == null) {
        break missingId;
      }

      id = R.id.contactsBadge;
      // Typed as View, so whatever class the layout uses under this id passes the implied cast.
      View contactsBadge = ViewBindings.findChildViewById(rootView, id);
      if (contactsBadge == null) {
        break missingId;
      }

      id = R.id.contactsTab;
      TextView contactsTab = ViewBindings.findChildViewById(rootView, id);
      if (contactsTab == null) {
        break missingId;
      }

      id = R.id.editAvatarButton;
      TextView editAvatarButton = ViewBindings.findChildViewById(rootView, id);
      if (editAvatarButton == null) {
        break missingId;
      }

      id = R.id.editNameButton;
      TextView editNameButton = ViewBindings.findChildViewById(rootView, id);
      if (editNameButton == null) {
        break missingId;
      }

      id = R.id.emojiButton;
      TextView emojiButton = ViewBindings.findChildViewById(rootView, id);
      if (emojiButton == null) {
        break missingId;
      }

      id = R.id.emojiGrid;
      GridLayout emojiGrid = ViewBindings.findChildViewById(rootView, id);
      if (emojiGrid == null) {
        break missingId;
      }

      id = R.id.emojiPanel;
      ScrollView emojiPanel = ViewBindings.findChildViewById(rootView, id);
      if (emojiPanel == null) {
        break missingId;
      }

      id = R.id.emptyFriendsText;
      TextView emptyFriendsText = ViewBindings.findChildViewById(rootView, id);
      if (emptyFriendsText == null) {
        break missingId;
      }

      id = R.id.forgotPasswordButton;
      TextView forgotPasswordButton = ViewBindings.findChildViewById(rootView, id);
      if (forgotPasswordButton == null) {
        break missingId;
      }

      id = R.id.friendList;
      LinearLayout friendList = ViewBindings.findChildViewById(rootView, id);
      if (friendList == null) {
        break missingId;
      }

      id = R.id.friendsScreen;
      LinearLayout friendsScreen = ViewBindings.findChildViewById(rootView, id);
      if (friendsScreen == null) {
        break missingId;
      }

      id = R.id.imageButton;
      LinearLayout imageButton = ViewBindings.findChildViewById(rootView, id);
      if (imageButton == null) {
        break missingId;
      }

      id = R.id.incomingCallControls;
      LinearLayout incomingCallControls = ViewBindings.findChildViewById(rootView, id);
      if (incomingCallControls == null) {
        break missingId;
      }

      id = R.id.localVideoView;
      // The renderer is only looked up here. bind makes no initialization call on it, just as with
      // remoteVideoView further down.
      SurfaceViewRenderer localVideoView = ViewBindings.findChildViewById(rootView, id);
      if (localVideoView == null) {
        break missingId;
      }

      id = R.id.loginButton;
      // Unlike most ids ending in Button, this one must be a Button or a subclass in the layout,
      // and registerButton has the same requirement.
      Button loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.logoutButton;
      TextView logoutButton = ViewBindings.findChildViewById(rootView, id);
      if (logoutButton == null) {
        break missingId;
      }

      id = R.id.mainRefresh;
      // Must be a SwipeRefreshLayout or a subclass. A plain layout under this id would be found
      // but would fail the implied cast.
      SwipeRefreshLayout mainRefresh = ViewBindings.findChildViewById(rootView, id);
      if (mainRefresh == null) {
        break missingId;
      }

      id = R.id.mainSearchButton;
      TextView mainSearchButton = ViewBindings.findChildViewById(rootView, id);
      if (mainSearchButton == null) {
        break missingId;
      }

      id = R.id.mainTitle;
      TextView mainTitle = ViewBindings.findChildViewById(rootView, id);
      if (mainTitle == null) {
        break missingId;
      }

      id = R.id.meAvatar;
      TextView meAvatar = ViewBindings.findChildViewById(rootView, id);
      if (meAvatar == null) {
        break missingId;
      }

      id = R.id.meAvatarImage;
      ImageView meAvatarImage = ViewBindings.findChildViewById(rootView, id);
      if (meAvatarImage == null) {
        break missingId;
      }

      id = R.id.mePanel;
      LinearLayout mePanel = ViewBindings.findChildViewById(rootView, id);
      if (mePanel == null) {
        break missingId;
      }

      id = R.id.meTab;
      TextView meTab = ViewBindings.findChildViewById(rootView, id);
      if (meTab == null) {
        break missingId;
      }

      id = R.id.messageBadge;
      TextView messageBadge = ViewBindings.findChildViewById(rootView, id);
      if (messageBadge == null) {
        break missingId;
      }

      id = R.id.messageInput;
      EditText messageInput = ViewBindings.findChildViewById(rootView, id);
      if (messageInput == null) {
        break missingId;
      }

      id = R.id.messageList;
      // Must be an androidx RecyclerView or a subclass for the assignment's implied cast to pass.
      RecyclerView messageList = ViewBindings.findChildViewById(rootView, id);
      if (messageList == null) {
        break missingId;
      }

      id = R.id.messagesTab;
      TextView messagesTab = ViewBindings.findChildViewById(rootView, id);
      if (messagesTab == null) {
        break missingId;
      }

      id = R.id.moreButton;
      TextView moreButton = ViewBindings.findChildViewById(rootView, id);
      if (moreButton == null) {
        break missingId;
      }

      id = R.id.myNameText;
      TextView myNameText = ViewBindings.findChildViewById(rootView, id);
      if (myNameText == null) {
        break missingId;
      }

      id = R.id.myUsernameText;
      TextView myUsernameText = ViewBindings.findChildViewById(rootView, id);
      if (myUsernameText == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      EditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.profileActionsCard;
      LinearLayout profileActionsCard = ViewBindings.findChildViewById(rootView, id);
      if (profileActionsCard == null) {
        break missingId;
      }

      id = R.id.profileHeroCard;
      LinearLayout profileHeroCard = ViewBindings.findChildViewById(rootView, id);
      if (profileHeroCard == null) {
        break missingId;
      }

      id = R.id.recordButton;
      TextView recordButton = ViewBindings.findChildViewById(rootView, id);
      if (recordButton == null) {
        break missingId;
      }

      id = R.id.recordingWaveform;
      // Checked against the app's WaveformView class, so a view of another class with this id
      // throws ClassCastException before the later lookups run.
      WaveformView recordingWaveform = ViewBindings.findChildViewById(rootView, id);
      if (recordingWaveform == null) {
        break missingId;
      }

      id = R.id.registerButton;
      Button registerButton = ViewBindings.findChildViewById(rootView, id);
      if (registerButton == null) {
        break missingId;
      }

      id = R.id.remoteVideoView;
      SurfaceViewRenderer remoteVideoView = ViewBindings.findChildViewById(rootView, id);
      if (remoteVideoView == null) {
        break missingId;
      }

      id = R.id.replyBar;
      LinearLayout replyBar = ViewBindings.findChildViewById(rootView, id);
      if (replyBar == null) {
        break missingId;
      }

      id = R.id.replyPreview;
      TextView replyPreview = ViewBindings.findChildViewById(rootView, id);
      if (replyPreview == null) {
        break missingId;
      }

      id = R.id.requestBadge;
      TextView requestBadge = ViewBindings.findChildViewById(rootView, id);
      if (requestBadge == null) {
        break missingId;
      }

      id = R.id.requestList;
      LinearLayout requestList = ViewBindings.findChildViewById(rootView, id);
      if (requestList == null) {
        break missingId;
      }

      id = R.id.requestTitle;
      // Expected to be a FrameLayout. A TextView under this id would be found but would fail the
      // implied cast.
      FrameLayout requestTitle = ViewBindings.findChildViewById(rootView, id);
      if (requestTitle == null) {
        break missingId;
      }

      id = R.id.sectionTitle;
      TextView sectionTitle = ViewBindings.findChildViewById(rootView, id);
      if (sectionTitle == null) {
        break missingId;
      }

      id = R.id.sendButton;
      TextView sendButton = ViewBindings.findChildViewById(rootView, id);
      if (sendButton == null) {
        break missingId;
      }

      id = R.id.settingsBackButton;
      TextView settingsBackButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsBackButton == null) {
        break missingId;
      }

      id = R.id.settingsButton;
      TextView settingsButton = ViewBindings.findChildViewById(rootView, id);
      if (settingsButton == null) {
        break missingId;
      }

      id = R.id.settingsContent;
      LinearLayout settingsContent = ViewBindings.findChildViewById(rootView, id);
      if (settingsContent == null) {
        break missingId;
      }

      id = R.id.settingsPageTitle;
      TextView settingsPageTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsPageTitle == null) {
        break missingId;
      }

      id = R.id.settingsScreen;
      LinearLayout settingsScreen = ViewBindings.findChildViewById(rootView, id);
      if (settingsScreen == null) {
        break missingId;
      }

      id = R.id.settingsScroll;
      ScrollView settingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (settingsScroll == null) {
        break missingId;
      }

      id = R.id.settingsTransitionSnapshot;
      ImageView settingsTransitionSnapshot = ViewBindings.findChildViewById(rootView, id);
      if (settingsTransitionSnapshot == null) {
        break missingId;
      }

      id = R.id.typingIndicator;
      TextView typingIndicator = ViewBindings.findChildViewById(rootView, id);
      if (typingIndicator == null) {
        break missingId;
      }

      id = R.id.uploadOverlay;
      FrameLayout uploadOverlay = ViewBindings.findChildViewById(rootView, id);
      if (uploadOverlay == null) {
        break missingId;
      }

      id = R.id.uploadText;
      TextView uploadText = ViewBindings.findChildViewById(rootView, id);
      if (uploadText == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      EditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.videoButton;
      LinearLayout videoButton = ViewBindings.findChildViewById(rootView, id);
      if (videoButton == null) {
        break missingId;
      }

      id = R.id.videoCallButton;
      LinearLayout videoCallButton = ViewBindings.findChildViewById(rootView, id);
      if (videoCallButton == null) {
        break missingId;
      }

      id = R.id.videoCallControls;
      LinearLayout videoCallControls = ViewBindings.findChildViewById(rootView, id);
      if (videoCallControls == null) {
        break missingId;
      }

      // This is the final lookup. Reaching the constructor call below means every id was found, so
      // no field of the new object can be null.
      id = R.id.voiceModeButton;
      TextView voiceModeButton = ViewBindings.findChildViewById(rootView, id);
      if (voiceModeButton == null) {
        break missingId;
      }

      // The arguments must follow the constructor's parameter order exactly. Most of them are
      // TextView, so swapping two would still compile but would store the wrong views in those
      // fields. The (FrameLayout) cast runs only after all lookups succeed, so a tree whose root
      // is some other view passes every check and then fails here with ClassCastException.
      return new ActivityMainBinding((FrameLayout) rootView, accountSecurityButton,
          activeCallControls, addFriendButton, attachmentPanel, authProgress, authScreen,
          backButton, blacklistButton, callAcceptButton, callAvatar, callAvatarImage, callButton,
          callCameraButton, callDuration, callEndButton, callMuteButton, callName, callRejectButton,
          callScreen, callSpeakerButton, callStatus, callSwitchCameraButton, cameraButton,
          cancelReplyButton, changePasswordButton, chatAvatar, chatAvatarImage, chatMenuButton,
          chatName, chatScreen, chatStatus, connectionStatus, contactContent, contactScroll,
          contactsBadge, contactsTab, editAvatarButton, editNameButton, emojiButton, emojiGrid,
          emojiPanel, emptyFriendsText, forgotPasswordButton, friendList, friendsScreen,
          imageButton, incomingCallControls, localVideoView, loginButton, logoutButton,
          mainRefresh, mainSearchButton, mainTitle, meAvatar, meAvatarImage, mePanel, meTab,
          messageBadge, messageInput, messageList, messagesTab, moreButton, myNameText,
          myUsernameText, passwordInput, profileActionsCard, profileHeroCard, recordButton,
          recordingWaveform, registerButton, remoteVideoView, replyBar, replyPreview, requestBadge,
          requestList, requestTitle, sectionTitle, sendButton, settingsBackButton, settingsButton,
          settingsContent, settingsPageTitle, settingsScreen, settingsScroll,
          settingsTransitionSnapshot, typingIndicator, uploadOverlay, uploadText, usernameInput,
          videoButton, videoCallButton, videoCallControls, voiceModeButton);
    }
    // Turns the numeric id into its full resource name for the message, in the form
    // package:type/entry. For example, if backButton were the first view not found, the message
    // would read "Missing required view with ID: com.torvevo.ahu:id/backButton".
    String missingId = rootView.getResources().getResourceName(id);
    // NullPointerException is unchecked, so callers of bind and of both inflate methods are not
    // forced to catch it. The message carries the id's resource name rather than its number.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
