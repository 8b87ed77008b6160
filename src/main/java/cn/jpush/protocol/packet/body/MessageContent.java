/*
 * Holds a message id and its JSON text; getType parses the text again on every call and reads its
 * integer type field.
 */
package cn.jpush.protocol.packet.body;

import org.json.JSONException;
import org.json.JSONObject;

/** A pushed message: its id and its JSON text, whose "type" says what it is. */
public class MessageContent {
	public final long messageId;
	public final String text;

	public MessageContent(long messageId, String text) {
		this.messageId = messageId;
		this.text = text;
	}

	/** -1 when the text has no type. */
	public int getType() {
		try {
			return new JSONObject(text).optInt("type", -1);
		} catch (JSONException e) {
			// Malformed text also gives -1.
			return -1;
		}
	}
}
