/*
 * Base type for server frames, holding the header fields ResponseParser read and the bytes left
 * after them; subclasses decode those bytes through body().
 */
package cn.jpush.protocol.packet.response;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

/** A frame from the server: its command, request id, error code and text, and the rest of its body. */
public class Response {
	private final int command;
	public final long rid;
	public int errorCode;
	public String errorInfo;
	protected final byte[] body;

	public Response(int command, long rid, int errorCode, String errorInfo, byte[] body) {
		this.command = command;
		this.rid = rid;
		this.errorCode = errorCode;
		this.errorInfo = errorInfo;
		this.body = body;
	}

	public int getCommand() {
		return command;
	}

	/** The body after the error code and text. */
	public DataInputStream body() {
		// Each call starts a new stream at the beginning of the body, so readers share no position
		// and can read it again.
		return new DataInputStream(new ByteArrayInputStream(body));
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[command=" + command + ", rid=" + rid + ", error=" + errorCode + " "
				+ errorInfo + "]";
	}
}
