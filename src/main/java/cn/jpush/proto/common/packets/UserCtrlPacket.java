/*
 * A USER_CTRL body of the eight-byte session id followed by the app key and the JSON text as
 * length-prefixed modified UTF-8 strings; a null string makes writeUTF throw.
 */
package cn.jpush.proto.common.packets;

import java.io.DataOutputStream;
import java.io.IOException;

/** A user-control request: the session, the app key and a JSON text. */
public class UserCtrlPacket extends AbstractPacket {
	private final long sessId;
	private final String appKey;
	private final String json;

	public UserCtrlPacket(long sessId, String appKey, String json) {
		this.sessId = sessId;
		this.appKey = appKey;
		this.json = json;
	}

	@Override
	public int getCommand() {
		return USER_CTRL;
	}

	@Override
	protected void writeBody(DataOutputStream out) throws IOException {
		out.writeLong(sessId);
		out.writeUTF(appKey);
		out.writeUTF(json);
	}
}
