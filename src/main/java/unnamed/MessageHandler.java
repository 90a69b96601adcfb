/*
 * Callback that maps one incoming AoiMessage to a reply message.
 */
package unnamed;

import com.synolor.gegw.aoi.protocol.AoiMessage;

public interface MessageHandler {
	AoiMessage handle(AoiMessage protocol);
}
