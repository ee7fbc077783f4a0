/*
 * Builds and posts the SDK's status notifications through the system NotificationManager. The
 * constructor registers a low-importance channel, create builds an ongoing status notification
 * that opens the host app on tap, and update and cancel post or remove it under one fixed ID.
 * getNotificationId exposes that ID so a caller can post create's result itself. showError posts a
 * separate, dismissible alert on its own high-importance channel under a second ID, so it never
 * replaces the ongoing notification.
 */
package com.syterel.vpnsdk.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.syterel.vpnsdk.R;

/**
 * SDK 前台通知管理器
 * <p>
 * SDK 使用 setOngoing(true)，通知为常驻通知，用户无法手动清除。
 * <p>
 * 设计说明：
 * <ul>
 *   <li>IMPORTANCE_LOW 确保不会有声音、闪烁、横幅弹出</li>
 *   <li>点击通知自动打开宿主 App</li>
 * </ul>
 */
public class SdkNotificationManager {

    private static final String TAG = "VpnNotification";
    private static final String CHANNEL_ID = "syterel_vpnsdk_channel";
    private static final int NOTIFICATION_ID = 1001;

    private final Context context;
    private final NotificationManager nm;
    private final int iconRes;
    private final String channelName;
    private final Class<?> launchActivity;

    /**
     * 创建 SDK 通知管理器
     *
     * @param context 应用上下文
     * @param iconRes 通知小图标资源 ID
     * @param channelName 通知渠道名称，显示在系统「通知管理」页
     * @param launchActivity 点击通知时要启动的 Activity；为 null 时启动宿主 App 的默认入口
     */
    public SdkNotificationManager(@NonNull Context context, int iconRes,
                                  @NonNull String channelName, @Nullable Class<?> launchActivity) {
        // The application context is kept, so the manager holds no Activity alive however long it
        // lives.
        this.context = context.getApplicationContext();
        this.nm = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
        this.iconRes = iconRes;
        this.channelName = channelName;
        this.launchActivity = launchActivity;
        // The channel is registered before any notification can reference CHANNEL_ID.
        createChannel();
    }

    /**
     * Channels exist only on API 26+, and below that the builder's priority setting stands in.
     * Re-creating a channel that already exists keeps the importance the system stored, so editing
     * IMPORTANCE_LOW here does not change an installed channel.
     */
    private void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID, channelName, NotificationManager.IMPORTANCE_LOW);
            ch.setDescription(context.getString(R.string.syterel_vpn_channel_desc));
            ch.setShowBadge(false);
            ch.setSound(null, null);
            nm.createNotificationChannel(ch);
        }
    }

    /**
     * Only builds the notification. update posts it, or a caller can post it with
     * getNotificationId.
     */
    @NonNull
    public Notification create(@NonNull String status) {
        // An explicit launchActivity wins. Otherwise the host's launcher intent is used, and that
        // can be null if the package has no launcher activity; the notification then opens nothing.
        Intent intent;
        if (launchActivity != null) {
            intent = new Intent(context, launchActivity);
        } else {
            intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
        }
        if (intent != null) {
            // NEW_TASK is required to start an activity from a non-Activity context. SINGLE_TOP
            // reuses the instance already on top instead of stacking another.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }

        // FLAG_IMMUTABLE is mandatory for PendingIntents on API 31+. With no intent the content
        // intent is null and a tap does nothing.
        PendingIntent pi = intent == null ? null : PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentTitle(context.getString(R.string.syterel_vpn_title))
                .setContentText(status)
                .setSmallIcon(iconRes)
                .setContentIntent(pi)
                .setOngoing(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_SERVICE);

        return b.build();
    }

    /**
     * Posting again under the same ID replaces the shown status text rather than adding a second
     * notification.
     */
    public void update(@NonNull String status) {
        nm.notify(NOTIFICATION_ID, create(status));
    }

    /**
     * Removes only the status notification; an error posted by showError uses another ID and
     * stays.
     */
    public void cancel() {
        nm.cancel(NOTIFICATION_ID);
    }

    public int getNotificationId() {
        return NOTIFICATION_ID;
    }

    public void showError(@NonNull String title, @NonNull String message) {
        // This ID differs from NOTIFICATION_ID, so an error sits beside the ongoing status, and
        // each new error replaces the previous one.
        final int ERROR_ID = 1002;

        String errorChannelId = CHANNEL_ID + "_error";
        // The error channel ID is the status channel ID plus "_error". Its high importance lets
        // the alert appear as a heads-up, unlike the quiet status channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel errorCh = new NotificationChannel(
                    errorChannelId,
                    channelName + " (Error)",
                    NotificationManager.IMPORTANCE_HIGH);
            nm.createNotificationChannel(errorCh);
        }

        Intent intent;
        if (launchActivity != null) {
            intent = new Intent(context, launchActivity);
        } else {
            intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
        }
        if (intent != null) {
            // CLEAR_TOP closes activities above an existing instance of the target, so the tap
            // lands on that instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }

        PendingIntent pi = intent == null ? null : PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new NotificationCompat.Builder(context, errorChannelId);
        } else {
            b = new NotificationCompat.Builder(context);
        }

        // BigTextStyle shows the whole message when expanded. setAutoCancel removes the alert once
        // tapped, unlike the ongoing status.
        Notification n = b
                .setContentTitle(title)
                .setContentText(message)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                .setSmallIcon(android.R.drawable.ic_dialog_alert)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .build();

        nm.notify(ERROR_ID, n);
        Log.i(TAG, "Error notification shown: " + title);
    }
}
