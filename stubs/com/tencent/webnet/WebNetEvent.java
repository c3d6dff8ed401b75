/*
 * Stand-in for the billing SDK: the callback that the SDK calls when a charge ends.
 */
package com.tencent.webnet;

public interface WebNetEvent {
	boolean SendSMSCB(int nPointNum, String strResult);
}
