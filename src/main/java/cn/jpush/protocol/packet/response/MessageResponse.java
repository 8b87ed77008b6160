/*
 * Each getContent call reads an eight-byte message id, then a modified UTF-8 string, from a fresh
 * stream over the body.
 */
package cn.jpush.protocol.packet.response;

import cn.jpush.protocol.packet.body.MessageContent;

import java.io.DataInputStream;
import java.io.IOException;

/** Command 100: a pushed message, its id and its JSON text. */
public class MessageResponse extends Response {

	public MessageResponse(long rid, int errorCode, String errorInfo, byte[] body) {
		super(100, rid, errorCode, errorInfo, body);
	}

	/** Null when the body can't be read. */
	public MessageContent getContent() {
		try {
			DataInputStream in = body();
			return new MessageContent(in.readLong(), in.readUTF());
		} catch (IOException e) {
			// A short or truncated body ends in EOFException and so in null.
			return null;
		}
	}
}
