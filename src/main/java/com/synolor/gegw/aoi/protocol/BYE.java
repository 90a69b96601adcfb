/*
 * Builds the BYE message: start line, MSEQ header and blank line.
 */
package com.synolor.gegw.aoi.protocol;

import unnamed.AoiStatusException;

public class BYE extends AbstractAoiMessage
{
    private MessageType messageType = MessageType.BYE;
    
    @Override
    public final MessageType getType()
    {
        return messageType;
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException
    {
        StringBuilder temp = newHeaderBuilder();
        // A zero sequence is refused here because validate accepts everything. The check runs
        // before any header is appended, so nothing partial is returned.
        if (getSeq() == 0)
            throw new AoiStatusException(ResultCode.AOP_MESSAGE_LENGTH_ERROR);
        appendField(temp, "MSEQ", getSequenceText()); //$NON-NLS-1$
        temp.append("\r\n"); //$NON-NLS-1$
        return temp.toString().getBytes();
    }

    @Override
    public final void validate()
    {
    }
}
