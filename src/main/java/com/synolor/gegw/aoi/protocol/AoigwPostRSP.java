/*
 * Gateway response to a POST command, reporting type PRSP; all parsing and serialization come from
 * AbstractAoigwRSP.
 */
package com.synolor.gegw.aoi.protocol;

public class AoigwPostRSP extends AbstractAoigwRSP implements StatusMessage
{
    private MessageType messageType = MessageType.PRSP;

    public AoigwPostRSP()
    {
    }
    
    public AoigwPostRSP(RSP rsp)
    {
        super(rsp);
    }

    @Override
    public final MessageType getType()
    {
        return messageType;
    }
    
}
