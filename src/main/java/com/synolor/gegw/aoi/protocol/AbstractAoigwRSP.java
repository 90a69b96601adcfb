/*
 * Common form of the gateway response messages: a start line carrying type, version, status code
 * and status message, followed by DST, SRC and MSEQ headers. A response can be built from an RSP,
 * taking its sequence and status, or filled by parseParams. asResponse converts it back into an
 * RSP whose type is the command being answered.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiStatusException;

public abstract class AbstractAoigwRSP extends AbstractAoiMessage implements
        CommandMessage
{
    
    public AbstractAoigwRSP()
    {
    }
    
    public AbstractAoigwRSP(RSP rsp)
    {
        this.setSeq(rsp.getSeq());
        this.status = rsp.getStatus();
    }

    protected ClientNumber source;

    protected ClientNumber destination;
    
    protected ResultCode status;

    public final void setStatus(ResultCode status)
    {
        this.status = status;
    }
    
    @Override
    @SuppressWarnings("rawtypes")
    public final void parseParams(Map map) throws AoiStatusException
    {
        // Unlike the base parser, this one treats MSEQ as optional and does not check it for hex
        // format before decoding it.
        String seq = (String) map.get("MSEQ"); //$NON-NLS-1$
        if (seq != null)
        {
            setSequenceText(seq);
        }
        String dst = (String) map.get("DST"); //$NON-NLS-1$
        if (dst != null)
            destination = ClientNumber.parse(dst);
        String src = (String) map.get("SRC"); //$NON-NLS-1$
        if (src != null)
            source = ClientNumber.parse(src);
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException
    {
        validate();
        StringBuilder buffer = newHeaderBuilder();
        appendField(buffer, "DST", destination.toString());
        appendField(buffer, "SRC", source.toString());
        appendField(buffer, "MSEQ", getSequenceText());
        buffer.append("\r\n"); //$NON-NLS-1$
        return buffer.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException
    {
        // toBytes writes both DST and SRC, so either one unset is rejected.
        if (source == null || destination == null)
            throw new AoiStatusException(
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
    }

    @Override
    protected final StringBuilder newHeaderBuilder()
    {
        // This start line uses the version field, so setVersion affects it. status must be set
        // beforehand, because its code and message are read here and validate does not check it.
        StringBuilder temp = new StringBuilder(20);
        temp.append(getType().toString()).append(" ").append(version).append(" ") //$NON-NLS-1$//$NON-NLS-2$
            .append(status.getCode()).append(" ").append(status.getMessage())
            .append("\r\n"); //$NON-NLS-1$ 
        return temp;
    }
    
    @Override
    public final RSP asResponse()
    {
        // Maps each gateway response type to the command it answers: IRSP to INFO, PRSP to POST
        // and NRSP to NOTI; any other type is kept unchanged.
        RSP rsp = new RSP();
        if(this.getType() == MessageType.IRSP) {
            rsp.setType(MessageType.INFO);
        }
        else if(this.getType() == MessageType.PRSP) {
            rsp.setType(MessageType.POST);
        }
        else if(this.getType() == MessageType.NRSP) {
            rsp.setType(MessageType.NOTI);
        }
        else {
            rsp.setType(this.getType());
        }
        rsp.setStatus(this.status);
        rsp.setSeq(this.getSeq());
        return rsp;
    }

}
