/*
 * Gateway response to a NOTI command, reporting type NRSP; all parsing and serialization come from
 * AbstractAoigwRSP.
 */
package com.synolor.gegw.aoi.protocol;

public class AoigwNotiRSP extends AbstractAoigwRSP implements StatusMessage
{
    private MessageType messageType = MessageType.NRSP;
    
    public AoigwNotiRSP()
    {
    }
    
    public AoigwNotiRSP(RSP rsp)
    {
        super(rsp);
    }

    @Override
    public final MessageType getType()
    {
        return messageType;
    }
}
