/*
 * Handles notification click and removal intents on the IntentService worker thread. It forwards
 * an intent to PnsService.sendAction only when it has a message extra, a known channel, a message
 * id accepted by CommonUtil.isValidIdentifier, and a click or remove action.
 */
package cn.com.gf.push.common;

import android.app.IntentService;
import android.content.Intent;

import cn.com.gf.push.util.CommonUtil;
import cn.com.gf.push.util.LogUtil;

public class ClickService extends IntentService {

	/**
	 * Accepts only the exact strings def, mz, hw or xm; null gives false.
	 */
	private boolean checkChannel(String channel) {
		if (channel != null && ((channel.length() > 1 || channel.length() < 5)) && (channel.equals("def") || channel.equals("mz") || channel.equals("hw") || channel.equals("xm"))) {
			return true;
		}

		return false;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		LogUtil.Debug("ClickService", "click event");
		if (intent == null || !intent.hasExtra("message")) {
			return;
		}
		String action = intent.getAction();
		String channel = intent.getStringExtra("channel");
		String msgid = intent.getStringExtra("message");

		if (checkChannel(channel) && CommonUtil.isValidIdentifier(msgid)) {
			// Intents with any other action are dropped without notice.
			if (CommonUtil.isEqual(action, "click") || CommonUtil.isEqual(action, "remove")) {
				PnsService.sendAction(this, action, channel, msgid);
			}
		}

	}

	public ClickService() {
		super("ClickService");
	}

}
