/*
 * Shared core of the NOTI and POST style messages, holding addressing, target app id, message id,
 * transfer mode, acknowledgement flag, and the content body with its length and encoding.
 * parseParams reads and checks these headers after the MSEQ check, turning any failure into an
 * AoiMessageException tied to this message; subclasses then parse their own headers. toBytes
 * validates, writes the common headers, lets the subclass add its own through appendExtras, then
 * appends the body. asResponse extends the base RSP with the message id.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public abstract class NotiPostBase extends AbstractAoiMessage implements
        CommandMessage
{
    public final static InvokeMode syncMode = InvokeMode.Sync;
    
    public final static InvokeMode asyncMode = InvokeMode.Async;

    protected ClientNumber source;

    protected ClientNumber destination;

    protected String dstAppId;

    protected String msgId;

    protected boolean needAck;

    protected int contentLength;
    
    protected byte[] content;

    /**
     * Transfer mode is 0 or 1. Headers tied to acknowledgement and caching exist only in mode 1,
     * which is also the default when TRANSMOD is absent on a non-NOTI message.
     */
    protected int transMode = 1;

    protected ContentEncoding contentEncoding = ContentEncoding.identity;

    public final void setSource(ClientNumber source)
    {
        this.source = source;
    }

    public final void setContentEncoding(ContentEncoding contentEncoding)
    {
        this.contentEncoding = contentEncoding;
    }

    protected abstract void appendExtras(StringBuilder temp);

    @Override
    @SuppressWarnings("rawtypes")
    public void parseParams(Map params) throws AoiMessageException,
            AoiStatusException
    {
        super.parseParams(params);
        String dst = (String) params.get("DST"); //$NON-NLS-1$
        // ClientNumber.parse reports bad identifiers as AoiStatusException; rewrapping keeps the
        // code but attaches this message, like the other parse errors here.
        try
        {
            if (dst != null)
                destination = ClientNumber.parse(dst);
            String src = (String) params.get("SRC"); //$NON-NLS-1$
            if (src != null)
                source = ClientNumber.parse(src);
        }
        catch (AoiStatusException e)
        {
            throw new AoiMessageException(this, e.getCode());
        }
        String appid = (String) params.get("DstAPPID"); //$NON-NLS-1$
        if (appid != null)
        {
            // A "KEY=value" form is reduced to its value, which must then be exactly 12
            // characters; any other length fails with AUTHENTICATION_FAILED.
            if (appid.indexOf("=") > 0) //$NON-NLS-1$
                appid = appid.substring(appid.indexOf("=") + 1); //$NON-NLS-1$
            if (appid.length() != 12)
            {
                throw new AoiMessageException(this,
                        ResultCode.AUTHENTICATION_FAILED);
            }
            this.dstAppId = appid;
        }
        String msgid = (String) params.get("MSGID"); //$NON-NLS-1$
        if (msgid != null)
            this.msgId = msgid;
        String transmode = (String) params.get("TRANSMOD"); //$NON-NLS-1$
        if (transmode != null)
        {
            try
            {
                transMode = Integer.parseInt(transmode);
            }
            catch (Exception e)
            {
                throw new AoiMessageException(this,
                        ResultCode.AOP_HEADER_FORMAT_ERROR_401);
            }
        }
        else
        {
            // NOTI requires TRANSMOD, while other subtypes fall back to mode 1.
            if (getType() == MessageType.NOTI)
            {
                throw new AoiMessageException(this,
                        ResultCode.AOP_HEADER_FORMAT_ERROR_401);
            }
            transMode = 1;
        }
        // Values such as 2 or -1 are rejected here, so after a successful parse transMode is 0 or
        // 1.
        if (transMode != 1 && transMode != 0)
        {
            throw new AoiMessageException(this,
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        }
        if (transMode == 1)
        {
            // NeedACK stays optional here and keeps false when absent; in mode 0 it is neither
            // read nor written.
            String needAck = (String) params.get("NeedACK"); //$NON-NLS-1$
            if (needAck != null)
                this.needAck = parseYesNo(needAck);
        }
        // Content-Length and Content-Encoding are mandatory, and the encoding name must match a
        // ContentEncoding constant name exactly, case included.
        String contentLength = (String) params.get("Content-Length"); //$NON-NLS-1$
        if (contentLength == null)
        {
            throw new AoiMessageException(this,
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        }
        try
        {
            this.contentLength = Integer.parseInt(contentLength);
        }
        catch (Exception e)
        {
            throw new AoiMessageException(this,
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        }
        String encoding = (String) params.get("Content-Encoding"); //$NON-NLS-1$
        if (encoding == null)
        {
            throw new AoiMessageException(this,
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        }
        try
        {
            this.contentEncoding = ContentEncoding.valueOf(encoding);
        }
        catch (Exception e)
        {
            throw new AoiMessageException(this,
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        }
    }

    public final void setNeedAck(boolean needAck)
    {
        this.needAck = needAck;
    }

    public final void setContent(byte[] content)
    {
        this.content = content;
    }

    public final void setTransMode(int transMode)
    {
        this.transMode = transMode;
    }

    public final void setDestination(ClientNumber destination)
    {
        this.destination = destination;
    }

    @Override
    public byte[] toBytes() throws AoiStatusException
    {
        validate();
        // The header order is start line, MSEQ, DST, optional SRC, DstAPPID, optional MSGID,
        // TRANSMOD, NeedACK in mode 1, subclass extras, Content-Length, Content-Encoding, then the
        // blank line.
        StringBuilder temp = newHeaderBuilder();
        appendField(temp, "MSEQ", getSequenceText()); //$NON-NLS-1$
        appendField(temp, "DST", destination.toString()); //$NON-NLS-1$
        if (source != null)
            appendField(temp, "SRC", source.toString()); //$NON-NLS-1$
        appendField(temp, "DstAPPID", dstAppId);
        if (msgId != null)
            appendField(temp, "MSGID", msgId); //$NON-NLS-1$
        appendField(temp, "TRANSMOD", transMode); //$NON-NLS-1$
        if (transMode == 1)
        {
            appendField(temp, "NeedACK", needAck ? "YES" : "NO"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        appendExtras(temp);
        // The length written always comes from the content array, overriding any value from
        // parsing or setContentLength; with no content it is 0.
        if (content != null)
        {
            contentLength = content.length;
            appendField(temp, "Content-Length", contentLength); //$NON-NLS-1$
        }
        else
        {
            contentLength = 0;
            appendField(temp, "Content-Length", contentLength); //$NON-NLS-1$
        }
        // Any encoding other than gzip is written as identity.
        appendField(temp, "Content-Encoding", contentEncoding == ContentEncoding.gzip ? "gzip" //$NON-NLS-1$
                : "identity"); //$NON-NLS-1$
        temp.append("\r\n");//$NON-NLS-1$
        byte[] header = temp.toString().getBytes();
        byte[] payload = header;
        if (contentLength > 0)
        {
            // The body follows the blank line and is closed by its own CRLF. For example, 120
            // header bytes plus 30 content bytes give a 152-byte array, with content at indexes
            // 120 to 149.
            payload = new byte[header.length + contentLength + 2];
            System.arraycopy(header, 0, payload, 0, header.length);
            payload[payload.length - 2] = '\r';
            payload[payload.length - 1] = '\n';
            System.arraycopy(content, 0, payload, header.length, contentLength);
        }
        return payload;
    }

    @Override
    public void validate() throws AoiStatusException
    {
        // All these checks share the 401 code. transMode -1 is caught here, while NOTI's own
        // validate also rejects other values outside 0 and 1.
        if (destination == null || source == null || dstAppId == null
                || getSeq() == 0 || transMode == -1 || contentEncoding == null)
        {
            throw new AoiStatusException(
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        }
    }

    public final void setContentLength(int contentLength)
    {
        this.contentLength = contentLength;
    }

    public final void setDstAppId(String dstAppId)
    {
        this.dstAppId = dstAppId;
    }

    public final void setMsgId(String msgId)
    {
        this.msgId = msgId;
    }

    @Override
    public final RSP asResponse()
    {
        // Adds this message's msgId to the RSP that carries its type and sequence.
        RSP rsp = super.asResponse();
        rsp.setMsgId(msgId);
        return rsp;
    }

    public final ClientNumber getSource()
    {
        return source;
    }

    public final ClientNumber getDestination()
    {
        return destination;
    }

    public final String getDstAppId()
    {
        return dstAppId;
    }

    public final String getMsgId()
    {
        return msgId;
    }

    public final int getTransMode()
    {
        return transMode;
    }

    public final boolean isNeedAck()
    {
        return needAck;
    }

    public final int getContentLength()
    {
        return contentLength;
    }

    public final ContentEncoding getContentEncoding()
    {
        return contentEncoding;
    }

    public final byte[] getContent()
    {
        return content;
    }
}
