/*
 * Static entry points for the Xiaomi push channel that log at debug level and pass their arguments
 * on to the library's static methods. stop also reports an "evregko" event through PnsService
 * after the call, the same event XmReceiver sends when registration fails.
 */
package cn.com.gf.push.xiaomi;

import android.content.Context;

import cn.com.gf.push.common.PnsService;
import cn.com.gf.push.util.LogUtil;

import com.xiaomi.mipush.sdk.b;

public class XmPushManager {

    static public void start(Context context, String appId, String appKey) {
        LogUtil.Debug("PushXm", "starting xiaomi push service");
        b.a(context, appId, appKey);
    }

    static public void stop(Context context) {
        LogUtil.Debug("PushXm", "stopping xiaomi push service");
        b.g(context);
        PnsService.sendEvent(context, "evregko");
    }

    static public void setMode(Context context, int mode) {
        b.a(context, mode);
    }
}
