package cn.jpush.android.service;

import cn.jpush.android.helpers.ConnectingHelper;

/** The server's answer to the SIS question: the address to open. */
public class SisInfo {
	public final String host;
	public final int port;

	public SisInfo(String host, int port) {
		this.host = host;
		this.port = port;
	}

	/** Makes this the address that ConnectingHelper.openConnection dials. */
	public void configure() {
		ConnectingHelper.host = host;
		ConnectingHelper.port = port;
	}
}
