/*
 * Builds and posts Android notifications for chat messages, shared items, room messages, private
 * room invites, friend requests and accepts, the emoticon store, rewards and announcements, all
 * through one shared instance. Each public entry point fills an Intent for MainActivity with
 * launch extras and passes it to showNotification. showNotification loads an optional thumbnail
 * icon, reads the sound and vibration prefs, ensures the default channel exists and posts under a
 * fixed id for each kind. The message paths first update per-chat counters, unread totals and the
 * recent-lines list under one lock, and the clear methods reset that state and cancel the matching
 * ids.
 */
package app.contacts;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import app.system.ActivityManagerProvider;

import app.resources.AppStateMonitor;
import app.resources.DrawableIds;
import app.resources.StringIds;
import app.resources.StringResources;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.TextUtils;

import app.image.CachedImage;
import app.image.ImageCacheManager;

import app.chat.room.RoomPath;

import app.image2.ImageUtils;
import app.image2.RecyclingBitmapDrawable;

import utils.file.FileHandle;

import rewards.WithdrawalInfo;

import reporting.ErrorReporter;

import im.twogo.godroid.GoApp;
import im.twogo.godroid.activities.MainActivity;

import java.util.Objects;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.db.AppPrefs;
import app.db.ViewUtils;
import app.db.Jid;
import app.db.NotificationBuilderFactory;
import app.db.ThreadUtils;

public final class NotificationHelper {
   /**
    * Created eagerly when the class loads; the private constructor leaves getInstance as the only
    * way to reach it.
    */
   private static final NotificationHelper instance = new NotificationHelper();
   /**
    * Counts message notifications posted since the last clear, across both message paths; its
    * value becomes the count shown in the title. Only clearAll and clearMessageNotifications reset
    * it.
    */
   private static int totalPosted = 0;
   /**
    * Posts per chat since the last clear. Only the map's size is read: one key gives the
    * single-contact title and the chat's picture, and more keys switch to the multiple-contacts
    * title.
    */
   private final Map<String, Integer> messageCounts = new HashMap<>();
   /**
    * Last computed unread total per chat. It is the larger of the stored value and ChatModel's
    * count, plus one in increment mode, and it is read back by getUnreadCount and sent as a launch
    * extra.
    */
   private final Map<String, Integer> unreadTotals = new HashMap<>();
   /**
    * Pending friend requests, kept free of repeats by sender id through SenderEntry.equals;
    * cleared with the friend notification.
    */
   private final List<NotificationHelper.SenderEntry> friendRequests = new ArrayList<>();
   private final List<NotificationHelper.SenderEntry> friendAccepts = new ArrayList<>();
   /**
    * Pending private room invites. It is static like totalPosted, but every write happens under
    * lock.
    */
   private static int privateInviteCount = 0;
   /**
    * Chats and senders whose message and friend notifications are dropped. It is a List, so
    * suppressing the same id twice stores it twice.
    */
   private final List<String> mutedChatIds = new ArrayList<>();
   /**
    * Lines for the inbox-style message notification, newest at index 0; only the first seven are
    * shown.
    */
   private final List<CharSequence> recentMessages = new ArrayList<>();
   /**
    * Message summaries by message id, written through putMessage, updateMessage and removeMessage.
    */
   private final Map<Long, CharSequence> messagesById = new HashMap<>();
   /**
    * Single monitor for every mutable collection and for the static counters, so the counters and
    * maps stay consistent with each other.
    */
   private final Object lock = new Object();

   private NotificationHelper() {
   }

   /**
    * Posts a message notification for a shared item. The counters are updated as in
    * postMessageSummary, but the very first notification for a lone chat is titled by share type.
    * For example, posted 1 with one chat gives "Photo" for an IMAGE, posted 3 with one chat gives
    * the plural single-contact string for 3, and posted 5 over two chats gives the
    * multiple-contacts string with 5 and 2.
    */
   private void postTypedNotification(
      Context context, String chatId, ChatShareItem.ShareType messageType, CharSequence line, String imageId, String notificationTapId, NotificationHelper.CountMode strategy
   ) {
      // Read before taking the lock, so the ChatModel call never runs while this object's lock is
      // held.
      int inMemoryTotal = ChatModel.getInstance().getUnreadCount(chatId);
      int posted;
      Map<String, Integer> countsSnapshot;
      synchronized (this.lock) {
         // A suppressed chat returns before any counter changes, so it leaves no trace in the
         // totals.
         if (this.mutedChatIds.contains(chatId)) {
            return;
         }

         totalPosted = totalPosted + 1;
         posted = totalPosted;
         int perChatCount;
         if (this.messageCounts.containsKey(chatId)) {
            perChatCount = this.messageCounts.get(chatId);
         } else {
            perChatCount = 0;
         }

         this.messageCounts.put(chatId, perChatCount + 1);
         int storedUnread;
         if (this.unreadTotals.containsKey(chatId)) {
            storedUnread = this.unreadTotals.get(chatId);
         } else {
            storedUnread = 0;
         }

         // Worked case: stored 2 and in-memory 4 gives a base of 4. INCREMENT_BEST_KNOWN_TOTAL
         // stores 5, and USE_PERSISTED_TOTAL stores 4.
         int unreadBase = Math.max(storedUnread, inMemoryTotal);
         if (strategy == NotificationHelper.CountMode.INCREMENT_BEST_KNOWN_TOTAL) {
            ++unreadBase;
         }

         this.unreadTotals.put(chatId, unreadBase);
         // The copy lets the title and intent be chosen after the lock is released without seeing
         // later changes from other threads.
         countsSnapshot = new HashMap<>(this.messageCounts);
      }

      String notificationTitle = "";
      // The branch depends on how many distinct chats are pending, not on the per-chat counts.
      if (countsSnapshot.size() == 1) {
         if (posted == 1) {
            // No notification for a group chat, though the counters above already include it.
            if (messageType == ChatShareItem.ShareType.GROUP_CHAT) {
               return;
            }
            notificationTitle = shareTitle(context, messageType);
         } else {
            notificationTitle = context.getResources()
               .getQuantityString(StringIds.notification_message_title_single_contact, posted, new Object[]{Integer.valueOf(posted)});
         }
      } else {
         notificationTitle = context.getResources()
            .getString(StringResources.notification_message_title_multiple_contacts, new Object[]{Integer.valueOf(posted), Integer.valueOf(countsSnapshot.size())});
      }

      // The intent opens tab 1 on the given chat. SINGLE_TOP and CLEAR_TOP reuse a running
      // MainActivity instead of stacking a new one.
      Intent openChat = new Intent(context, MainActivity.class);
      openChat.putExtra("launch_with_tab", 1);
      openChat.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      openChat.putExtra("launch_chat", chatId);
      openChat.putExtra("allow_logged_out_override", true);
      openChat.putExtra("notification_tap_id", notificationTapId);
      // Id 1 is shared with postMessageSummary, so each new message notification replaces the
      // previous one. The contact picture is used only when a single chat is pending.
      this.showNotification(context, line.toString(), notificationTitle, line.toString(), openChat, countsSnapshot.size() == 1 ? imageId : null, 1);
   }

   /** The title naming what a share holds ("Photo", "Voice note", ...); any other type gets "". */
   public static String shareTitle(Context context, ChatShareItem.ShareType messageType) {
      switch (messageType) {
         case CONTACT:
            return context.getResources().getString(StringResources.notification_share_title_contact);
         case CREDIT:
            return context.getResources().getString(StringResources.notification_share_title_credit);
         case IMAGE:
            return context.getResources().getString(StringResources.notification_share_title_photo);
         case FILE:
            return context.getResources().getString(StringResources.notification_share_title_file);
         case AUDIO:
            return context.getResources().getString(StringResources.notification_share_title_audio);
         case VIDEO:
            return context.getResources().getString(StringResources.notification_share_title_video);
         case VOICE_NOTE:
            return context.getResources().getString(StringResources.notification_share_title_voice_note);
         default:
            return "";
      }
   }

   /**
    * Cancels by id only, so it removes whichever kind of notification was last posted under that
    * id.
    */
   private void cancelNotification(Context context, int notificationId) {
      NotificationManager nm = ActivityManagerProvider.getNotificationManager(context);
      nm.cancel(notificationId);
   }

   /**
    * Builds and posts one notification. summary becomes the ticker text, summaryLine becomes the
    * content text and the inbox line, and notificationId picks both the style and the slot that is
    * replaced.
    */
   private void showNotification(Context context, String summary, String title, CharSequence summaryLine, Intent intent, String imageId, int notificationId) {
      // Ticker trimming: a 100-character summary becomes its first 75 characters plus "...", 78 in
      // all.
      if (summary.length() > 75) {
         summary = summary.substring(0, 75) + "...";
      }

      RecyclingBitmapDrawable largeIcon = null;
      // A failed thumbnail load is reported, not thrown, and the notification is still posted
      // without a large icon.
      if (ViewUtils.hasText(imageId)) {
         try {
            String thumbnailPath = CachedImage.thumbnailPath(imageId);
            // A null path becomes a NullPointerException here, which the RuntimeException branch
            // below reports.
            Objects.requireNonNull(thumbnailPath);
            FileHandle f = new FileHandle(thumbnailPath);
            largeIcon = ImageCacheManager.loadBitmapFromUri(f, Bitmap.Config.RGB_565);
         } catch (OutOfMemoryError oom) {
            AppStateMonitor.getInstance().recordOutOfMemory(oom, "Error while retrieving profile image.");
         } catch (RuntimeException e) {
            ErrorReporter.getInstance().report(e);
         }
      }

      boolean notificationSoundEnabled = AppPrefs.getBooleanPref("sounds_enabled", true);
      boolean vibrateEnabled = AppPrefs.getBooleanPref("vibrate_enabled", true);
      // When no tone is stored, the system default notification sound is used; an empty stored
      // string leaves noteUri null, giving no custom sound.
      String soundUri = AppPrefs.getStringPref("notification_tone", Settings.System.DEFAULT_NOTIFICATION_URI.toString());
      Uri noteUri = null;
      if (ViewUtils.hasLength(soundUri)) {
         noteUri = Uri.parse(soundUri);
      }

      // Lights are always requested; vibration is added only when its pref is on.
      int notificationDefaults = NotificationCompat.DEFAULT_LIGHTS;
      if (vibrateEnabled) {
         notificationDefaults |= NotificationCompat.DEFAULT_VIBRATE;
      }

      TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
      stackBuilder.addNextIntent(intent);
      PendingIntent contentIntent;
      // From Android 12 a PendingIntent must declare its mutability. FLAG_UPDATE_CURRENT refreshes
      // the extras of an existing intent with the same request code, and that code is the
      // notification id, so each kind keeps one intent carrying the latest extras.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
         contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
      } else {
         contentIntent = stackBuilder.getPendingIntent(notificationId, PendingIntent.FLAG_UPDATE_CURRENT);
      }

      NotificationManager nm = ActivityManagerProvider.getNotificationManager(context);
      Bitmap largeIconBitmap = null;
      // A recycled drawable's bitmap must not be drawn, so the icon is built only while the
      // drawable is alive.
      if (largeIcon != null && largeIcon.isAlive()) {
         largeIconBitmap = ImageUtils.createNotificationIcon(context.getResources(), largeIcon.getBitmap());
      }

      NotificationCompat.Builder builder = NotificationBuilderFactory.createBuilder(GoApp.getAppInstance(), "im.twogo.godroid_default_channel");
      // Channels exist only from Android 8. The channel is created on every post, which the
      // platform accepts for an existing id.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
         String channelName = context.getString(StringResources.notification_default_channel_name);
         String channelDescription = context.getString(StringResources.notification_default_channel_description);
         NotificationChannel channel = new NotificationChannel("im.twogo.godroid_default_channel", channelName, NotificationManager.IMPORTANCE_DEFAULT);
         channel.setDescription(channelDescription);
         nm.createNotificationChannel(channel);
      }

      if (largeIconBitmap != null) {
         builder.setLargeIcon(largeIconBitmap);
      }

      String username = AppPrefs.getStringPref("displayName", "");
      // Id 1 uses inbox style. The new line goes to the front, and up to seven lines are added in
      // reverse, so the oldest shown comes first. For example, the list [c, b, a] adds a, b, c.
      if (notificationId == 1) {
         NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
         style.setBigContentTitle(title).setSummaryText(username);
         synchronized (this.lock) {
            this.recentMessages.add(0, ViewUtils.replaceBulletTokens(summaryLine));
            int count = Math.min(7, this.recentMessages.size());

            for (int i = count - 1; i >= 0; --i) {
               style.addLine(this.recentMessages.get(i));
            }
         }

         builder.setStyle(style);
      } else if (notificationId == 2) {
         NotificationCompat.BigTextStyle summaryStyle = new NotificationCompat.BigTextStyle();
         summaryStyle.setBigContentTitle(title);
         summaryStyle.setSummaryText(username);
         builder.setStyle(summaryStyle);
      }

      builder.setSmallIcon(DrawableIds.notification_icon);
      builder.setContentTitle(title);
      builder.setContentText(ViewUtils.replaceBulletTokens(summaryLine));
      builder.setTicker(ViewUtils.replaceBulletTokens(summary));
      builder.setDefaults(notificationDefaults);
      // A null sound silences the notification even when noteUri is set.
      builder.setSound(!notificationSoundEnabled ? null : noteUri);
      builder.setAutoCancel(true);
      builder.setContentIntent(contentIntent);
      builder.setAllowSystemGeneratedContextualActions(false);
      builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
      builder.setCategory("msg");

      try {
         // A SecurityException from posting is reported and swallowed, so callers never see it.
         nm.notify(notificationId, builder.build());
      } catch (SecurityException e) {
         ErrorReporter.getInstance().report(e);
      }
   }

   /**
    * Returns the one shared instance; every caller shares its counters and suppression list.
    */
   public static NotificationHelper getInstance() {
      return instance;
   }

   /**
    * Looks up the sender's stored contact for its picture id. Nothing is posted when no contact is
    * stored for that JID, and the unread total is not incremented (USE_PERSISTED_TOTAL).
    */
   private void notifyPersisted(String chatId, Context context, CharSequence line, String notificationTapId) {
      ContactManager manager = ContactManager.getInstance();
      ContactItem c = manager.loadContact(Jid.parse(chatId));
      if (c != null) {
         this.postMessageSummary(context, chatId, line, c.getImageId(), notificationTapId, NotificationHelper.CountMode.USE_PERSISTED_TOTAL);
      }
   }

   /**
    * Same lookup as notifyPersisted, but the unread total is raised by one
    * (INCREMENT_BEST_KNOWN_TOTAL).
    */
   private void notifyIncremented(String chatId, Context context, CharSequence line, String notificationTapId) {
      ContactManager manager = ContactManager.getInstance();
      ContactItem c = manager.loadContact(Jid.parse(chatId));
      if (c != null) {
         this.postMessageSummary(context, chatId, line, c.getImageId(), notificationTapId, NotificationHelper.CountMode.INCREMENT_BEST_KNOWN_TOTAL);
      }
   }

   /**
    * Typed-share version of notifyIncremented; nothing is posted for an unknown contact.
    */
   private void notifyTypedIncremented(
      String chatId, Context context, ChatShareItem.ShareType messageType, CharSequence line, String notificationTapId
   ) {
      ContactManager manager = ContactManager.getInstance();
      ContactItem c = manager.loadContact(Jid.parse(chatId));
      if (c != null) {
         this.postTypedNotification(context, chatId, messageType, line, c.getImageId(), notificationTapId, NotificationHelper.CountMode.INCREMENT_BEST_KNOWN_TOTAL);
      }
   }

   /**
    * Typed-share version of notifyPersisted; nothing is posted for an unknown contact.
    */
   private void notifyTypedPersisted(
      String chatId, Context context, ChatShareItem.ShareType messageType, CharSequence line, String notificationTapId
   ) {
      ContactManager manager = ContactManager.getInstance();
      ContactItem c = manager.loadContact(Jid.parse(chatId));
      if (c != null) {
         this.postTypedNotification(context, chatId, messageType, line, c.getImageId(), notificationTapId, NotificationHelper.CountMode.USE_PERSISTED_TOTAL);
      }
   }

   /**
    * Posts a plain message notification under id 1. The counter steps match postTypedNotification,
    * but the title is always count-based, and tapping opens a specific chat only when a single
    * chat is pending.
    */
   private void postMessageSummary(
      Context context, String chatId, CharSequence line, String imageId, String notificationTapId, NotificationHelper.CountMode strategy
   ) {
      int inMemoryTotal = ChatModel.getInstance().getUnreadCount(chatId);
      int posted;
      int unreadBase;
      Map<String, Integer> countsSnapshot;
      synchronized (this.lock) {
         if (this.mutedChatIds.contains(chatId)) {
            return;
         }

         totalPosted = totalPosted + 1;
         posted = totalPosted;
         int perChatCount;
         if (this.messageCounts.containsKey(chatId)) {
            perChatCount = this.messageCounts.get(chatId);
         } else {
            perChatCount = 0;
         }

         this.messageCounts.put(chatId, perChatCount + 1);
         if (this.unreadTotals.containsKey(chatId)) {
            unreadBase = this.unreadTotals.get(chatId);
         } else {
            unreadBase = 0;
         }

         // Worked case: no stored value and a ChatModel count of 0 gives 0, stored as 1 in
         // increment mode or 0 in persisted mode.
         unreadBase = Math.max(unreadBase, inMemoryTotal);
         if (strategy == NotificationHelper.CountMode.INCREMENT_BEST_KNOWN_TOTAL) {
            unreadBase++;
         }

         this.unreadTotals.put(chatId, unreadBase);
         countsSnapshot = new HashMap<>(this.messageCounts);
      }

      String title;
      if (countsSnapshot.size() == 1) {
         title = context.getResources()
            .getQuantityString(StringIds.notification_message_title_single_contact, posted, new Object[]{Integer.valueOf(posted)});
      } else {
         title = context.getResources()
            .getString(StringResources.notification_message_title_multiple_contacts, new Object[]{Integer.valueOf(posted), Integer.valueOf(countsSnapshot.size())});
      }

      Intent openChat = new Intent(context, MainActivity.class);
      openChat.putExtra("launch_with_tab", 1);
      // With several chats pending, the intent opens only the chat tab, since no single chat fits.
      if (countsSnapshot.size() == 1) {
         openChat.putExtra("launch_chat", chatId);
         openChat.putExtra("launch_chat_unread_count", unreadBase);
      }

      openChat.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      openChat.putExtra("allow_logged_out_override", true);
      openChat.putExtra("notification_tap_id", notificationTapId);
      // Wall-clock and uptime readings taken when the notification is built, carried to the
      // activity for timing.
      openChat.putExtra("push_received_millis", System.currentTimeMillis());
      openChat.putExtra("push_received_uptime", SystemClock.uptimeMillis());
      this.showNotification(context, line.toString(), title, line.toString(), openChat, countsSnapshot.size() == 1 ? imageId : null, 1);
   }

   /**
    * Runs on the caller's thread with a caller-supplied image id, so there is no contact lookup
    * and no skip for unknown contacts; it always increments.
    */
   public void notifyTyped(
      Context context, String chatId, ChatShareItem.ShareType messageType, CharSequence line, String imageId, String notificationTapId
   ) {
      this.postTypedNotification(context, chatId, messageType, line, imageId, notificationTapId, NotificationHelper.CountMode.INCREMENT_BEST_KNOWN_TOTAL);
   }

   /**
    * Posts under id 5. The roomId argument becomes the notification title, and the title argument
    * becomes both the body and the ticker.
    */
   public void showRoomNotification(Context context, String roomId, String title, RoomPath roomPath, String profileImageId, String notificationTapId) {
      Intent openRoom = new Intent(context, MainActivity.class);
      openRoom.putExtra("launch_with_tab", 0);
      openRoom.putExtra("launch_room_chat", roomPath);
      if (ViewUtils.hasLength(profileImageId)) {
         openRoom.putExtra("profile_image_id", profileImageId);
      }

      openRoom.putExtra("allow_logged_out_override", true);
      openRoom.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      openRoom.putExtra("notification_tap_id", notificationTapId);
      this.showNotification(context, title, roomId, title, openRoom, profileImageId, 5);
   }

   /**
    * Runs notifyTypedPersisted off the main thread because it reads the contact store.
    */
   public void notifyTypedPersistedAsync(
      Context context, String chatId, ChatShareItem.ShareType messageType, CharSequence line, String notificationTapId
   ) {
      ThreadUtils.runOffMainThread(() -> NotificationHelper.this.notifyTypedPersisted(chatId, context, messageType, line, notificationTapId));
   }

   /**
    * Posts under id 4 with a running count of invites. With one invite, the body names the chat
    * and tapping opens that private room; with more, the body is generic and tapping opens only
    * tab 1.
    */
   public void showPrivateRoomInvite(Context context, RoomPath roomPath, String chatTitle, String notificationTapId) {
      int totalInvites;
      synchronized (this.lock) {
         privateInviteCount++;
         totalInvites = privateInviteCount;
      }

      String title = context.getResources().getQuantityString(StringIds.notification_private_room_invite_title, totalInvites, new Object[]{Integer.valueOf(totalInvites)});
      Intent dialIntent = new Intent(context, MainActivity.class);
      dialIntent.putExtra("launch_with_tab", 1);
      dialIntent.putExtra("notification_tap_id", notificationTapId);
      dialIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      // Unlike the other kinds, this intent sets the logged-out override to false.
      dialIntent.putExtra("allow_logged_out_override", false);
      String subText;
      if (totalInvites > 1) {
         subText = context.getResources().getString(StringResources.notification_private_room_invite_subtext_multiple);
      } else {
         subText = context.getResources().getString(StringResources.notification_private_room_invite_subtext_one, new Object[]{chatTitle});
         dialIntent.putExtra("launch_private_room_chat", roomPath);
      }

      this.showNotification(context, subText, title, subText, dialIntent, null, 4);
   }

   /**
    * Posts under id 8. The withdrawal and the mobile number travel as extras to the rewards
    * summary screen.
    */
   public void showRewardsSummary(Context context, String title, String body, WithdrawalInfo withdrawal, String notificationTapId, String mobileNumber) {
      Intent openRewards = new Intent(context, MainActivity.class);
      openRewards.putExtra("launch_with_tab", 0);
      openRewards.putExtra("launch_rewards_summary", withdrawal);
      openRewards.putExtra("mobile_number", mobileNumber);
      openRewards.putExtra("allow_logged_out_override", true);
      openRewards.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      openRewards.putExtra("notification_tap_id", notificationTapId);
      this.showNotification(context, body, title, body, openRewards, null, 8);
   }

   /**
    * Each call adds one entry, even when the id is already present.
    */
   public void suppressChat(String chatId) {
      synchronized (this.lock) {
         this.mutedChatIds.add(chatId);
      }
   }

   public boolean isSuppressed(String chatId) {
      boolean suppressed;
      synchronized (this.lock) {
         suppressed = this.mutedChatIds.contains(chatId);
      }

      return suppressed;
   }

   /**
    * Adds or replaces the summary stored for messageId.
    */
   public void putMessage(long messageId, CharSequence summary) {
      synchronized (this.lock) {
         this.messagesById.put(messageId, summary);
      }
   }

   /**
    * Replaces only an existing entry; an unknown id is ignored, not added.
    */
   public void updateMessage(long messageId, CharSequence summary) {
      synchronized (this.lock) {
         if (this.messagesById.containsKey(messageId)) {
            this.messagesById.put(messageId, summary);
         }
      }
   }

   public void removeMessage(long messageId) {
      synchronized (this.lock) {
         this.messagesById.remove(messageId);
      }
   }

   /**
    * Resets the message, invite and friend state and cancels ids 1 to 5. The suppression list, the
    * summaries map and ids 6 and 8 are left untouched.
    */
   public void clearAll(Context context) {
      synchronized (this.lock) {
         privateInviteCount = 0;
         totalPosted = 0;
         this.recentMessages.clear();
         this.messageCounts.clear();
         this.unreadTotals.clear();
         this.friendRequests.clear();
         this.friendAccepts.clear();
      }

      this.cancelNotification(context, 1);
      this.cancelNotification(context, 2);
      this.cancelNotification(context, 3);
      this.cancelNotification(context, 4);
      this.cancelNotification(context, 5);
   }

   /**
    * Resets the invite count, so the next invite is numbered 1 again, and cancels id 4.
    */
   public void clearPrivateRoomInvites(Context context) {
      synchronized (this.lock) {
         privateInviteCount = 0;
      }

      this.cancelNotification(context, 4);
   }

   public void clearEmoticonNotifications(Context context) {
      this.cancelNotification(context, 3);
   }

   /**
    * Empties both friend lists so later events start from zero, then cancels id 2.
    */
   public void clearFriendNotifications(Context context) {
      synchronized (this.lock) {
         this.friendRequests.clear();
         this.friendAccepts.clear();
      }

      this.cancelNotification(context, 2);
   }

   /**
    * Removing the total makes the next message for this chat start again from ChatModel's count.
    */
   public void clearUnreadCount(String chatId) {
      synchronized (this.lock) {
         this.unreadTotals.remove(chatId);
      }
   }

   /**
    * Resets only the message state and id 1; invites, friends and suppression remain.
    */
   public void clearMessageNotifications(Context context) {
      synchronized (this.lock) {
         totalPosted = 0;
         this.recentMessages.clear();
         this.messageCounts.clear();
         this.unreadTotals.clear();
      }

      this.cancelNotification(context, 1);
   }

   /**
    * List.remove drops only the first match, so a chat suppressed twice needs two calls.
    */
   public void unsuppressChat(String chatId) {
      synchronized (this.lock) {
         this.mutedChatIds.remove(chatId);
      }
   }

   /**
    * Returns 0 for a chat with no stored total.
    */
   public int getUnreadCount(String chatId) {
      synchronized (this.lock) {
         Integer unreadCount = this.unreadTotals.get(chatId);
         return unreadCount != null ? unreadCount : 0;
      }
   }

   /**
    * Posts under id 3 with a fixed title; tapping opens the emoticon store.
    */
   public void showEmoticonStore(Context context, String line, String notificationTapId) {
      Intent openStore = new Intent(context, MainActivity.class);
      openStore.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      openStore.putExtra("launch_emoticon_store", true);
      openStore.putExtra("allow_logged_out_override", true);
      openStore.putExtra("notification_tap_id", notificationTapId);
      this.showNotification(context, line, context.getString(StringResources.notification_emoticon_event_title), line, openStore, null, 3);
   }

   /**
    * Adds the sender to the pending accepts and reposts id 2. Both lists are copied under the
    * lock, and a sender already in the copy returns at once. The title names the sender for one
    * accept, counts them for several, and switches to a generic title whenever requests are also
    * pending. The ticker always names this sender.
    */
   public void showFriendAccept(Context context, Jid senderJid, String senderName, String imageId, String notificationTapId) {
      List<NotificationHelper.SenderEntry> requests;
      List<NotificationHelper.SenderEntry> accepts;
      synchronized (this.lock) {
         if (this.mutedChatIds.contains(senderJid.toString())) {
            return;
         }

         requests = new ArrayList<>(this.friendRequests);
         accepts = new ArrayList<>(this.friendAccepts);
      }

      // An empty display name falls back to the JID's local part.
      if (TextUtils.isEmpty(senderName)) {
         senderName = senderJid.getLocalPart();
      }

      NotificationHelper.SenderEntry entry = new NotificationHelper.SenderEntry(senderJid.toString(), senderName);
      if (accepts.contains(entry)) {
         return;
      }

      accepts.add(entry);
      synchronized (this.lock) {
         // The lock was released after the copy, so the shared list is checked again before
         // adding.
         if (!this.friendAccepts.contains(entry)) {
            this.friendAccepts.add(entry);
         }
      }

      // The count comes from the copy plus this sender, so an entry added by another thread in
      // between is not included.
      int totalNotifications = accepts.size();
      String title;
      if (requests.isEmpty()) {
         if (totalNotifications == 1) {
            title = context.getString(StringResources.notification_friend_accept_title_one, new Object[]{senderName});
         } else {
            title = context.getString(StringResources.notification_friend_accept_title_multiple, new Object[]{totalNotifications});
         }
      } else {
         title = context.getString(StringResources.notification_multiple_friend_events_title);
      }

      String body;
      if (totalNotifications == 1) {
         body = context.getResources().getString(StringResources.notification_friend_accept_subtext_one, new Object[]{accepts.get(0).getDisplayName()});
      } else {
         body = context.getResources().getString(StringResources.notification_friend_accept_subtext_multiple, new Object[]{Integer.valueOf(totalNotifications)});
      }

      Intent contactIntent = new Intent(context, MainActivity.class);
      contactIntent.putExtra("launch_with_tab", 2);
      contactIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      contactIntent.putExtra("notification_tap_id", notificationTapId);
      // Only a single accept opens that friend's profile; several accepts open just tab 2.
      if (totalNotifications == 1) {
         contactIntent.putExtra("launch_friend_profile", senderJid.toString());
      }

      this.showNotification(context, context.getResources().getString(StringResources.notification_friend_accept_subtext_one, new Object[]{senderName}), title, body, contactIntent, totalNotifications == 1 ? imageId : null, 2);
   }

   /**
    * Adds the sender to the pending requests and reposts id 2, following the same copy, check and
    * recheck steps as showFriendAccept. Once any accept is pending, the plural request title gives
    * way to the shared friend-events title.
    */
   public void showFriendRequest(Context context, Jid senderJid, String senderName, String imageId, String notificationTapId) {
      List<NotificationHelper.SenderEntry> requests;
      List<NotificationHelper.SenderEntry> accepts;
      synchronized (this.lock) {
         if (this.mutedChatIds.contains(senderJid.toString())) {
            return;
         }

         requests = new ArrayList<>(this.friendRequests);
         accepts = new ArrayList<>(this.friendAccepts);
      }

      // An empty or null display name falls back to the JID's local part.
      if (!ViewUtils.hasLength(senderName)) {
         senderName = senderJid.getLocalPart();
      }

      NotificationHelper.SenderEntry entry = new NotificationHelper.SenderEntry(senderJid.toString(), senderName);
      if (requests.contains(entry)) {
         return;
      }

      requests.add(entry);
      synchronized (this.lock) {
         if (!this.friendRequests.contains(entry)) {
            this.friendRequests.add(entry);
         }
      }

      int totalNotifications = requests.size();
      String title;
      if (accepts.isEmpty()) {
         title = context.getResources().getQuantityString(StringIds.notification_friend_request_title, totalNotifications, new Object[]{totalNotifications});
      } else {
         title = context.getString(StringResources.notification_multiple_friend_events_title);
      }

      String body;
      if (totalNotifications == 1) {
         body = context.getResources().getString(StringResources.notification_friend_request_subtext_one, new Object[]{requests.get(0).getDisplayName()});
      } else {
         // Worked case: requests [A, B, C, D] build others as "B", then "C, B", then "D, C, B",
         // formatted with A as the first name.
         String others = requests.get(1).getDisplayName();

         for (int i = 2; i < requests.size(); i++) {
            NotificationHelper.SenderEntry name = requests.get(i);
            others = name.getDisplayName().concat(", ").concat(others);
         }

         body = context.getResources().getString(
            StringResources.notification_friend_request_subtext_multiple, new Object[]{others, requests.get(0).getDisplayName()}
         );
      }

      Intent contactIntent = new Intent(context, MainActivity.class);
      contactIntent.putExtra("launch_with_tab", 2);
      contactIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      contactIntent.putExtra("notification_tap_id", notificationTapId);
      // Only a single request opens that sender's request profile.
      if (totalNotifications == 1) {
         contactIntent.putExtra("launch_request_profile", senderJid.toString());
      }

      contactIntent.putExtra("allow_logged_out_override", true);
      this.showNotification(
         context,
         context.getResources().getString(StringResources.notification_friend_request_subtext_one, new Object[]{senderName}),
         title,
         body,
         contactIntent,
         totalNotifications == 1 ? imageId : null,
         2
      );
   }

   /**
    * Posts under id 6. The imageUrl argument is passed as the image id for the thumbnail lookup.
    */
   public void showAnnouncement(Context context, String headline, String summary, String imageUrl, String notificationTapId) {
      Intent openAnnouncement = new Intent(context, MainActivity.class);
      openAnnouncement.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
      openAnnouncement.putExtra("allow_logged_out_override", true);
      openAnnouncement.putExtra("launch_with_tab", 0);
      openAnnouncement.putExtra("notification_tap_id", notificationTapId);
      this.showNotification(context, summary, headline, summary, openAnnouncement, imageUrl, 6);
   }

   /**
    * Runs notifyPersisted off the main thread because it reads the contact store.
    */
   public void notifyPersistedAsync(Context context, String chatId, CharSequence line, String notificationTapId) {
      ThreadUtils.runOffMainThread(() -> NotificationHelper.this.notifyPersisted(chatId, context, line, notificationTapId));
   }

   /**
    * Runs notifyIncremented off the main thread because it reads the contact store.
    */
   public void notifyIncrementedAsync(Context context, String chatId, CharSequence line, String notificationTapId) {
      ThreadUtils.runOffMainThread(() -> NotificationHelper.this.notifyIncremented(chatId, context, line, notificationTapId));
   }

   /**
    * Runs notifyTypedIncremented off the main thread because it reads the contact store.
    */
   public void notifyTypedIncrementedAsync(
      Context context, String chatId, ChatShareItem.ShareType messageType, CharSequence line, String notificationTapId
   ) {
      ThreadUtils.runOffMainThread(() -> NotificationHelper.this.notifyTypedIncremented(chatId, context, messageType, line, notificationTapId));
   }

   /**
    * Chooses whether a new message adds one to the chat's unread total or only takes the larger of
    * the stored and in-memory counts.
    */
   public enum CountMode {
      USE_PERSISTED_TOTAL,
      INCREMENT_BEST_KNOWN_TOTAL;
   }

   /**
    * Equality and hashing use the sender id alone, so the same sender under a new display name
    * still counts as a repeat.
    */
   public static class SenderEntry {
      private final String senderId;
      private final String displayName;

      public SenderEntry(String senderId, String displayName) {
         this.senderId = senderId;
         this.displayName = displayName;
      }

      public String getDisplayName() {
         return this.displayName;
      }

      @Override
      public boolean equals(Object obj) {
         if (this == obj) {
            return true;
         } else if (!(obj instanceof NotificationHelper.SenderEntry)) {
            return false;
         } else {
            NotificationHelper.SenderEntry o = (NotificationHelper.SenderEntry)obj;
            return o.senderId.equals(this.senderId);
         }
      }

      @Override
      public int hashCode() {
         return this.senderId.hashCode();
      }

      @Override
      public String toString() {
         return this.senderId;
      }
   }
}
