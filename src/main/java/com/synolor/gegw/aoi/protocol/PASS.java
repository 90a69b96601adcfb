package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class PASS extends AbstractAoiMessage
{
    
    public PASS() {
    }
    
    /**
     * id becomes the ID header. It is unrelated to the version string changed by setVersion.
     */
    public PASS(String id, int seq) {
        this.id = id;
        this.setSeq(seq);
    }
    
    private MessageType messageType = MessageType.PASS;

    private String id;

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
        String val = (String) params.get("ID"); //$NON-NLS-1$
        if (val != null)
            id = val;
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException
    {
        validate();
        StringBuilder temp = newHeaderBuilder();
        // ID precedes MSEQ on the wire.
        appendField(temp, "ID", id); //$NON-NLS-1$
        appendField(temp, "MSEQ", getSequenceText()); //$NON-NLS-1$
        temp.append("\r\n"); //$NON-NLS-1$
        return temp.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException
    {
        // A missing ID is reported as INVALIDATION_ID_OR_IMSI rather than as a header format
        // error.
        if (id == null)
            throw new AoiStatusException(ResultCode.INVALIDATION_ID_OR_IMSI);
    }

    /**
     * Sets the ID header. The inherited setVersion changes the version string instead.
     */
    public final void setId(String id)
    {
        this.id = id;
    }
}
