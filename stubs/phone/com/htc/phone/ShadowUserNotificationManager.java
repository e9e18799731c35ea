// Stand-in for the phone's notification service under Robolectric: NotificationManager.notifyAsUser
// (a system app's call, which Robolectric's shadow lacks) posts the notification as notify does.
package com.htc.phone;

import android.app.Notification;
import android.app.NotificationManager;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNotificationManager;

@Implements(NotificationManager.class)
public class ShadowUserNotificationManager extends ShadowNotificationManager {

    @Implementation
    protected void notifyAsUser(String tag, int id, Notification notification, UserHandle user) {
        notify(tag, id, notification);
    }
}
