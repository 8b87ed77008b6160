/*
 * The code is the first four-byte int of the body, reread from the start on each call; fewer than
 * four bytes give -1.
 */
package cn.jpush.protocol.packet.response;

import java.io.IOException;

/** Command 19: a code from the server; 2 answers a heartbeat. */
public class CommandResponse extends Response {

	public CommandResponse(long rid, int errorCode, String errorInfo, byte[] body) {
		super(19, rid, errorCode, errorInfo, body);
	}

	public int getCode() {
		try {
			return body().readInt();
		} catch (IOException e) {
			return -1;
		}
	}
}
