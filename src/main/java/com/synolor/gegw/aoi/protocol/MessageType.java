/*
 * Numbers each message kind with a fixed code, and uses 99 for UNKNOWN.
 */
package com.synolor.gegw.aoi.protocol;

public enum MessageType {

    REG(1), ACT(2), QNUM(3), NOTI(4), POST(5), STAT(6), INFO(7), BYE(8), PSTA(
            9), RSP(10), ACK(11), PASS(12), LOG(13), QSP(14), QAOG(15), IRSP(
            20), PRSP(21), NRSP(22), UNKNOWN(99);

    private MessageType(int code) {
        this.code = code;
    }

    private int code;

    /**
     * Codes have gaps: values 16 to 19 are unused, and response kinds start at 20.
     */
    public final int getCode() {
        return code;
    }
}
