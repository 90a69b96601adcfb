/*
 * Builds and parses the LOG message, which has a LogType header, MSEQ and an optional body. The
 * stored content length is recomputed from the content array on each toBytes, so setContentLength
 * only matters until the next serialization.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class LOG extends AbstractAoiMessage
{

    private MessageType messageType = MessageType.LOG;

    /**
     * Defaults to 1; validate rejects 0, and resetLogType restores this default.
     */
    private int logType = 1;

    protected int contentLength;

    protected byte[] content;

    @Override
    public final MessageType getType()
    {
        return messageType;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException
    {
        super.parseParams(params);
        String type = (String) params.get("LogType"); //$NON-NLS-1$
        // A non-numeric LogType or Content-Length throws NumberFormatException from
        // Integer.parseInt.
        if (type != null)
            logType = Integer.parseInt(type);
        String lenStr = (String) params.get("Content-Length"); //$NON-NLS-1$
        if (lenStr != null)
            contentLength = Integer.parseInt(lenStr);
    }

    public final void setContent(byte[] content)
    {
        this.content = content;
    }

    public final void setContentLength(int length)
    {
        this.contentLength = length;
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException
    {
        validate();
        StringBuilder temp = newHeaderBuilder();
        appendField(temp, "LogType", logType); //$NON-NLS-1$
        appendField(temp, "MSEQ", getSequenceText()); //$NON-NLS-1$
        // Content-Length is written only when content exists. Without content, the header block
        // ends with no length line and contentLength is reset to 0.
        if (content != null)
        {
            contentLength = content.length;
            appendField(temp, "Content-Length", contentLength); //$NON-NLS-1$
        }
        else
            contentLength = 0;
        temp.append("\r\n"); //$NON-NLS-1$
        byte[] header = temp.toString().getBytes();
        byte[] payload = header;
        if (contentLength > 0)
        {
            // The layout is header, then content, then a closing CRLF. With a 60-byte header and
            // 10 bytes of content the array is 72 bytes, with content starting at index 60 and
            // CRLF at 70 and 71.
            payload = new byte[header.length + contentLength + 2];
            System.arraycopy(header, 0, payload, 0, header.length);
            payload[payload.length - 2] = '\r';
            payload[payload.length - 1] = '\n';
            System.arraycopy(content, 0, payload, header.length, contentLength);
        }
        return payload;
    }

    @Override
    public final void validate() throws AoiStatusException
    {
        if (logType == 0)
            throw new AoiStatusException(
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        if (getSeq() == 0)
            throw new AoiStatusException(
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
    }

    public final void resetLogType()
    {
        logType = 1;
    }

    public final int getContentLength()
    {
        return contentLength;
    }

    public final byte[] getContent()
    {
        return content;
    }
}
