/*
 * Holds one pushed message and builds messages from JSON payloads. Only string-valued keys go into
 * the data map, and the JSON text is kept alongside it. The parser accepts either an object or an
 * array, and unwraps an optional nested data field. The mid key supplies the message id, which is
 * required.
 */
package cn.com.gf.push.common;

import cn.com.gf.push.util.LogUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PnsMessage {
	private static final String TAG = "PnsMessage";
	private String mid;
	private long recvAt;
	private long clickAt;
	private Map<String, String> data;
	private String dataRaw;
	private long ack, click, remove;
	private String channel;
	private int notifyid;

	public PnsMessage() {
	}

	@Override
	public String toString() {
		return String.format("PnsMessage [mid=%s, recvAt=%d, channel=%s, data=%s]", mid, recvAt, channel, dataRaw);
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public long getRecvAt() {
		return recvAt;
	}

	public void setRecvAt(long recvAt) {
		this.recvAt = recvAt;
	}

	public long getClickAt() {
		return clickAt;
	}

	public void setClickAt(long clickAt) {
		this.clickAt = clickAt;
	}

	public Map<String, String> getData() {
		return data;
	}

	public void setData(Map<String, String> data) {
		this.data = data;
	}

	public long getAck() {
		return ack;
	}

	public void setAck(long ack) {
		this.ack = ack;
	}

	public long getClick() {
		return click;
	}

	public void setClick(long click) {
		this.click = click;
	}

	public long getRemove() {
		return remove;
	}

	public void setRemove(long remove) {
		this.remove = remove;
	}

	public String getChannel() {
		return channel;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public int getNotifyid() {
		return notifyid;
	}

	public void setNotifyid(int notifyid) {
		this.notifyid = notifyid;
	}

	/**
	 * Returns null when there is no map, no badge key, or a value that is not an integer; for
	 * example, "3" gives 3 and "x" gives null.
	 */
	public Integer getBadge() {
		if (data != null && data.containsKey("badge")) {
			Integer ret = null;
			try {
				ret = Integer.parseInt(data.get("badge"));
			} catch (Exception e) {
				;
			}

			return ret;
		}

		return null;
	}

	public String getDataRaw() {
		return dataRaw;
	}

	/**
	 * This overload of setData takes JSON text rather than a map. The text is stored even if
	 * parsing fails, and in that case the previous map stays in place.
	 */
	public void setData(String dataRaw) {
		this.dataRaw = dataRaw;

		try {
			JSONObject json = new JSONObject(this.dataRaw);
			Map<String, String> data = new HashMap<String, String>();

			Iterator<String> iteratorObj = json.keys();

			while (iteratorObj.hasNext()) {
				String key = iteratorObj.next();
				// Numbers, booleans and nested objects are skipped, so {"a":1,"b":"x"} keeps only
				// b.
				if (json.get(key) instanceof String) {
					data.put(key, json.getString(key));
				}
			}

			this.data = data;
		} catch (Exception e) {
			LogUtil.Error(TAG, "parse dataraw json error: " + e.getMessage());
		}
	}

	public static ArrayList<PnsMessage> parse(String channel, String content) {
		long recvAt = System.currentTimeMillis();
		ArrayList<PnsMessage> messages = new ArrayList<PnsMessage>();

		try {
			ArrayList<JSONObject> datas = new ArrayList<JSONObject>();
			// Empty or null content throws here and is caught below, which gives an empty list.
			if (content.charAt(0) == '[') {
				JSONArray ja = new JSONArray(content);

				if (ja != null && ja.length() > 0) {
					// Only the first array element is used. A first element that is a malformed
					// JSON string adds nothing.
					Object tmp = ja.get(0);

					if (tmp != null && tmp instanceof JSONObject) {
						datas.add((JSONObject) tmp);
					} else if (tmp != null && tmp instanceof String) {
						try {
							datas.add(new JSONObject((String) tmp));
						} catch (JSONException e) {
							;
						}
					}
				}
			} else {
				datas.add(new JSONObject(content));
			}

			for (JSONObject data : datas) {

				// The nested data object replaces the envelope, so top-level keys such as mid are
				// lost. A data value of any other type ends parsing through the catch.
				if (data.has("data")) {
					Object tmp = data.get("data");
					if (tmp != null && tmp instanceof JSONObject) {
						data = data.getJSONObject("data");
					} else if (tmp != null && tmp instanceof String) {
						data = new JSONObject((String) tmp);
					} else {
						throw new JSONException("unknown data field");
					}
				}

				if (data != null) {
					PnsMessage message = new PnsMessage();
					message.data = new HashMap<String, String>();
					message.dataRaw = data.toString();
					message.notifyid = 0;
					message.ack = message.click = message.remove = 0;
					message.channel = channel;
					message.recvAt = recvAt;
					message.clickAt = 0;

					Iterator<String> iteratorObj = data.keys();

					while (iteratorObj.hasNext()) {
						String key = iteratorObj.next();
						if (data.get(key) instanceof String) {
							message.data.put(key, data.getString(key));
						}
					}
					message.mid = message.data.get("mid");

					// A message with no string mid makes the whole call return null, whereas
					// caught errors return the list gathered so far.
					if (message.mid != null) {
						messages.add(message);
					} else {
						return null;
					}
				}
			}
		} catch (Exception e) {
			LogUtil.Error(TAG, "parse json error: " + e.getMessage());
		}

		return messages;
	}
}
