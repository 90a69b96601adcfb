/*
 * Registration message that carries either an ID or an LID, plus optional number type, IMSI,
 * account, APN, accepted value, timestamp and user agent. parseParams reads each header that is
 * present. It strips the "TYPE=" and "IMSI=" prefixes, checks the LID length and the timestamp,
 * and leaves absent fields unchanged. toBytes validates and then writes the set fields in a fixed
 * order. It adds the prefixes back to TYPE and IMSI, so that parsing what it writes gives the same
 * values.
 */
package com.synolor.gegw.aoi.protocol;

import com.synolor.gegw.aoi.protocol.factory.UserAgent;

import java.util.Date;
import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;
import unnamed.AoiTimeUtil;
import unnamed.PushHelper;

public class REG extends AbstractAoiMessage {

    private String id;
    private String lid;
    private MessageType type = MessageType.REG;
    private PhoneNumberType numberType;
    private String imsi;
    private String acc;
    private String apn;
    private String accepted;
    /**
     * -1 marks the timestamp as unset, and toBytes then omits TIMESTAMP.
     */
    private long timestamp = -1;
    private UserAgent userAgent;

    public REG() {
    }

    /**
     * A non-empty IMSI selects the Mobile type. A null or empty IMSI selects NoneNumber and leaves
     * imsi null.
     */
    public REG(String lid, int seq, String imsi) {
        this.lid = lid;
        setSeq(seq);
        if (imsi != null && imsi.length() > 0) {
            numberType = PhoneNumberType.Mobile;
            this.imsi = imsi;
        } else {
            numberType = PhoneNumberType.NoneNumber;
        }
    }

    public REG(String id, int seq, String imsi, UserAgent userAgent) {
        this.id = id;
        setSeq(seq);
        this.userAgent = userAgent;
        if (imsi != null && imsi.length() > 0) {
            numberType = PhoneNumberType.Mobile;
            this.imsi = imsi;
        } else {
            numberType = PhoneNumberType.NoneNumber;
        }
    }

    /**
     * numberType stays null here, so toBytes writes neither TYPE nor IMSI.
     */
    public REG(String id, String acc, long timestamp, int seq) {

        this.id = id;
        this.timestamp = timestamp;
        setSeq(seq);
        this.acc = acc;
    }

    @Override
    public final MessageType getType() {
        return type;
    }

    public final void setUserAgent(UserAgent userAgent) {
        this.userAgent = userAgent;
    }

    public final void setNumberType(PhoneNumberType numberType) {
        this.numberType = numberType;
    }

    @Override
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException {

        super.parseParams(params);
        String val = (String) params.get("ID");
        if (val != null)
            id = val;


        val = (String) params.get("LID");
        if (val != null) {

            // The LID must be 1 to 100 characters, otherwise 402. An empty header value is
            // therefore rejected, not ignored.
            if (val.length() == 0 || val.length() > 100) {
                throw new AoiMessageException(this, ResultCode._402);
            }
            lid = val;
        }

        val = (String) params.get("TYPE");
        if (val != null) {

            // strip an optional "TYPE=" prefix
            if (val.indexOf("TYPE=") >= 0) {
                val = val.substring(val.indexOf("=") + 1);
            }

            if (Integer.parseInt(val) == 1) {
                numberType = PhoneNumberType.Mobile;
            } else if (Integer.parseInt(val) == 0) {
                numberType = PhoneNumberType.NoneNumber;
            } else {
                throw new AoiMessageException(this, ResultCode._401);
            }
        }

        val = (String) params.get("IMSI");
        // setImsi removes a leading "IMSI=".
        if (val != null)
            setImsi(val);

        val = (String) params.get("ACC");
        if (val != null)
            acc = val;

        val = (String) params.get("APN");
        if (val != null)
            apn = val;

        val = (String) params.get("TIMESTAMP");
        if (val != null) {

            if (!PushHelper.isValidTimestamp(val)) {
                throw new AoiMessageException(this, ResultCode._407);
            }
            try {
                // The timestamp must pass PushHelper's check and then AoiTimeUtil parsing. A
                // failure at either step gives 407.
                timestamp = AoiTimeUtil.parseTime(val);
            } catch (Exception ex) {
                throw new AoiMessageException(this, ResultCode._407);
            }
        }

        val = (String) params.get("UA");
        if (val != null) {
            // The UA text is turned into a UserAgent object, and toBytes writes it back through
            // toString.
            this.userAgent = UserAgent.parse(val);
        }

        val = (String) params.get("ACCEPTED");
        if (val != null)
            accepted = val;
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException {

        validate();

        StringBuilder header = newHeaderBuilder();
        if (id != null)
            appendField(header, "ID", id);

        if (lid != null)
            appendField(header, "LID", lid);

        appendField(header, "MSEQ", getSequenceText());
        if (numberType != null) {
            // Mobile writes both TYPE=1 and the prefixed IMSI. NoneNumber writes only TYPE=0.
            if (numberType == PhoneNumberType.Mobile) {
                appendField(header, "TYPE", "TYPE=1");
                appendField(header, "IMSI", "IMSI=" + imsi);
            } else {
                appendField(header, "TYPE", "TYPE=0");
            }

        }
        if (acc != null)
            appendField(header, "ACC", acc);

        if (apn != null)
            appendField(header, "APN", apn);
        if (accepted != null)
            appendField(header, "ACCEPTED", accepted);

        if (timestamp != -1)
            appendField(header, "TIMESTAMP", AoiTimeUtil.formatTime(new Date(timestamp)));

        if (userAgent != null) {
            appendField(header, "UA", userAgent.toString());
        }

        header.append("\r\n");
        return header.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException {

        // Needs an ID or an LID, otherwise 401.
        if (id == null && lid == null) {
            throw new AoiStatusException(ResultCode._401);
        }

        // Only the 100-character limit is checked here. An empty LID set through a constructor
        // passes, although parseParams would reject it.
        if (lid != null && lid.length() > 100) {
            throw new AoiStatusException(ResultCode._402);
        }

    }

    public final void setRegistrationId(String id) {
        this.id = id;
    }

    public final void setApn(String apn) {
        this.apn = apn;
    }

    public final void setAccepted(String accepted) {
        this.accepted = accepted;
    }

    /**
     * "IMSI=4600" is stored as "4600". A value without the prefix is kept as it is.
     */
    public final void setImsi(String imsi) {
        this.imsi = imsi;
        if (this.imsi.startsWith("IMSI="))
            this.imsi = this.imsi.substring(5);
    }

    public final UserAgent getUserAgent() {
        return userAgent;
    }

    public final long getTimestamp() {
        return timestamp;
    }

    public final String getAcc() {
        return acc;
    }

    public final String getApn() {
        return apn;
    }

    public final String getAccepted() {
        return accepted;
    }

    public final PhoneNumberType getNumberType() {
        return numberType;
    }

    public final String getImsi() {
        return imsi;
    }
}
