/*
 * Holds an addressed party as an identifier type plus a value and renders it as "Type=value", the
 * form used in DST and SRC headers. parse reads that form back, and the array constructor joins
 * several numbers into a single Batch value.
 */
package com.synolor.gegw.aoi.protocol;

import unnamed.AoiStatusException;
import unnamed.PushHelper;

public class ClientNumber
{
    private IdentifierType type;

    private String value;

    public ClientNumber(IdentifierType type, String value)
    {
        this.type = type;
        this.value = value;
    }

    /**
     * For two entries Number=1 and Number=2 the value becomes "(Number=1,Number=2)"; the delete
     * removes the trailing comma.
     */
    public ClientNumber(ClientNumber[] array)
    {
        type = IdentifierType.Batch;
        StringBuilder temp = new StringBuilder();
        temp.append("("); //$NON-NLS-1$
        for (ClientNumber cn : array)
        {
            temp.append(cn.toString()).append(","); //$NON-NLS-1$
        }
        temp.delete(temp.length() - 1, temp.length()).append(")"); //$NON-NLS-1$
        value = temp.toString();
    }

    public static ClientNumber parse(String value) throws AoiStatusException
    {
        // A value with no '=' or with '=' in first position yields null instead of an exception,
        // and so does an empty identifier after trimming. The caller then stores null and validate
        // rejects the message.
        if (value.indexOf("=") <= 0) //$NON-NLS-1$
            return null;
        int index = value.indexOf("="); //$NON-NLS-1$
        IdentifierType type = null;
        try
        {
            type = IdentifierType.valueOf(value.substring(0, index).trim());
        }
        catch (IllegalArgumentException e)
        {
            throw new AoiStatusException(
                    ResultCode.AOP_HEADER_FORMAT_ERROR_401);
        }
        String id = value.substring(index + 1).trim();
        if (id == null || id.equals("")) //$NON-NLS-1$
            return null;
        if ((type == IdentifierType.Number || type == IdentifierType.APPID)
                && !PushHelper.isValid(id))
        {
            throw new AoiStatusException(
                    ResultCode.AUTHENTICATION_FAILED);
        }
        return new ClientNumber(type, id);
    }

    public final IdentifierType getType()
    {
        return type;
    }

    @Override
    public final String toString()
    {
        return type.toString() + "=" + value; //$NON-NLS-1$
    }

}
