package cn.com.gf.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import cn.com.gf.push.common.ClickService;
import cn.com.gf.push.common.PnsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Android's part of the example, played under Robolectric: it starts each service the code asked
 * for (PnsService lives on, as on a phone), delivers broadcasts on the main looper, and sends a
 * notification's content or delete intent when the user taps or swipes it.
 */
public class AndroidHost {
    static final long QUIET = 300;
    static final long BOUND = 15000;

    private final Application app;
    private ServiceController<PnsService> pns;
    private int startId = 0;
    private final Set<Notification> seen = Collections.newSetFromMap(new IdentityHashMap<Notification, Boolean>());

    public AndroidHost(Application app) {
        this.app = app;
    }

    /**
     * Runs what the app asked of Android until nothing has been pending for QUIET ms, BOUND ms at
     * the most.
     */
    public void settle() {
        long deadline = System.currentTimeMillis() + BOUND;
        long last = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent != null) {
                start(intent);
                last = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - last >= QUIET) {
                return;
            } else {
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }

    private void start(Intent intent) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : "";
        if (PnsService.class.getName().equals(name)) {
            if (pns == null)
                pns = Robolectric.buildService(PnsService.class, intent).create();
            pns.withIntent(intent).startCommand(0, ++startId);
        } else if (ClickService.class.getName().equals(name)) {
            Robolectric.buildService(ClickService.class, intent).create().startCommand(0, ++startId);
        }
    }

    /** The notifications posted since the last call. */
    public List<StatusBarNotification> newNotifications() {
        List<StatusBarNotification> result = new ArrayList<>();
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            if (seen.add(n.getNotification()))
                result.add(n);
        }
        return result;
    }

    /** The user taps the newest notification, which cancels it. */
    public boolean tap() throws PendingIntent.CanceledException {
        return touch(true);
    }

    /** The user swipes the newest notification away. */
    public boolean dismiss() throws PendingIntent.CanceledException {
        return touch(false);
    }

    private boolean touch(boolean tap) throws PendingIntent.CanceledException {
        StatusBarNotification n = newest();
        if (n == null)
            return false;
        notificationManager().cancel(n.getId());
        Notification notification = n.getNotification();
        (tap ? notification.contentIntent : notification.deleteIntent).send();
        return true;
    }

    /** Ends the service as the system would, after its work has settled. */
    public void destroy() {
        settle();
        if (pns != null)
            pns.destroy();
        pns = null;
    }

    private StatusBarNotification newest() {
        StatusBarNotification newest = null;
        for (StatusBarNotification n : notificationManager().getActiveNotifications()) {
            if (newest == null || n.getId() > newest.getId())
                newest = n;
        }
        return newest;
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
