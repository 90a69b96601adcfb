/*
 * Builds and parses POST messages, which carry a body to one destination application. Fields such
 * as destination, content and transMode come from NotiPostBase; this class adds the optional
 * target SP id. toBytes first calls validate, then writes the header fields in a fixed order, a
 * blank line, and then the body followed by CRLF. parseParams relies on the base class for the
 * shared fields and then reads DstSP.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class POST extends NotiPostBase {

    String spId;
    private MessageType type = MessageType.POST;

    @Override
    public final MessageType getType() {
        return type;
    }

    @Override
    protected final void appendExtras(StringBuilder header) {

        // DstSP is written only when an SP id is set, and always with an "SPID=" prefix that
        // parseParams strips off again.
        if (spId != null) {
            appendField(header, "DstSP", "SPID=" + spId);
        }
    }

    @Override
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException {

        super.parseParams(params);
        String val = (String) params.get("DstSP");
        if (val != null) {
            // Keeps the text after the last "=": "SPID=ab" gives "ab". A value with no "=", or
            // with "=" only at index 0, is kept whole.
            if (val != null && val.lastIndexOf("=") > 0)
                spId = val.substring(val.lastIndexOf("=") + 1);
            else
                spId = val;
        }
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException {

        // Validation runs first, so destination and dstAppId are non-null below. source may still
        // be null and is therefore optional.
        validate();

        StringBuilder header = newHeaderBuilder();
        appendField(header, "MSEQ", getSequenceText());
        appendField(header, "DST", destination.toString());
        if (source != null) {
            appendField(header, "SRC", source.toString());
        }
        appendField(header, "DstAPPID", dstAppId);

        if (msgId != null)
            appendField(header, "MSGID", msgId);

        appendExtras(header);
        if (content != null) {
            // contentLength is always recomputed from the current content here, so any earlier
            // value is replaced. No content gives 0.
            contentLength = content.length;
            appendField(header, "Content-Length", contentLength);
        } else {
            contentLength = 0;
            appendField(header, "Content-Length", contentLength);
        }

        // Content-Encoding
        String encoding = "identity";
        if (contentEncoding == ContentEncoding.gzip) {
            encoding = "gzip";
        }

        appendField(header, "Content-Encoding", encoding);
        // The empty line ends the header. Without a body, the message ends here.
        header.append("\r\n");

        byte[] headerBytes = header.toString().getBytes();
        byte[] data = headerBytes;

        if (contentLength > 0) {

            // Layout is header, then body, then CRLF. With a 50-byte header and 10 bytes of
            // content, the array is 62 bytes: the body fills 50 to 59 and CRLF fills 60 and 61.
            data = new byte[headerBytes.length + contentLength + 2];
            System.arraycopy(headerBytes, 0, data, 0, headerBytes.length);
            data[data.length - 2] = '\r';
            data[data.length - 1] = '\n';
            System.arraycopy(content, 0, data, headerBytes.length, contentLength);
        }

        return data;
    }

    @Override
    public final void validate() throws AoiStatusException {

        // Missing fields give 401. This includes transMode -1, which gives 401 rather than 405.
        if (destination == null || dstAppId == null || getSeq() == 0
                || transMode == -1 || contentEncoding == null) {
            throw new AoiStatusException(ResultCode._401);
        }

        // The destination must be an APPID, and transMode must be 0 or 1. For example, transMode 2
        // gives 405.
        if (destination.getType() != IdentifierType.APPID
                || (transMode < 0 || transMode > 1)) {
            throw new AoiStatusException(ResultCode._405);
        }
    }

    public final String getSpId() {
        return spId;
    }


}
