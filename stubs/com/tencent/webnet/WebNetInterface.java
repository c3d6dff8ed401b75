/*
 * Stand-in for the billing SDK. It never charges: a query answers unpaid, and a charge calls the
 * registered event back at once with point 0, which is none of the paid points, and the given tag.
 */
package com.tencent.webnet;

import android.app.Activity;

public class WebNetInterface {
	private static WebNetEvent event;

	public static void Init(Activity activity, WebNetEvent webNetEvent) {
		event = webNetEvent;
	}

	public static void SetCurActivity(Activity activity) {
	}

	public static void Destroy() {
		event = null;
	}

	public static PreSMSReturn PreSMSBillingPoint(int pointNum) {
		PreSMSReturn ret = new PreSMSReturn();
		ret.m_bSuccess = false;
		ret.m_contents = "Billing point " + pointNum + " is not available";
		return ret;
	}

	public static void SMSBillingPoint(int pointNum, String tag) {
		if (event != null) {
			event.SendSMSCB(0, tag);
		}
	}
}
