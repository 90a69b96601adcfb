/*
 * Status message sent from a source application to a destination client, naming the source SP, an
 * optional message id and a wakeup flag. parseParams reads SRC, DST and WAKEUP, and turns any
 * status error raised while parsing them into a message error. It then reads SrcSP and MSGID.
 * toBytes validates and then writes every field, with WAKEUP always present.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class STAT extends AbstractAoiMessage {

    String spId;
    ClientNumber source;
    ClientNumber destination;
    String msgId;
    boolean wakeup;
    private MessageType type = MessageType.STAT;

    @Override
    public final MessageType getType() {
        return type;
    }

    @Override
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException {

        super.parseParams(params);
        // AoiStatusException from parsing SRC, DST or WAKEUP is rethrown as AoiMessageException
        // with the same code, so the failure stays tied to this message.
        try {
            String val = (String) params.get("SRC");
            if (val != null) {
                source = ClientNumber.parse(val);
            }
            val = (String) params.get("DST");
            if (val != null)
                destination = ClientNumber.parse(val);

            val = (String) params.get("WAKEUP");
            if (val != null)
                wakeup = parseYesNo(val);

        } catch (AoiStatusException ex) {
            throw new AoiMessageException(this, ex.getCode());
        }
        String val = (String) params.get("SrcSP");
        if (val != null) {
            // "SPID=7" becomes "7", "X=7" gives 401, and "7" is kept as it is. A value starting
            // with "=" is also kept whole.
            if (val.indexOf("=") > 0) {
                if (!val.startsWith("SPID="))
                    throw new AoiMessageException(this, ResultCode._401);
                val = val.substring(val.lastIndexOf("=") + 1);
            }
            spId = val;
        }
        val = (String) params.get("MSGID");
        if (val != null)
            msgId = val;
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException {

        validate();

        StringBuilder header = newHeaderBuilder();
        appendField(header, "SRC", source.toString());
        // Writes the "SPID=" prefix back, which matches what parseParams strips.
        appendField(header, "SrcSP", "SPID=" + spId);
        appendField(header, "DST", destination.toString());
        appendField(header, "MSEQ", getSequenceText());
        if (msgId != null)
            appendField(header, "MSGID", msgId);

        // WAKEUP is always written. It is NO unless it was parsed as YES.
        appendField(header, "WAKEUP", wakeup ? "YES" : "NO");
        header.append("\r\n");
        return header.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException {

        // Source, SP id, destination and a non-zero sequence are all required, else 401.
        if (source == null || getSeq() == 0 || spId == null || destination == null) {
            throw new AoiStatusException(ResultCode._401);
        }

        // The destination must be neither an LID nor an APPID, and the source must be an APPID.
        // Any other combination gives 405.
        if (destination.getType() == IdentifierType.LID
                || destination.getType() == IdentifierType.APPID
                || source.getType() != IdentifierType.APPID) {
            throw new AoiStatusException(ResultCode._405);
        }
    }
}
