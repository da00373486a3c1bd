package cn.com.gf.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.huawei.hms.support.api.push.PushReceiver;
import com.meizu.cloud.pushsdk.MzPushMessageReceiver;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import org.junit.Test;

/**
 * The vendor channels, with the getprop stand-in telling which phone this is.
 */
public class VendorChannelTest extends PushTestBase {

    @Test
    public void huaweiTokenReachesTheServerAndItsClickIsReported() throws Exception {
        // A line in getprop's [key]: [value] form; the EMUI version key marks a Huawei phone.
        rom("[ro.build.version.emui]: [EmotionUI_9.1]\n");
        start(null);

        assertTrue(await(() -> "hw".equals(PushService.getChannel())));
        assertTrue(server.command("dump").contains("channel=hw channelid="));

        Intent click = new Intent(PushReceiver.ACTION_EVENT);
        click.setPackage(app.getPackageName());
        click.putExtra(PushReceiver.EXTRA_EVENT, "NOTIFICATION_OPENED");
        click.putExtra("pushNotifyId", 7);
        click.putExtra("pushMsg", "{\"mid\":\"hw-0001\",\"content\":\"from huawei\"}");
        app.sendBroadcast(click);
        host.settle();

        assertTrue(server.command("dump").contains("clicks=[hw-0001]"));
        // Fully qualified, because the imported PushReceiver here is the Huawei one.
        assertNotNull(last(cn.com.gf.push.PushReceiver.ACTION_CLICK));
        // The clicked message is stored with its click set to 1.
        assertEquals(1, PushService.getAllMessages(0, 10).get(0).getClick());
    }

    @Test
    public void xiaomiRegistersAndDeliversItsMessages() throws Exception {
        rom("[ro.miui.ui.version.code]: [10]\n");
        start(null);
        assertTrue(await(() -> "xm".equals(PushService.getChannel())));

        Intent message = new Intent(PushMessageReceiver.ACTION_MESSAGE);
        message.setPackage(app.getPackageName());
        message.putExtra(PushMessageReceiver.EXTRA_CONTENT, "{\"mid\":\"xm-0001\",\"content\":\"from xiaomi\"}");
        app.sendBroadcast(message);
        host.settle();

        // A Xiaomi message is acked to the push server by its mid, as a server-pushed message is.
        assertTrue(server.command("dump").contains("acks=[xm-0001]"));
        assertEquals("from xiaomi", PushService.getMessages("xm-0001").getData().get("content"));
    }

    @Test
    public void meizuRegistersAndItsClickOpensTheApp() throws Exception {
        rom("[ro.soft.flyme.version]: [8.0]\n");
        start(null);
        assertTrue(await(() -> "mz".equals(PushService.getChannel())));

        Intent click = new Intent(MzPushMessageReceiver.ACTION_NOTIFICATION_CLICKED);
        click.setPackage(app.getPackageName());
        // The message JSON travels in the self-define extra.
        click.putExtra(MzPushMessageReceiver.EXTRA_SELF_DEFINE, "{\"mid\":\"mz-0002\",\"content\":\"tapped\"}");
        app.sendBroadcast(click);
        host.settle();

        assertTrue(server.command("dump").contains("clicks=[mz-0002]"));
        assertEquals("cn.com.gf.push.example.MainActivity",
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void meizuShownNotificationIsNotShownAgain() {
        start(null);
        PushService.setBackground();

        Intent arrived = new Intent(MzPushMessageReceiver.ACTION_NOTIFICATION_ARRIVED);
        arrived.setPackage(app.getPackageName());
        arrived.putExtra(MzPushMessageReceiver.EXTRA_SELF_DEFINE, "{\"mid\":\"mz-0001\",\"content\":\"from meizu\"}");
        app.sendBroadcast(arrived);
        host.settle();

        // The Meizu system already showed this notification, so none is posted, yet the message is
        // still broadcast to the app and acked.
        assertEquals(0, host.newNotifications().size());
        assertNotNull(last(cn.com.gf.push.PushReceiver.ACTION_MESSAGE));
        assertTrue(server.command("dump").contains("acks=[mz-0001]"));
    }
}
