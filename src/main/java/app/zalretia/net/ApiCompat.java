/*
 * Static wrappers that each make one platform call newer than the app's minimum level, so callers
 * must check the SDK level before calling them.
 */
package app.zalretia.net;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.graphics.Insets;
import android.view.WindowInsets;
import android.view.accessibility.AccessibilityNodeInfo;

// Вызовы API новее минимальной версии, вынесенные в отдельные методы.
public abstract class ApiCompat {
    public static void startForegroundSpecialUse(LinkService linkService, Notification notification) {
        // Notification id 1 is fixed, so repeated calls replace the same foreground notification.
        linkService.startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
    }

    public static void setStableInsets(WindowInsets.Builder builder, Insets insets) {
        builder.setStableInsets(insets);
    }

    public static void setTextEntryKey(AccessibilityNodeInfo accessibilityNodeInfo) {
        accessibilityNodeInfo.setTextEntryKey(true);
    }
}
