/*
 * Represents the ACK command. parseParams fills destination, source, result, message id and
 * content length from a header map, after the base class has checked MSEQ. toBytes first lets
 * validate confirm that DST and SRC are present, then writes the fields back as CRLF-terminated
 * header lines. clone copies every field into a new instance and shares the ClientNumber objects
 * with the original.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class ACK extends AbstractAoiMessage implements CommandMessage
{
    private MessageType messageType = MessageType.ACK;
    
    private ClientNumber source;

    private ClientNumber destination;

    private String msgId;

    private int contentLength;

    private int result;

    @Override
    public final MessageType getType()
    {
        return messageType;
    }

    /**
     * Each header is optional here. An absent RESULT or Content-Length leaves that int at 0, and a
     * non-numeric value makes Integer.parseInt throw NumberFormatException rather than an AOI
     * exception.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException
    {
        super.parseParams(params);
        String dst = (String) params.get("DST"); //$NON-NLS-1$
        if (dst != null)
            this.destination = ClientNumber.parse(dst);
        String src = (String) params.get("SRC"); //$NON-NLS-1$
        if (src != null)
            this.source = ClientNumber.parse(src);
        String resultStr = (String) params.get("RESULT"); //$NON-NLS-1$
        if (resultStr != null)
        {
            this.result = Integer.parseInt(resultStr);
        }          
        String msgIdStr = (String) params.get("MSGID"); //$NON-NLS-1$
        if (msgIdStr != null)
        {
            this.msgId = msgIdStr;
        }      
        String length = (String) params.get("Content-Length"); //$NON-NLS-1$
        if (length != null)
            this.contentLength = Integer.parseInt(length);
        
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException
    {
        validate();
        // The header order is start line, DST, SRC, MSEQ, RESULT, optional MSGID, Content-Length,
        // then an empty line that ends the header block; no body bytes follow.
        StringBuilder temp = newHeaderBuilder();
        appendField(temp, "DST", destination.toString()); //$NON-NLS-1$
        appendField(temp, "SRC", source.toString()); //$NON-NLS-1$
        appendField(temp, "MSEQ", getSequenceText()); //$NON-NLS-1$
        appendField(temp, "RESULT", result); //$NON-NLS-1$
        if(msgId != null){
            appendField(temp, "MSGID", msgId); //$NON-NLS-1$
        }
        appendField(temp, "Content-Length", contentLength); //$NON-NLS-1$
        temp.append("\r\n"); //$NON-NLS-1$
        return temp.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException
    {
        if (destination == null || source == null)
            throw new AoiStatusException(
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
    }
    
    @Override
    public Object clone()
    {
        // Fields are copied by reference, so the copy and the original share the same ClientNumber
        // instances.
        ACK ack = new ACK();
        ack.contentLength = contentLength;
        ack.destination = destination;
        ack.source = source;
        ack.setSeq(this.getSeq());
        ack.msgId = msgId;
        ack.result = result;
        return ack;
    }
}
