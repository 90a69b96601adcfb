/*
 * Builds the ACT message, whose serialized form is only the start line, an MSEQ header holding the
 * sequence in hex, and the blank line; validate accepts every state.
 */
package com.synolor.gegw.aoi.protocol;

public class ACT extends AbstractAoiMessage
{
    private MessageType messageType = MessageType.ACT;
    
    public ACT()
    {
    }
    
    public ACT(int seq)
    {
        this.setSeq(seq);
    }

    @Override
    public final MessageType getType()
    {
        return messageType;
    }

    @Override
    public final byte[] toBytes()
    {
        StringBuilder temp = newHeaderBuilder();
        appendField(temp, "MSEQ", getSequenceText()); //$NON-NLS-1$
        temp.append("\r\n"); //$NON-NLS-1$
        return temp.toString().getBytes();
    }

    @Override
    public final void validate()
    {
    }
}
