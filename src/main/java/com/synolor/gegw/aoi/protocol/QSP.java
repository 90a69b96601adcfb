/*
 * Query message holding one ID, from which parseParams strips any "key=" prefix. toBytes writes
 * the ID and MSEQ after checking that the ID is present.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class QSP extends AbstractAoiMessage {

    private String id;

    @Override
    public final MessageType getType() {
        return MessageType.QSP;
    }

    @Override
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException {

        super.parseParams(params);
        // The map value is assigned even when it is null, so a map without ID clears any earlier
        // ID.
        id = (String) params.get("ID");
        // "SPID=x" becomes "x". The cut is at the first "=", and a leading "=" at index 0 is kept.
        if (id != null && id.indexOf("=") > 0) {

            id = id.substring(id.indexOf("=") + 1);
        }
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException {

        validate();

        StringBuilder header = newHeaderBuilder();
        appendField(header, "ID", id);
        appendField(header, "MSEQ", getSequenceText());
        header.append("\r\n");
        return header.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException {

        if (id == null) {
            throw new AoiStatusException(ResultCode._401);
        }

    }
}
