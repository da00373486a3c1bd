/*
 * Maps the active connection to a short type label and caches that label and the SIM operator code
 * in static fields, which the getters read. As a broadcast receiver, it reruns this check for
 * every broadcast it receives. When the device is connected, it asks PnsService to run its check
 * action.
 */
package cn.com.gf.push.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import cn.com.gf.push.util.CommonUtil;

/**
 * 网络状态管理
 * 
 */
public class NetStatus extends BroadcastReceiver {
	/**
	 * Holds the last computed label and is shared by all callers. It starts as unknown, so the
	 * first call that yields any other label also reads the operator.
	 */
	private static String sNetType = "unknown";
	private static String sOperator = "00000";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null) {
			GetNetworkState(context, true);
		}
	}

	public static boolean GetNetworkState(Context context, boolean doCheck) {
		boolean state = false;
		String type = "unknown";
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm != null) {
			NetworkInfo ni = cm.getActiveNetworkInfo();

			if (ni != null && ni.isConnectedOrConnecting()) {
				int ntype = ni.getType();
				switch (ntype) {
				// -1 is the hidden ConnectivityManager.TYPE_NONE
				case -1:
					type = "none";
					break;
				case ConnectivityManager.TYPE_WIFI:
					type = "wifi";
					break;
				case ConnectivityManager.TYPE_MOBILE:
					int subtype = ni.getSubtype();
					switch (subtype) {
					case TelephonyManager.NETWORK_TYPE_EDGE:
						type = "edge";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_0:
						type = "evdo0";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_A:
						type = "evdoa";
						break;
					case TelephonyManager.NETWORK_TYPE_1xRTT:
						type = "1xrtt";
						break;
					case TelephonyManager.NETWORK_TYPE_UMTS:
						type = "umts";
						break;
					case TelephonyManager.NETWORK_TYPE_CDMA:
						type = "cdma";
						break;
					case TelephonyManager.NETWORK_TYPE_IDEN:
						type = "iden";
						break;
					case TelephonyManager.NETWORK_TYPE_EVDO_B:
						type = "evdob";
						break;
					case TelephonyManager.NETWORK_TYPE_LTE:
						type = "lte";
						break;
					case TelephonyManager.NETWORK_TYPE_EHRPD:
						type = "ehrpd";
						break;
					case TelephonyManager.NETWORK_TYPE_HSPAP:
						// HSPA+ is reported with the same label as HSPA.
						type = "hspa";
						break;
					case TelephonyManager.NETWORK_TYPE_GPRS:
						type = "gprs";
						break;
					case TelephonyManager.NETWORK_TYPE_HSDPA:
						type = "hsdpa";
						break;
					case TelephonyManager.NETWORK_TYPE_HSUPA:
						type = "hsupa";
						break;
					case TelephonyManager.NETWORK_TYPE_HSPA:
						type = "hspa";
						break;
					case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
						type = "tdscdma";
						break;
					default:
						type = "unknown";
						break;
					}
					break;
				default:
					type = "unknown";
					break;
				}
			} else {
				type = "none";
			}
		} else {
			type = "none";
		}

		// Only none counts as offline, so an unknown type still counts as connected; for example,
		// a connected network type not listed above gives unknown and true.
		state = !(type.equals("none"));

		// The operator is re-read only when the label changes, for example from wifi to lte. If
		// the telephony lookup throws, the previous operator value is kept.
		if (CommonUtil.isNotEqual(sNetType, type)) {
			sNetType = type;
			try {
				TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (tm != null) {
					sOperator = tm.getSimOperator();
				}
			} catch (Exception e) {

			}

		}
		// Passing false for doCheck lets callers test connectivity without starting the service;
		// onReceive always passes true.
		if (state && doCheck) {
			Intent ia = new Intent(context, PnsService.class);
			ia.setAction("check");
			context.startService(ia);
		}

		return state;
	}

	public static String GetOperator() {
		// Falls back to the default code when the cached value is null or empty.
		if (sOperator == null || sOperator.length() == 0) {
			return "00000";
		}
		return sOperator;
	}

	public static String GetNetType() {
		return sNetType;
	}

}
