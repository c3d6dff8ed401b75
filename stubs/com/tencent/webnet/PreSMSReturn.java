/*
 * Stand-in for the billing SDK: the answer to a billing point query.
 */
package com.tencent.webnet;

public class PreSMSReturn {
	public boolean m_bSuccess;
	public String m_contents;
}
