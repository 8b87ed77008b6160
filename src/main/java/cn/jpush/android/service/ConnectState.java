package cn.jpush.android.service;

public enum ConnectState {
	CONNECTED, DISCONNECTED, STOPPED
}
