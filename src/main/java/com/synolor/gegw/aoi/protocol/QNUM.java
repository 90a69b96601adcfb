/*
 * Number query message keyed by an ID and an LID, with an optional IMSI. parseParams overwrites
 * only the fields present in the map. toBytes calls validate, so the ID, the LID and a non-zero
 * sequence must all be set before it writes.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class QNUM extends AbstractAoiMessage {

    private String id;
    private MessageType type = MessageType.QNUM;
    private String lid;
    private String imsi;

    public QNUM() {
    }

    /**
     * This constructor sets neither the LID nor the sequence. In this class only parseParams
     * assigns the LID, so toBytes fails with 401 until both are supplied.
     */
    public QNUM(String id, String imsi) {
        this.id = id;
        this.imsi = imsi;
    }

    @Override
    public final MessageType getType() {
        return type;
    }

    @Override
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException {

        super.parseParams(params);
        String val = (String) params.get("ID");
        if (val != null)
            id = val;

        val = (String) params.get("LID");
        if (val != null)
            lid = val;

        val = (String) params.get("IMSI");
        if (val != null)
            imsi = val;
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException {

        validate();

        StringBuilder header = newHeaderBuilder();
        // ID and LID are written without null checks because validate has already guaranteed them.
        // IMSI is added only when it is set.
        appendField(header, "ID", id);
        appendField(header, "MSEQ", getSequenceText());
        appendField(header, "LID", lid);

        if (imsi != null)
            appendField(header, "IMSI", imsi);

        header.append("\r\n");
        return header.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException {

        // Requires id, lid and a non-zero sequence, else 401.
        if (id == null || getSeq() == 0 || lid == null) {
            throw new AoiStatusException(ResultCode._401);
        }
    }
}
