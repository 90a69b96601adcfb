/*
 * Queue entry that pairs an AoeTask payload with its protocol message, plus a key and a deadline
 * stored as text.
 */
package unnamed;

import com.synolor.gegw.aoi.protocol.AoiMessage;

/**
 * 待发/待应答消息；deadline 为截止时间(毫秒文本)
 */
public final class PendingMessage {
	public String key;
	public String deadline;
	public AoeTask payload;
	public AoiMessage message;
}
