/*
 * Shared base for AOI messages: it holds the sequence number and version, parses and hex-checks
 * the mandatory MSEQ header, and offers helpers that write "Name: value" lines ended by CRLF.
 * Subclasses call super.parseParams before reading their own headers, and they build output
 * starting from newHeaderBuilder, whose start line is the message type followed by the protocol
 * version. asResponse turns any message into an RSP that carries the same type and sequence.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;
import unnamed.HexCodec;

public abstract class AbstractAoiMessage implements AoiMessage
{

    protected String version = "AOP/1.0"; //$NON-NLS-1$

    private int sequence = 0;

    protected static void appendField(StringBuilder builder, String name,
            int value)
    {
        builder.append(name).append(": ").append(value).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    protected static void appendField(StringBuilder builder, String name,
            String value)
    {
        builder.append(name).append(": ").append(value).append("\r\n"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    @Override
    public final void setSeq(int seq)
    {
        this.sequence = seq;
    }

    public final void setSequenceText(String seq)
    {
        this.sequence = HexCodec.hexToInt(seq);
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void parseParams(Map params) throws AoiMessageException,
            AoiStatusException
    {
        String seq = (String) params.get("MSEQ"); //$NON-NLS-1$
        if (seq == null)
        {
            throw new AoiMessageException(this,
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        }
        // MSEQ must be at most 8 characters, each an ASCII digit or a letter A-F in either case,
        // so it fits in a 32-bit int. For example "1A2f" passes, while a 9-character value is
        // rejected with 401.
        boolean validHex = true;
        if (seq.length() > 8)
        {
            validHex = false;
        }
        else
        {
            byte[] arr = seq.getBytes();
            for (byte b : arr)
            {
                if (!((b >= 48 && b <= 57) || (b >= 65 && b <= 70) || (b >= 97 && b <= 102)))
                {
                    validHex = false;
                    break;
                }
            }
        }
        if (validHex)
        {
            this.setSequenceText(seq);
        }
        else
        {
            throw new AoiMessageException(this,
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        }
    }

    @Override
    public final void setVersion(String version)
    {
        // This replaces the version string reported by getVersion. The base start line still
        // always writes the fixed "AOP/1.0".
        this.version = version;
    }

    @Override
    public byte[] toBytes() throws AoiStatusException
    {
        validate();
        return newHeaderBuilder().toString().getBytes();
    }

    /**
     * "YES" is matched ignoring case but "NO" only in upper case, so "no" throws a 401 header
     * error.
     */
    protected final boolean parseYesNo(String string) throws AoiMessageException
    {
        if ("YES".equalsIgnoreCase(string)) //$NON-NLS-1$
            return true;
        if ("NO".equals(string)) //$NON-NLS-1$
            return false;
        throw new AoiMessageException(this,
                ResultCode.AOP_HEADER_FORMAT_ERROR_401);
    }

    @Override
    public final int getSeq()
    {
        return this.sequence;
    }

    public final String getSequenceText()
    {
        return HexCodec.intToHex(this.sequence);
    }

    @Override
    public final String getVersion()
    {
        return version;
    }

    protected StringBuilder newHeaderBuilder()
    {
        StringBuilder temp = new StringBuilder(20);
        temp.append(getType().toString()).append(" AOP/1.0\r\n"); //$NON-NLS-1$
        return temp;
    }

    @Override
    public RSP asResponse()
    {
        // The sequence is written straight into the RSP's field, bypassing setSeq; subclasses such
        // as NotiPostBase add the message id afterwards.
        RSP rsp = new RSP();
        rsp.setType(getType());
        ((AbstractAoiMessage) rsp).sequence = this.sequence;
        return rsp;
    }
}
