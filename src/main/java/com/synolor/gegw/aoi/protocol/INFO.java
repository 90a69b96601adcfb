/*
 * Models the INFO command, which carries a source, a destination and an AppStatus value.
 * parseParams reads DST, SRC and STATUS after the base class handles MSEQ. toBytes writes SRC,
 * DST, MSEQ and STATUS once validate has accepted the fields.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class INFO extends AbstractAoiMessage implements CommandMessage
{

    private MessageType messageType = MessageType.INFO;

    /**
     * These fields are package-private rather than private, so other classes in this package can
     * read or set them directly.
     */
    ClientNumber source;

    ClientNumber destination;

    AppStatus status = null;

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
        String dst = (String) params.get("DST"); //$NON-NLS-1$
        if (dst != null)
            destination = ClientNumber.parse(dst);
        String src = (String) params.get("SRC"); //$NON-NLS-1$
        if (src != null)
            source = ClientNumber.parse(src);
        String statusValue  = (String) params.get("STATUS"); //$NON-NLS-1$
        if (statusValue != null)
            status = AppStatus.fromValue(statusValue);
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException
    {
        validate();
        StringBuilder temp = newHeaderBuilder();
        appendField(temp, "SRC", source.toString()); //$NON-NLS-1$
        appendField(temp, "DST", destination.toString()); //$NON-NLS-1$
        appendField(temp, "MSEQ", getSequenceText()); //$NON-NLS-1$
        appendField(temp, "STATUS", status.toString());
        temp.append("\r\n"); //$NON-NLS-1$
        return temp.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException
    {
        // Every field must be set and the sequence must be nonzero, and the source may not be an
        // APPID identifier; each failure maps to the same 401 code.
        if (destination == null || source == null || getSeq() == 0 || status == null)
            throw new AoiStatusException(
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        if (source.getType() == IdentifierType.APPID)
            throw new AoiStatusException(
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
    }

}
