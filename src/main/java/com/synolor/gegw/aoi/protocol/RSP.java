/*
 * Response message for every request kind. Its start line joins the request type with "RSP",
 * followed by the request id, the status code and the status text. parseParams reads the reply
 * fields; toBytes skips validation and writes those fields only when the status is 200. setType
 * must be called before toBytes, because newHeaderBuilder reads the request type.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class RSP extends AbstractAoiMessage implements StatusMessage {

    String token;
    String verUrl;
    String aoi;
    String number;
    String msgId;
    String pass;
    /**
     * -1 means no Status value, and toBytes then omits the Status line.
     */
    int statusCode = -1;
    /**
     * A heartbeat of 0 or less is not written.
     */
    int heartbeat;
    private String spInfo;
    private String aogAddr;
    /**
     * The request kind, used only to build the start line. getType always returns RSP from
     * defaultType instead.
     */
    private MessageType type;
    private String sessionKey;
    private MessageType defaultType = MessageType.RSP;
    /**
     * Starts at 200, so a response written without setStatus reports success.
     */
    private ResultCode status = ResultCode._200;

    @Override
    public final MessageType getType() {
        return defaultType;
    }

    public final void setType(MessageType type) {
        this.type = type;
    }

    @Override
    public final void setStatus(ResultCode code) {
        this.status = code;
    }

    @Override
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException {

        super.parseParams(params);
        String val = (String) params.get("TOKEN");
        if (val != null)
            token = val;

        val = (String) params.get("VERURL");
        if (val != null)
            verUrl = val;

        val = (String) params.get("AOI");
        if (val != null)
            aoi = val;

        val = (String) params.get("MSGID");
        if (val != null)
            msgId = val;

        val = (String) params.get("Status");
        // Status and HB are parsed as decimal integers.
        if (val != null)
            statusCode = Integer.parseInt(val);

        val = (String) params.get("NUMBER");
        if (val != null)
            number = val;

        val = (String) params.get("PASS");
        if (val != null)
            pass = val;

        val = (String) params.get("HB");
        if (val != null)
            heartbeat = Integer.parseInt(val);

        val = (String) params.get("SPINFO");
        if (val != null)
            spInfo = val;

        val = (String) params.get("AOGADDR");
        if (val != null)
            aogAddr = val;
    }

    @Override
    public final byte[] toBytes() {

        StringBuilder header = newHeaderBuilder();
        appendField(header, "MSEQ", getSequenceText());
        // A status other than 200 writes only the start line and MSEQ, and drops all reply fields.
        if (status == ResultCode._200) {

            if (token != null)
                appendField(header, "TOKEN", token);

            if (verUrl != null)
                appendField(header, "VERURL", verUrl);

            if (aoi != null)
                appendField(header, "AOI", aoi);

            if (msgId != null)
                appendField(header, "MSGID", msgId);

            if (statusCode != -1)
                appendField(header, "Status", statusCode);

            if (number != null)
                appendField(header, "NUMBER", number);

            if (pass != null)
                appendField(header, "PASS", pass);

            if (heartbeat > 0)
                appendField(header, "HB", heartbeat);

            if (spInfo != null)
                appendField(header, "SPINFO", spInfo);

            if (aogAddr != null)
                appendField(header, "AOGADDR", aogAddr);
        }

        header.append("\r\n");
        return header.toString().getBytes();
    }

    @Override
    public final void validate() {
    }

    @Override
    public final RSP asResponse() {
        // A response cannot be turned into another response, so this always throws.
        throw new IllegalStateException();
    }

    public final void setRequestId(String id) {
        // The request id is stored in the inherited version field, which newHeaderBuilder places
        // after the "RSP" token.
        this.version = id;
    }

    public final void setSessionKey(String sessionKey) {
        this.sessionKey = sessionKey;
    }

    public final void setMsgId(String msgId) {
        this.msgId = msgId;
    }

    @Override
    protected final StringBuilder newHeaderBuilder() {

        // With request type REG, id "1.0" and status 200, the line starts "REGRSP 1.0 200" and is
        // followed by the status message and CRLF.
        return new StringBuilder(20).append(type.toString())
                .append("RSP ").append(version).append(" ")
                .append(status.getCode()).append(" ")
                .append(status.getMessage()).append("\r\n");
    }

    public final ResultCode getStatus() {
        return status;
    }

    public final MessageType getRequestType() {
        return type;
    }

    public final String getToken() {
        return token;
    }

    public final String getVerUrl() {
        return verUrl;
    }

    public final String getAoi() {
        return aoi;
    }

    public final String getNumber() {
        return number;
    }

    public final String getMsgId() {
        return msgId;
    }

    public final int getStatusCode() {
        return statusCode;
    }

    public final String getPass() {
        return pass;
    }

    public final int getHeartbeat() {
        return heartbeat;
    }

    public final String getAogAddr() {
        return aogAddr;
    }


}
