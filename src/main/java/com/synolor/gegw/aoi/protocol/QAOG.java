/*
 * Query message identified by an ID, an account, or both, with an optional timestamp. parseParams
 * reads ID, ACC and TIMESTAMP, and rejects a bad timestamp with 407. toBytes validates, then
 * writes only the fields that are set.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Date;
import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;
import unnamed.AoiTimeUtil;
import unnamed.PushHelper;

public class QAOG extends AbstractAoiMessage {

    private String id;
    private String account;
    /**
     * -1 marks the timestamp as unset, so toBytes omits TIMESTAMP.
     */
    private long timestamp = -1;

    public QAOG() {
    }

    /**
     * Sets only the ID and the sequence, which is enough to pass validate.
     */
    public QAOG(String id, int seq) {
        this.id = id;
        setSeq(seq);
    }

    public QAOG(String id, String acc, long timestamp, int seq) {

        this.id = id;
        this.timestamp = timestamp;
        setSeq(seq);
        this.account = acc;
    }

    @Override
    public final MessageType getType() {
        return MessageType.QAOG;
    }

    @Override
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException {

        super.parseParams(params);
        String val = (String) params.get("ID");
        if (val != null)
            id = val;

        val = (String) params.get("ACC");
        if (val != null)
            account = val;

        val = (String) params.get("TIMESTAMP");
        if (val != null) {

            // The text must pass PushHelper's check first and then parse through AoiTimeUtil. A
            // failure at either step gives 407.
            if (!PushHelper.isValidTimestamp(val)) {
                throw new AoiMessageException(this, ResultCode._407);
            }
            try {
                timestamp = AoiTimeUtil.parseTime(val);
            } catch (Exception ex) {
                throw new AoiMessageException(this, ResultCode._407);
            }
        }
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException {

        validate();

        StringBuilder header = newHeaderBuilder();
        if (id != null)
            appendField(header, "ID", id);

        appendField(header, "MSEQ", getSequenceText());
        if (account != null)
            appendField(header, "ACC", account);

        // The stored millisecond value goes back through AoiTimeUtil for formatting, which keeps
        // the wire format in one place.
        if (timestamp != -1)
            appendField(header, "TIMESTAMP", AoiTimeUtil.formatTime(new Date(timestamp)));

        header.append("\r\n");
        return header.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException {

        // Needs at least one of ID or ACC. Unlike QNUM, the sequence is not checked here.
        if (id == null && account == null) {
            throw new AoiStatusException(ResultCode._401);
        }
    }
}
