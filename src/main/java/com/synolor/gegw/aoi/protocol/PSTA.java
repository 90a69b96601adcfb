/*
 * Carries a set of destinations, each with a YES or NO flag, in one DST header line. parseParams
 * splits the DST text into pairs and stores them in a map of String to Boolean. toBytes writes the
 * map back in the same "(a,YES),(b,NO)" form.
 */
package com.synolor.gegw.aoi.protocol;

import java.util.HashMap;
import java.util.Map;

import unnamed.AoiMessageException;
import unnamed.AoiStatusException;

public class PSTA extends AbstractAoiMessage {

    ClientNumber clientNumber;
    private MessageType type = MessageType.PSTA;
    /**
     * Keys are destination strings and values are the parsed YES/NO flags as Boolean. toBytes
     * casts the values to Boolean when it writes them.
     */
    Map destinations = new HashMap();

    @Override
    public final MessageType getType() {
        return type;
    }

    public final void setClientNumber(ClientNumber clientNumber) {
        this.clientNumber = clientNumber;
    }

    @Override
    public final void parseParams(Map params) throws AoiMessageException,
            AoiStatusException {

        super.parseParams(params);
        String val = (String) params.get("DST");
        if (val != null) {

            // Input looks like "(a,YES),(b,NO)". Splitting on "),(" leaves "(a,YES" and "b,NO)",
            // and the parentheses are then stripped. Each pair must hold a comma, else 401.
            String[] dsts = val.split("\\),\\(");
            String[] items;
            for (String pair : dsts) {
                // Every parenthesis is removed, not only those at the ends. Anything after the
                // second comma-separated item is ignored, so "a,YES,x" still gives the key a.
                items = pair.replace("(", "").replace(")", "").split(",");
                if (items.length < 2)
                    throw new AoiMessageException(this,
                            ResultCode.AOP_HEADER_FORMAT_ERROR_401);
                // A repeated key keeps the flag of its last pair.
                destinations.put(items[0], parseYesNo(items[1]));
            }
        }
    }

    /**
     * Replaces the whole map. Passing null makes validate fail with 401.
     */
    public final void setDestinations(final Map destinations) {
        this.destinations = destinations;
    }

    @Override
    public final byte[] toBytes() throws AoiStatusException {

        validate();

        StringBuilder header = newHeaderBuilder();
        appendField(header, "MSEQ", getSequenceText());
        // An empty map writes no DST line at all, but it still passes validate.
        if (destinations.size() > 0) {

            header.append("DST: ");
            boolean afterFirst = false;
            // With the default HashMap, pairs come out in hash order, which can differ from the
            // order in which they were parsed.
            for (Object destination : destinations.keySet()) {
                if (afterFirst) {
                    header.append(",");
                }
                header.append("(").append((String) destination).append(",")
                        .append(((Boolean) destinations.get(destination)) ? "YES" : "NO")
                        .append(")");
                afterFirst = true;
            }
            header.append("\r\n");
        }
        // The blank line ends the header, and the message has no body.
        header.append("\r\n");
        return header.toString().getBytes();
    }

    @Override
    public final void validate() throws AoiStatusException {

        // Only null and sequence 0 are rejected here. An empty map is accepted.
        if (destinations == null || getSeq() == 0) {
            throw new AoiStatusException(ResultCode._401);
        }
    }

    public final Map getDestinations() {
        return destinations;
    }


}
