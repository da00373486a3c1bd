/*
 * Runs the push client as a small state machine whose shared state lives in the outer object's
 * fields. Each dispatched event key goes to the current State, which reads the Intent extras and
 * mutates the shared login, uid, channel and pending fields. It returns either a new State, whose
 * constructor has already done that state's side effects on the connection, or null to stay put.
 * Tag and message reports are stored through the database and resent from BindState once a
 * connection is bound. The constructor must run first, because loadState creates the config and
 * the initial state that every later call reads; saveState writes the fields back for the next
 * process.
 */
package cn.com.gf.push.common;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import cn.com.gf.badge.BadgeService;
import cn.com.gf.push.huawei.HwPushManager;
import cn.com.gf.push.meizu.MzPushManager;
import cn.com.gf.push.util.CommonUtil;
import cn.com.gf.push.util.ConfigStore;
import cn.com.gf.push.util.LogUtil;
import cn.com.gf.push.xiaomi.XmPushManager;

import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PushClient {

    /**
     * Base for the four states: onEvent returns the state to switch to or null to keep the current
     * one, and the apply helpers return true only when they changed a shared field, which callers
     * use to decide whether to reconnect.
     */
    abstract class State {
        public State() {}

        public abstract State onEvent(String key, Intent value);

        public abstract String getName();

        public boolean isBound() {
            return false;
        }

        /**
         * Two levels of change. A different mode wipes every login field so the next start must
         * log in afresh. A different app version alone only records it. Example: stored mode 0,
         * extra "config"=2 → setMode(2), uid/appId/clientKey/regId cleared, returns true. A
         * missing "config" extra reads as 0.
         */
        boolean applyConfig(Intent value) {
            String appver = value.getStringExtra("appver");
            int mode = value.getIntExtra("config", 0);

            if (mode != config.getMode()) {
                config.setMode(mode);
                appVer = appver;

                uid = null;
                realUid = null;
                appId = null;
                clientKey = null;
                regId = null;

                return true;
            }

            if (!CommonUtil.isEqual(appver, appVer)) {
                appVer = appver;
                return true;
            }

            return false;
        }

        /**
         * Accepts a login only when both appid and key are non-empty and either the client is
         * disabled or appid, key or uid differs from the stored one. Example: enabled, same appid
         * and key, uid "a" → "b" returns true. An empty key returns false whatever else changed.
         */
        boolean applyLogin(Intent value) {
            String appid = value.getStringExtra("appid");
            String key = value.getStringExtra("key");
            String newUid = value.getStringExtra("uid");

            if (CommonUtil.isNotEmpty(appid) && CommonUtil.isNotEmpty(key) && (!enabled
                    || CommonUtil.isNotEqual(appid, appId) || CommonUtil.isNotEqual(key, clientKey)
                    || CommonUtil.isNotEqual(newUid, uid))) {
                appId = appid;
                clientKey = key;
                uid = newUid;
                realUid = null;
                enabled = true;
                // The device id is computed once and then kept across later logins.
                if (CommonUtil.isEmpty(devId)) {
                    devId = CommonUtil.getDeviceId(context);
                }
                // Clearing fastLogin makes the next login packet go out without the "fast" flag.
                fastLogin = false;

                return true;
            }

            return false;
        }

        /**
         * A missing "uid" extra while a uid is set counts as a change to null, which is how an
         * unbind can arrive here.
         */
        boolean applyUid(Intent value) {
            String newUid = value.getStringExtra("uid");

            // 可能是unbind
            if (!CommonUtil.isEqual(newUid, uid)) {
                uid = newUid;
                realUid = null;
                return true;
            }

            return false;
        }

        /**
         * Ignores the intent; returns false when there is no uid to clear, so callers can tell a
         * real unbind from a repeated one.
         */
        boolean clearUid(Intent value) {
            if (CommonUtil.isNotEmpty(uid)) {
                uid = null;
                realUid = null;
                return true;
            }
            return false;
        }
    }

    /**
     * Idle state with no connection; only init and start events are handled and anything else is
     * ignored.
     */
    class InitState extends State {

        @Override
        public String getName() {
            return "init";
        }

        public InitState() {
            // Entering init always drops any live connection so nothing from a previous session
            // keeps running.
            if (connection != null) {
                connection.shutdown();
                connection = null;
            }
        }

        public State onEvent(String key, Intent value) {
            if ("evinit".equals(key))
                return onInit(value);
            else if ("evstart".equals(key))
                return onStart(value);

            return null;
        }

        private State onInit(Intent value) {
            if (applyConfig(value)) {
                fastLogin = false;
            }

            return null;
        }

        private State onStart(Intent value) {
            // The pending flags are set before applyLogin so that the BindState reached later
            // broadcasts the regid and bind result even if login data was unchanged.
            regIdPending = true;
            bindPending = true;

            // When the login is rejected (empty appid/key, or identical data while already
            // enabled) the client stays in init.
            if (applyLogin(value)) {
                fastLogin = false;
                return new StartState();
            }

            return null;
        }

    }

    /**
     * Logged-in state. Its constructor sends the owed broadcasts, pushes a pending uid or channel
     * to the connection, starts or stops the vendor push matching pushType, then resends stored
     * records.
     */
    class BindState extends State {

        @Override
        public String getName() {
            return "bind";
        }

        public BindState() {
            // Broadcasts only if regIdPending is set, and clears it, so a repeated entry does not
            // resend.
            sendRegIdBroadcast();
            // 优先处理uid
            if (uidPending)
                connection.bindUid(uid);
            else
                sendBindBroadcastIfUid();

            // 设置厂商通道
            if (tagsPending)
                connection.setChannel(channel, channelId);

            // 按手机类型启停厂商推送
            if (pushType == 1) {
                // Starts the vendor push when the config enables it and no id is recorded under
                // channel "xm", and stops it when disabled but an id is recorded, so
                // already-matching setups are left alone.
                if (config.isXmEnabled() && CommonUtil.isEmpty(getXiaomiChannelId()))
                    XmPushManager.start(context, xmAppId, xmAppKey);
                else if (!config.isXmEnabled() && CommonUtil.isNotEmpty(getXiaomiChannelId()))
                    XmPushManager.stop(context);
            } else if (pushType == 2) {
                if (config.isHwEnabled() && CommonUtil.isEmpty(getHuaweiChannelId()))
                    HwPushManager.start(context);
                else if (!config.isHwEnabled() && CommonUtil.isNotEmpty(getHuaweiChannelId()))
                    HwPushManager.stop(context, getHuaweiChannelId());
            } else if (pushType == 3) {
                // Unlike the other two branches, register is called on every entry while enabled,
                // regardless of a recorded "mz" channel id.
                if (config.isMzEnabled())
                    MzPushManager.register(context, mzAppId, mzAppKey);
                else if (!config.isMzEnabled() && CommonUtil.isNotEmpty(getMeizuChannelId()))
                    MzPushManager.unregister(context, mzAppId, mzAppKey);
            }

            // Runs after the uid and channel are handed to the connection, so resent records go
            // out on the bound connection.
            flushPending();
        }

        @Override
        public boolean isBound() {
            // Callers such as setTag use this to choose between sending now and storing for a
            // later flush.
            return true;
        }

        @Override
        public State onEvent(String key, Intent value) {
            // Unknown keys fall through to null, leaving the state unchanged.
            if ("evinit".equals(key))
                return onInit(value);
            else if ("evstart".equals(key))
                return onStart(value);
            else if ("evbind".equals(key))
                return onBind(value);
            else if ("evunbind".equals(key))
                return onUnbind(value);
            else if ("evstop".equals(key))
                return onStop(value);

            // 长连接事件
            else if ("evregok".equals(key))
                return onRegOk(value);
            else if ("evregko".equals(key))
                return onRegFail(value);
            else if ("evconnko".equals(key))
                return onConnFail(value);

            // uid事件
            else if ("evbindok".equals(key))
                return onBindOk(value);
            else if ("evbindko".equals(key))
                return onBindFail(value);
            else if ("evtokenok".equals(key))
                return onTokenOk(value);
            else if ("evtokenko".equals(key))
                return onTokenFail(value);
            else if ("evunbindok".equals(key))
                return onUnbindOk(value);
            else if ("evunbindko".equals(key))
                return onUnbindFail(value);

            // channel事件
            else if ("evchnok".equals(key))
                return onChannelOk(value);
            else if ("evchnko".equals(key))
                return onChannelFail(value);

            // tag事件
            else if ("evtagok".equals(key))
                return onTagOk(value);
            else if ("evtagko".equals(key))
                return onTagFail(value);
            else if ("evuntagok".equals(key))
                return onUntagOk(value);
            else if ("evuntagko".equals(key))
                return onUntagFail(value);

            // 消息事件
            else if ("evackok".equals(key))
                return onAckOk(value);
            else if ("evclickok".equals(key))
                return onClickOk(value);
            else if ("evremoveok".equals(key))
                return onRemoveOk(value);
            else if ("evcfgmsg".equals(key))
                return onConfigMsg(value);
            else if ("evko".equals(key))
                return onKickout(value);

            return null;
        }

        private State onInit(Intent value) {
            // A config or app version change drops to InitState, whose constructor shuts the
            // connection; otherwise nothing happens.
            if (applyConfig(value)) {
                fastLogin = false;
                return new InitState();
            }

            return null;
        }

        private State onStart(Intent value) {
            bindPending = true;
            regIdPending = true;

            // Changed login data reconnects through a new StartState; an identical repeat just
            // answers again from current data, since both pending flags were just set.
            if (applyLogin(value)) {
                fastLogin = false;
                return new StartState();
            }
            // 如果重复登陆
            else {
                sendRegIdBroadcast();
                sendBindBroadcastIfUid();
            }

            return null;
        }

        private State onBind(Intent value) {
            bindPending = true;

            // A new uid is handed to the connection and confirmed later by evbindok; an unchanged
            // uid is answered at once from stored values.
            if (applyUid(value)) {
                uidPending = true;
                // 设置了新的uid
                connection.bindUid(uid);
            } else
                sendBindBroadcastIfUid();

            return null;
        }

        private State onUnbind(Intent value) {
            bindPending = true;
            // Clearing sends a null uid to the connection; if there was nothing bound the unbind
            // broadcast is sent immediately.
            if (clearUid(value)) {
                uidPending = true;
                connection.bindUid(uid);
            } else
                sendUnbindBroadcast();

            return null;
        }

        private State onStop(Intent value) {
            // Clearing both flags suppresses any further regid or bind broadcasts; StopState's
            // constructor performs the shutdown work.
            regIdPending = false;
            bindPending = false;
            enabled = false;

            return new StopState();
        }

        private State onRegOk(Intent value) {
            String newChannel = value.getStringExtra("channel");
            String newChannelId = value.getStringExtra("channelid");

            // Takes the new channel only when both values are present and the id differs, marking
            // it pending until evchnok or evchnko arrives.
            if (CommonUtil.isNotEmpty(newChannel) && CommonUtil.isNotEmpty(newChannelId)
                    && CommonUtil.isNotEqual(newChannelId, channelId)) {
                tagsPending = true;
                channel = newChannel;
                channelId = newChannelId;
                connection.setChannel(channel, channelId);
            }

            return null;
        }

        private State onRegFail(Intent value) {
            // Clears a recorded channel and tells the connection, but only if there was one.
            if (CommonUtil.isNotEmpty(channelId)) {
                channel = null;
                channelId = null;
                tagsPending = true;
                connection.setChannel(null, null);
            }

            return null;
        }

        private State onConnFail(Intent value) {
            // A lost connection is rebuilt from scratch by StartState's constructor.
            return new StartState();
        }

        private State onBindOk(Intent value) {
            // If the confirmed uid differs from the current one (the uid changed again meanwhile)
            // uidPending stays true; the broadcast carries the confirmed uid.
            String newUid = value.getStringExtra("uid");
            // 如果一致，不用再上报
            uidPending = (!CommonUtil.isEqual(uid, newUid));
            sendBindBroadcast(newUid);

            return null;
        }

        private State onBindFail(Intent value) {
            uidPending = false;
            return null;
        }

        private State onTokenOk(Intent value) {
            String ruid = value.getStringExtra("uid");
            String token = value.getStringExtra("token");

            // 如果uid还是本次客户端设置的，才发布
            if (CommonUtil.isNotEmpty(ruid) && CommonUtil.isUuid(uid) && uid.equals(token)) {
                realUid = ruid;
                sendBindBroadcastIfUid();
                uidPending = false;
            }

            return null;
        }

        private State onTokenFail(Intent value) {
            String token = value.getStringExtra("token");

            // 如果uid还是本次客户端设置的，才发布
            // 而且还是uuid
            if (CommonUtil.isUuid(uid) && uid.equals(token)) {
                sendUnbindBroadcast();
                uid = null;
                realUid = null;
                uidPending = false;
            }

            return null;
        }

        private State onUnbindOk(Intent value) {
            sendUnbindBroadcast();
            // If a new uid was set while the unbind was in flight, it is still marked as needing
            // sync.
            uidPending = CommonUtil.isNotEmpty(uid);
            return null;
        }

        private State onUnbindFail(Intent value) {
            uidPending = false;
            return null;
        }

        /**
         * Success and failure both end the wait for the channel; no retry is made from here.
         */
        private State onChannelOk(Intent value) {
            tagsPending = false;
            return null;
        }

        private State onChannelFail(Intent value) {
            tagsPending = false;
            return null;
        }

        private State onTagOk(Intent value) {
            String name = value.getStringExtra("tagname");

            // Only a non-empty tag name is marked clean in the store.
            if (CommonUtil.isNotEmpty(name))
                store.markTagClean(name);

            return null;
        }

        private State onTagFail(Intent value) {
            return null;
        }

        private State onUntagOk(Intent value) {
            String name = value.getStringExtra("tagname");
            // The name is passed to the store without the empty check used by onTagOk.
            store.deleteDeletedTag(name);
            return null;
        }

        private State onUntagFail(Intent value) {
            String ts = value.getStringExtra("tagid");

            // The tag id arrives as a string; a value that does not parse as a long is dropped
            // silently.
            if (CommonUtil.isNotEmpty(ts)) {
                try {
                    store.deleteDeletedTagsById(Long.parseLong(ts));
                } catch (Exception e) {
                }
            }

            return null;
        }

        private State onAckOk(Intent value) {
            String mid = value.getStringExtra("mid");
            // Passing 0 as the pending time means flushPending, which skips records whose ack is
            // 0, will not resend it.
            store.updateAck(mid, 0);
            return null;
        }

        private State onClickOk(Intent value) {
            String mid = value.getStringExtra("mid");
            // 0 as the pending click time stops flushPending from resending the click.
            store.updateClick(mid, -1, 0);
            return null;
        }

        private State onRemoveOk(Intent value) {
            String mid = value.getStringExtra("mid");
            // 0 as the pending remove time stops flushPending from resending the remove.
            store.updateRemove(mid, -1, 0);
            return null;
        }

        private State onConfigMsg(Intent value) {
            String json = value.getStringExtra("message");
            // A config message that parseConfig accepts forces a full reconnect through a new
            // StartState.
            return config.parseConfig(json) ? new StartState() : null;
        }

        private State onKickout(Intent value) {
            String id = value.getStringExtra("uid");
            String msg = value.getStringExtra("message");

            // 可能是uid也可能是realUid
            if (CommonUtil.isEqual(id, uid) || CommonUtil.isEqual(id, realUid)) {
                sendKickoutBroadcast(id, msg);
                uid = null;
                realUid = null;
                uidPending = false;
            }

            return null;
        }

        /**
         * 重发未确认的消息和标签记录
         */
        private void flushPending() {
            // Retries any message or tag whose last send time is at least 30000 ms old. Records
            // stored while unbound carry 1 (messages) or -1 (tags) as their time, so they always
            // qualify. Example: ack sent at current-10000 is skipped; ack=1 is resent.
            long current = System.currentTimeMillis();

            // 消息回调
            List<PushDatabase.MessageRecord> messages = store.getPendingMessages();

            if (messages != null) {
                for (PushDatabase.MessageRecord r : messages) {
                    // 回写ACK
                    if (r.ack != 0 && current - r.ack >= 30000L) {
                        String json = formatMessageJson(r.channel, r.mid, r.recvAt);
                        connection.sendPushAck(json);
                        store.updateAck(r.mid, current);
                    }

                    // Click and remove are only considered when clickAt holds a real click time,
                    // not a small marker value.
                    if (r.clickAt > 1000) {
                        // 回写CLICK
                        if (r.click != 0 && current - r.click >= 30000L) {
                            String json = formatMessageJson(r.channel, r.mid, r.clickAt);
                            connection.sendPushClick(json);
                            store.updateClick(r.mid, -1, current);
                            // When the click is resent in this pass, the remove for the same
                            // record waits for a later flush.
                            continue;
                        }

                        if (r.remove != 0 && current - r.remove >= 30000L) {
                            // The remove report reuses clickAt as its time value.
                            String json = formatMessageJson(r.channel, r.mid, r.clickAt);
                            connection.sendRemove(json);
                            store.updateRemove(r.mid, -1, current);
                        }
                    }
                }
            }

            // tag要看作消息处理
            List<PushDatabase.TagRecord> tags = store.getDirtyTags();

            if (tags != null) {
                for (PushDatabase.TagRecord t : tags) {
                    // 只处理超时消息
                    if (current - t.dirtyId < 30000)
                        continue;

                    // dirty 1 means a pending set and -1 a pending delete; any other value is
                    // skipped.
                    if (t.dirty == 1) {
                        String json = formatTagJson(t.tag, t.value, current);
                        connection.setTag(json);
                        // 本次已经处理
                        store.updateTagDirtyId(t.tag, current);

                    } else if (t.dirty == -1) {
                        String json = formatTagIdJson(t.tag, current);
                        connection.unsetTag(json);
                        // 本次已经处理
                        store.markTagDeleted(t.tag, current);
                    }
                }
            }
        }
    }

    /**
     * Connecting and logging in. The constructor always replaces any connection with a fresh one
     * aimed at config.nextHost(); login success moves to BindState or StopState depending on
     * enabled.
     */
    class StartState extends State {
        /**
         * Failure counter for onConnFailed. It starts at 0 here but at 25 when startConnection
         * recreates the connection, giving 51 versus 26 failures before the connection is dropped.
         */
        private int keepAliveCount = 0;

        @Override
        public String getName() {
            return "start";
        }

        public StartState() {
            if (connection != null) {
                connection.shutdown();
                connection = null;
            }

            keepAliveCount = 0;
            connection = new PnsClient(context, appId, config.nextHost(), config.isLocEnabled());
            connection.launch();
        }

        public State onEvent(String key, Intent value) {
            if ("evinit".equals(key))
                return onInit(value);
            else if ("evstart".equals(key))
                return onStart(value);
            else if ("evbind".equals(key))
                return onBind(value);
            else if ("evunbind".equals(key))
                return onUnbind(value);
            else if ("evstop".equals(key))
                return onStop(value);
            else if ("evconnok".equals(key))
                return onConnected(value);
            else if ("evconnko".equals(key))
                return onConnFailed(value);
            else if ("evloginok".equals(key))
                return onLoginOk(value);
            else if ("evcheck".equals(key))
                return startConnection(value);

            // Unhandled events are ignored; evcheck only wakes or recreates the connection.
            return null;
        }

        private State onInit(Intent value) {
            if (applyConfig(value)) {
                fastLogin = false;
                return new InitState();
            }

            // An unchanged config still pokes the connection so the start continues.
            return startConnection(null);
        }

        private State onStart(Intent value) {
            regIdPending = true;
            bindPending = true;

            // Unlike InitState, a rejected login does not block: the connection attempt carries on
            // with the stored login data.
            if (applyLogin(value))
                fastLogin = false;

            return startConnection(null);
        }

        private State onBind(Intent value) {
            bindPending = true;

            // A uid change only counts once a login is enabled; it is then carried in the next
            // login packet, so fastLogin is cleared.
            if (enabled && applyUid(value)) {
                uidPending = true;
                fastLogin = false;
            }

            return startConnection(null);
        }

        private State onUnbind(Intent value) {
            bindPending = true;

            if (enabled && clearUid(value)) {
                uidPending = true;
                fastLogin = false;
            }

            return startConnection(null);
        }

        private State onStop(Intent value) {
            regIdPending = false;
            bindPending = false;
            enabled = false;

            // Without a regid there is nothing to log out of, so it goes straight to init;
            // otherwise the login continues and onLoginOk lands in StopState because enabled is
            // now false.
            return (CommonUtil.isEmpty(regId)) ? new InitState() : startConnection(null);
        }

        private State onConnected(Intent value) {
            if (connection != null) {
                // 连接消息中带有新配置时，重置服务器地址
                if (value.hasExtra("message") && config.parseConfig(value.getStringExtra("message")))
                    connection.configure(appId, config.nextHost(), config.isLocEnabled());
                else {
                    // The login packet itself carries the uid and channel, so their pending flags
                    // are cleared before sending it.
                    uidPending = false;
                    tagsPending = false;
                    sendLoginPacket(value);
                }
            }

            return null;
        }

        private State onLoginOk(Intent value) {
            // 登陆ID
            String regid = value.getStringExtra("channelid");

            // An empty channelid in the reply keeps the previous regId.
            if (CommonUtil.isNotEmpty(regid))
                regId = regid;

            LogUtil.Debug("UcService", "register ok, regid:" + regid);
            return enabled ? new BindState() : new StopState();
        }

        /**
         * The connection is null only after onConnFailed gave up; recreating it restarts the
         * counter at 25 instead of 0.
         */
        private State startConnection(Intent value) {
            if (connection == null) {
                keepAliveCount = 25;
                connection = new PnsClient(context, appId, config.nextHost(), config.isLocEnabled());
                connection.launch();
            } else
                connection.wakeUp();

            return null;
        }

        private State onConnFailed(Intent value) {
            if (connection != null) {
                // Every fifth failure moves to the next host, e.g. at counts 5, 10, …, 50 from a
                // fresh start; above 50 the connection is shut down and left null until the next
                // startConnection.
                keepAliveCount++;

                if (keepAliveCount <= 50) {
                    // 每失败5次，重置一次服务器地址
                    if (keepAliveCount % 5 == 0)
                        connection.configure(appId, config.nextHost(), config.isLocEnabled());
                } else {
                    // 重新连接服务器
                    connection.shutdown();
                    connection = null;
                }
            }

            return null;
        }

        /**
         * Builds the login JSON from the shared fields. org.json's put with a null value leaves
         * the key out, so a missing uid or appVer is simply absent.
         */
        private void sendLoginPacket(Intent value) {
            // 登陆包
            JSONObject body = new JSONObject();

            // 构造登陆数据包
            try {
                body.put("appid", appId);
                body.put("uid", uid);
                body.put("clientkey", clientKey);
                body.put("finger", devId);
                body.put("appver", appVer);
                body.put("sdkver", sdkVersion);

                // The default channel "def" loaded by loadState is never sent as a channel.
                if (CommonUtil.isNotEmpty(channel) && CommonUtil.isNotEmpty(channelId)
                        && CommonUtil.isNotEqual(channel, "def")) {
                    body.put("channel", channel);
                    body.put("channelid", channelId);
                }

                // The regid is included only after a previous login has supplied one.
                if (CommonUtil.isNotEmpty(regId))
                    body.put("regid", regId);

                body.put("net", NetStatus.GetNetType());
                body.put("operator", NetStatus.GetOperator());
            } catch (JSONException e) {
                LogUtil.Error("UcService", "login packet exception: %s", e.getMessage());
            }

            try {
                // "fast" reflects the flag left by earlier events; it is then set so later
                // reconnects are fast until applyLogin, applyConfig or a uid change clears it
                // again.
                if (fastLogin)
                    body.put("fast", true);

                fastLogin = true;

                if (CommonUtil.isNotEmpty(thirdVersion))
                    body.put("thirdver", thirdVersion);

                if (CommonUtil.isNotEmpty(android.os.Build.VERSION.RELEASE))
                    body.put("os", android.os.Build.VERSION.RELEASE);

                if (CommonUtil.isNotEmpty(android.os.Build.MODEL))
                    body.put("model", android.os.Build.MODEL);

                if (CommonUtil.isNotEmpty(android.os.Build.DEVICE))
                    body.put("device", android.os.Build.DEVICE);

                if (CommonUtil.isNotEmpty(android.os.Build.BRAND))
                    body.put("brand", android.os.Build.BRAND);

                if (CommonUtil.isNotEmpty(android.os.Build.SERIAL))
                    body.put("serial", android.os.Build.SERIAL);
            } catch (Exception e) {
            }

            // Sent even if building part of the body threw, in which case later fields are
            // missing.
            connection.sendLogin(body);
        }

    }

    /**
     * Logged-out state. Its constructor clears enabled, stops whichever vendor push the single
     * channel field records (at most one branch runs), and disables the connection; evdisok then
     * wipes identity and returns to init.
     */
    class StopState extends State {

        @Override
        public String getName() {
            return "stop";
        }

        public StopState() {
            enabled = false;

            if (CommonUtil.isNotEmpty(getXiaomiChannelId()))
                XmPushManager.stop(context);
            else if (CommonUtil.isNotEmpty(getHuaweiChannelId()))
                HwPushManager.stop(context, getHuaweiChannelId());
            else if (CommonUtil.isNotEmpty(getMeizuChannelId()))
                MzPushManager.unregister(context, mzAppId, mzAppKey);

            connection.disable();
        }

        @Override
        public State onEvent(String key, Intent value) {
            if ("evstart".equals(key))
                return onStartEvent(value);
            else if ("evdisok".equals(key))
                return onDisconnected(value);
            else if ("evconnko".equals(key))
                return onConnectFailed(value);
            else if ("evcheck".equals(key))
                return onCheck(value);

            return null;
        }

        public State onStartEvent(Intent value) {
            // enabled is false here, so any start event with non-empty appid and key passes
            // applyLogin and reconnects.
            if (applyLogin(value)) {
                fastLogin = false;
                // 需要更新登陆信息
                return new StartState();
            }

            return null;
        }

        public State onDisconnected(Intent value) {
            // Disconnect confirmed: identity, regid and channel are forgotten so the next start
            // registers afresh.
            enabled = false;
            uid = null;
            regId = null;

            channelId = null;
            channel = null;

            if (connection != null) {
                connection.shutdown();
                connection = null;
            }

            // 转到初始状态
            return new InitState();
        }

        public State onConnectFailed(Intent value) {
            // A connection failure while stopping goes back to StartState, which reconnects and,
            // with enabled false, ends in StopState again.
            return new StartState();
        }

        public State onCheck(Intent value) {
            // Repeats the constructor's shutdown steps; used by the periodic check event.
            if (CommonUtil.isNotEmpty(getXiaomiChannelId()))
                XmPushManager.stop(context);
            else if (CommonUtil.isNotEmpty(getHuaweiChannelId()))
                HwPushManager.stop(context, getHuaweiChannelId());
            else if (CommonUtil.isNotEmpty(getMeizuChannelId()))
                MzPushManager.unregister(context, mzAppId, mzAppKey);

            connection.disable();

            return null;
        }

    }

    /**
     * Used for broadcasts, file access and vendor push calls throughout.
     */
    private Context context;

    // 配置项
    private ConfigStore prefs;

    // 数据库管理器
    private PushDatabase store;

    // 当前的客户端配置
    private PnsConfig config;

    // 长连接客户端
    private PnsClient connection;

    // 应用ID是否有效
    private boolean enabled;

    // 应用版本号
    private String appVer;

    // 第三方定义ID
    private String uid;

    // 如果uid=uuid，则可能返回的uid
    private String realUid;

    // 应用ID以及key
    private String appId;
    /**
     * Sent as "clientkey" in the login packet; applyLogin requires it to be non-empty.
     */
    private String clientKey;

    // 设备ID
    private String devId;

    // 当前状态
    private State state = null;

    // 声音是否使能
    private boolean sound;

    // 震动是否使能
    private boolean vibrate;

    // 启动时是否使用快速登陆
    private boolean fastLogin;

    // bind信息是否需要同步
    private boolean bindPending;

    // regid信息是否需要同步
    private boolean regIdPending;

    // uid是否需要同步
    private boolean uidPending;

    // 标签信息是否需要同步
    private boolean tagsPending;

    // 客户端版本号
    private String sdkVersion;

    // 通道ID
    private String channelId;

    // 通道名称
    private String channel;

    // 注册ID
    private String regId;

    // 手机类型
    // 0:其他
    // 1:小米
    // 2:华为
    // 3:魅族
    private int pushType;

    /**
     * Read from manifest meta-data; without both values pushType 1 is downgraded to 0.
     */
    private String xmAppId;

    private String xmAppKey;

    /**
     * Read from manifest meta-data; without both values pushType 3 is downgraded to 0.
     */
    private String mzAppId;

    private String mzAppKey;

    // 本地通知ID
    private int notifyId = 1;

    // 是否是异形ROM
    private boolean vendorRom;

    // 角标值
    private int badge = 0;

    // 第三方信息
    private String thirdVersion;

    /**
     * Detects the ROM from system properties in a fixed order (the first match wins), downgrades
     * pushType when vendor credentials are missing, reads the SDK version, and finally restores
     * saved state.
     */
    public PushClient(Context context) {
        this.context = context;

        store = new PushDatabase(this.context);

        pushType = 0;

        prefs = new ConfigStore();

        Map<String, String> props = CommonUtil.getSystemProperties();

        // Version code is checked before version name; only the code branch records thirdVersion.
        if (CommonUtil.isNotEmpty(props.get("ro.miui.ui.version.code"))) {
            pushType = 1;
            thirdVersion = "miui_" + props.get("ro.miui.ui.version.code");
            vendorRom = true;
        } else if (CommonUtil.isNotEmpty(props.get("ro.miui.ui.version.name"))) {
            pushType = 1;
            vendorRom = true;
        } else if (CommonUtil.isNotEmpty(props.get("ro.build.version.emui"))) {
            pushType = 2;
            thirdVersion = "emui_" + props.get("ro.build.version.emui");
            vendorRom = true;
        } else if (CommonUtil.isNotEmpty(props.get("ro.soft.flyme.version"))) {
            pushType = 3;
            thirdVersion = "flyme_" + props.get("ro.soft.flyme.version");
            vendorRom = true;
        } else {
            // Other ROMs keep pushType 0; a listed name found as a substring of the lowercased
            // manufacturer, device or brand only sets vendorRom.
            pushType = 0;
            String[] names = new String[]{"coolpad", "gionee", "hisense", "lenovo", "oppo", "tcl",
                    "vivo", "zte", "nubia", "zuk", "samsung"
            };

            String manufature = android.os.Build.MANUFACTURER.toLowerCase();
            String device = android.os.Build.DEVICE.toLowerCase();
            String brand = android.os.Build.BRAND.toLowerCase();

            for (String name : names) {
                if (manufature.contains(name) || device.contains(name) || brand.contains(name)) {
                    vendorRom = true;
                    break;
                }
            }

            LogUtil.Debug("UcService", "brand=%s, device=%s, manufature=%s, localized=%s", brand,
                    device, manufature, vendorRom ? "true" : "false");
        }

        Map<String, String> meta = CommonUtil.getMetaDataStrings(context);
        xmAppId = meta.get("cn.com.gf.push.xiaomi.appid");
        xmAppKey = meta.get("cn.com.gf.push.xiaomi.appkey");

        // pushType 2 needs no meta-data credentials here.
        if ((CommonUtil.isEmpty(xmAppId) || CommonUtil.isEmpty(xmAppKey)) && pushType == 1) {
            LogUtil.Error("UcService", "xiaomi appid/appkey not config. give up xiaomi push");
            pushType = 0;
        }

        mzAppId = meta.get("cn.com.gf.push.meizu.appid");
        mzAppKey = meta.get("cn.com.gf.push.meizu.appkey");

        if ((CommonUtil.isEmpty(mzAppId) || CommonUtil.isEmpty(mzAppKey)) && pushType == 3) {
            LogUtil.Error("UcService", "meizu appid/appkey not config. give up meizu push");
            pushType = 0;
        }

        sdkVersion = meta.get("cn.com.gf.push.version");

        uidPending = false;
        tagsPending = false;
        regIdPending = false;
        bindPending = false;
        // Starts true so a restored session resumes with a fast login unless later events reset
        // it.
        fastLogin = true;

        // Must run last, because the state it creates may build a connection from context, appId
        // and config.
        loadState();
    }

    public boolean isVendorRom() {
        return vendorRom;
    }

    public int getPushType() {
        return pushType;
    }

    public boolean isSoundOn() {
        // Both the user setting and the server config must allow sound.
        return sound && config.isSoundEnabled();
    }

    public boolean isVibrateOn() {
        return vibrate && config.isVibrateEnabled();
    }

    public void setSoundVibrate(boolean s, boolean v) {
        sound = s;
        vibrate = v;
    }

    public int getNotifyId() {
        return notifyId;
    }

    public void incrementNotifyId() {
        notifyId++;
    }

    /**
     * Clamps to 0..99 and only updates the badge service on an actual change. Example: badge 99,
     * setBadge(150) → 99, no update call.
     */
    public void setBadge(int b) {
        int old = badge;
        badge = b;

        if (badge < 0)
            badge = 0;
        else if (badge > 99)
            badge = 99;

        if (badge != old)
            BadgeService.updateBadge(context, badge);
    }

    /**
     * Same clamping as setBadge. Example: badge 98, addBadge(5) → 99, one update; addBadge(-200)
     * from 3 → 0.
     */
    public void addBadge(int delta) {
        int old = badge;
        badge += delta;

        if (badge < 0)
            badge = 0;
        else if (badge > 99)
            badge = 99;

        if (badge != old)
            BadgeService.updateBadge(context, badge);
    }

    /**
     * 处理事件
     *
     * @param key
     */
    public void dispatchEvent(String key, Intent value) {
        LogUtil.Debug("UcService", " event : %s", key);

        // state is never null once the constructor has run; a returned state has already done its
        // constructor work before it is installed.
        State s = state.onEvent(key, value);

        if (s != null) {
            LogUtil.Debug("UcService", "state: %s --> %s", state.getName(), s.getName());

            state = s;
        }
    }

    /**
     * 设置标签
     *
     * @param tag
     * @param value
     */
    public void setTag(String tag, String value) {
        // While bound the tag is stored with the send time and sent now; otherwise it is stored
        // with -1 so flushPending sends it on the next bind.
        if (state.isBound()) {
            long current = System.currentTimeMillis();
            // 存储标签内容
            store.saveTag(tag, value, current);
            String json = formatTagJson(tag, value, current);
            connection.setTag(json);
        } else
            store.saveTag(tag, value, -1);
    }

    /**
     * 删除标签
     *
     * @param tag
     */
    public void deleteTag(String tag) {
        // Same pattern for deletion: a send time when bound, -1 to defer otherwise.
        if (state.isBound()) {
            long current = System.currentTimeMillis();
            store.markTagDeleted(tag, current);
            String json = formatTagIdJson(tag, current);
            connection.unsetTag(json);
        } else
            store.markTagDeleted(tag, -1);
    }

    /**
     * 上报ACK
     *
     * @param msg
     */
    public void reportAck(PnsMessage msg) {
        // Zeroing click and remove keeps flushPending from resending them for this message.
        msg.setClickAt(0);
        msg.setClick(0);
        msg.setRemove(0);

        if (state.isBound()) {
            long current = System.currentTimeMillis();
            msg.setAck(current);
            store.saveMessage(msg);
            String json = formatMessageJson(msg.getChannel(), msg.getMid(), current);
            connection.sendPushAck(json);
        } else {
            // 1 marks the ack as owed; flushPending resends it on the next bind.
            msg.setAck(1);
            store.saveMessage(msg);
        }
    }

    /**
     * 上报CLICK记录
     *
     * @param msg
     */
    public void reportClick(PnsMessage msg) {
        // Receive and click time are both set to now; click holds the send time when bound or the
        // marker 1 when unbound, and the record is saved either way.
        long current = System.currentTimeMillis();
        msg.setRecvAt(current);
        msg.setClickAt(current);
        msg.setRemove(0);
        msg.setAck(0);

        if (state.isBound()) {
            msg.setClick(current);
            String json = formatMessageJson(msg.getChannel(), msg.getMid(), current);
            connection.sendPushClick(json);
        } else
            msg.setClick(1);

        store.saveMessage(msg);
    }

    /**
     * 上报ACK记录
     *
     * @param mid
     */
    public void reportRecv(String channel, String mid) {
        // When bound the ack is sent without touching the store; otherwise the stored record's ack
        // is set to the marker 1.
        if (state.isBound()) {
            // 上报ACK记录
            String json = formatMessageJson(channel, mid, System.currentTimeMillis());
            connection.sendPushAck(json);
        } else
            store.updateAck(mid, 1);
    }

    /**
     * 上报CLICK记录
     *
     * @param mid
     */
    public void reportTagAck(String channel, String mid) {
        // Stores current as the second argument and either current or the marker 1 as the third,
        // matching the send-time/offline convention that flushPending reads.
        long current = System.currentTimeMillis();

        if (state.isBound()) {
            // 上报CLICK记录
            String json = formatMessageJson(channel, mid, current);
            connection.sendPushClick(json);

            store.updateClick(mid, current, current);
        } else
            store.updateClick(mid, current, 1);
    }

    /**
     * 上报REMOVE记录
     *
     * @param mid
     */
    public void reportTagRemove(String channel, String mid) {
        // Same convention as reportTagAck for removal records, with the store updated before
        // sending.
        long current = System.currentTimeMillis();

        if (state.isBound()) {
            store.updateRemove(mid, current, current);
            String json = formatMessageJson(channel, mid, current);
            connection.sendRemove(json);
        } else
            store.updateRemove(mid, current, 1);
    }

    public void setPref(String key, String value) {
        // Only changes the in-memory prefs; saveState persists them.
        prefs.put(key, value);
    }

    /**
     * 查找消息记录
     *
     * @param mid
     * @return
     */
    PnsMessage findMessage(String mid) {
        // Returns whatever the store holds for this message id.
        return store.getMessage(mid);
    }

    /**
     * 保存配置状态
     */
    public void save() {
        // Persists everything through saveState.
        saveState();
    }

    /**
     * 重该文件中读取状态
     */
    private void loadState() {
        // 从数据库中加载
        Map<String, String> maps = store.getAllConfig();

        // With no config in the database, the legacy file is imported and written to the database;
        // otherwise the database values are loaded into prefs.
        if (maps == null && migrateLegacyConfig())
            store.saveConfig(prefs);
        else
            prefs.putAll(maps);

        // 是否开启
        enabled = prefs.getBoolean("enable", false);
        appId = prefs.getString("appId", null);
        clientKey = prefs.getString("clientKey", null);
        devId = prefs.getString("devId", null);
        appVer = prefs.getString("appVer", null);
        sound = prefs.getBoolean("sound", true);
        vibrate = prefs.getBoolean("vibrate", true);
        notifyId = prefs.getInt("notifyid", 1);
        badge = prefs.getInt("badge", 0);

        uid = prefs.getString("uid", null);
        realUid = prefs.getString("realuid", null);

        // channel defaults to "def", which sendLoginPacket never sends, and channelId falls back
        // to the stored regId.
        channel = prefs.getString("channel", "def");
        regId = prefs.getString("regId", null);
        channelId = prefs.getString("channelId", regId);

        // The config is rebuilt from the saved mode.
        config = new PnsConfig(prefs.getInt("config", 0));

        // 恢复状态
        String name = prefs.getString("current", "init");

        // Any saved state other than init, with appId, appVer and clientKey present, resumes in
        // StartState, including a saved bind or stop; otherwise it starts in init.
        if (CommonUtil.isNotEqual(name, "init") && CommonUtil.isNotEmpty(appId)
                && CommonUtil.isNotEmpty(appVer) && CommonUtil.isNotEmpty(clientKey)) {
            LogUtil.Debug("UcService", "last state store:%s restore to %s", name, "start");
            state = new StartState();
        } else {
            LogUtil.Debug("UcService", "last state store:%s restore to %s", name, "init");
            state = new InitState();
        }
    }

    /**
     * 将原来的配置文件数据导入到数据库中
     *
     * @return
     */
    private boolean migrateLegacyConfig() {

        // Returns true only if at least one key was imported; a missing or unreadable file ends in
        // the swallowed exception and returns false.
        boolean changed = false;

        try {
            // 导入原来的配置
            FileInputStream fis = context.openFileInput("PNS.config");
            // Reads the whole file at once, sized by available().
            byte[] bytes = new byte[fis.available()];
            fis.read(bytes);
            fis.close();

            JSONObject o = new JSONObject(new String(bytes));
            Iterator<String> it = o.keys();

            while (it.hasNext()) {
                String key = it.next();
                Object value = o.get(key);
                // Every JSON value is stored in its string form, so numbers and booleans arrive as
                // text.
                prefs.put(key, String.valueOf(value));
                changed = true;
            }

            context.deleteFile("PNS.config");
            context.deleteFile("PENDING.bin");
        } catch (Exception e) {
        }

        try {
            // deleteSharedPreferences exists only from API 24; older builds delete the XML file
            // directly from the shared_prefs directory next to the cache directory.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                context.deleteSharedPreferences("pnsConfig");
            else {
                File prefs = new File(context.getCacheDir().getParent() + "/shared_prefs/pnsConfig.xml");
                prefs.delete();
            }
        } catch (Exception e) {
        }

        return changed;
    }

    /**
     * 保存配置状态
     */
    public void saveState() {
        // Snapshots the shared fields into prefs; "current" records the state name that loadState
        // uses on restore.
        prefs.put("enable", enabled);
        prefs.put("config", config.getMode());
        prefs.put("appId", appId);
        prefs.put("clientKey", clientKey);
        prefs.put("devId", devId);
        prefs.put("appVer", appVer);
        prefs.put("sound", sound);
        prefs.put("vibrate", vibrate);
        prefs.put("notifyid", notifyId);
        prefs.put("badge", badge);
        prefs.put("uid", uid);
        prefs.put("realuid", realUid);
        prefs.put("regId", regId);
        prefs.put("channel", channel);
        prefs.put("channelId", channelId);
        prefs.put("current", state.getName());

        store.saveConfig(prefs);
    }


    /**
     * 发送REGID
     */
    private void sendRegIdBroadcast() {
        // One-shot: clearing the flag before sending means a regid broadcast goes out once per
        // request.
        if (regIdPending) {
            regIdPending = false;
            Intent intent = new Intent("cn.com.gf.push.notify.regid");
            intent.setPackage(context.getPackageName());
            intent.putExtra("regid", regId);
            context.sendBroadcast(intent);
        }
    }

    private void sendBindBroadcastIfUid() {
        // Prefers realUid when the uid passes isUuid and a realUid exists. Example: uid passes
        // isUuid, realUid "u123" → broadcasts "u123"; no uid → null.
        String xuid = null;

        // 如果包含uuid，而且有非uuid的uid，则优先使用非uuid的
        if (CommonUtil.isUuid(uid) && CommonUtil.isNotEmpty(realUid))
            xuid = realUid;
        else if (CommonUtil.isNotEmpty(uid))
            xuid = uid;

        sendBindBroadcast(xuid);
    }

    /**
     * 发送绑定消息
     *
     * @param xuid
     */
    private void sendBindBroadcast(String xuid) {
        // The flag is consumed even when xuid is null, so a request with no uid ends without any
        // broadcast.
        if (bindPending) {
            bindPending = false;

            if (xuid != null) {
                Intent intent = new Intent("cn.com.gf.push.notify.bind");
                intent.setPackage(context.getPackageName());
                intent.putExtra("regid", regId);
                intent.putExtra("uid", xuid);
                context.sendBroadcast(intent);
            }
        }
    }

    private void sendUnbindBroadcast() {
        // Also one-shot on bindPending.
        if (bindPending) {
            bindPending = false;
            Intent intent = new Intent("cn.com.gf.push.notify.unbind");
            intent.setPackage(context.getPackageName());
            intent.putExtra("regid", regId);
            context.sendBroadcast(intent);
        }
    }

    /**
     * Sent every time it is called, with no pending flag.
     */
    private void sendKickoutBroadcast(String id, String msg) {
        Intent intent = new Intent("cn.com.gf.push.notify.kickout");
        intent.setPackage(context.getPackageName());
        intent.putExtra("uid", id);
        intent.putExtra("message", msg);
        context.sendBroadcast(intent);
    }


    /**
     * The single channel field means at most one of these three getters returns a non-null id at a
     * time.
     */
    private String getHuaweiChannelId() {
        return "hw".equals(channel) ? channelId : null;
    }

    private String getXiaomiChannelId() {
        return "xm".equals(channel) ? channelId : null;
    }

    private String getMeizuChannelId() {
        return "mz".equals(channel) ? channelId : null;
    }

    /**
     * Values are inserted as-is, so ids must not contain quotes or backslashes. Example: ("xm",
     * "m1", 12345) → {"channel":"xm","mid":"m1","time":12345}.
     */
    private String formatMessageJson(String channel, String mid, long time) {
        return String.format(Locale.ENGLISH, "{\"channel\":\"%s\",\"mid\":\"%s\",\"time\":%d}",
                channel, mid, time);
    }

    /**
     * The timestamp goes out as "tagid", the value onUntagFail later parses back to a long.
     */
    private String formatTagJson(String tag, String value, long time) {
        return String.format(Locale.ENGLISH, "{\"tag\":\"%s\",\"value\":\"%s\",\"tagid\":%d}", tag,
                value, time);
    }

    /**
     * Same "tagid" timestamp as formatTagJson, without a value.
     */
    private String formatTagIdJson(String tag, long time) {
        return String.format(Locale.ENGLISH, "{\"tag\":\"%s\",\"tagid\":%d}", tag, time);
    }

}
