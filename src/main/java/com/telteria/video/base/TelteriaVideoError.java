/*
 * Carries an integer error code and a readable message, both fixed at construction.
 */
package com.telteria.video.base;

public class TelteriaVideoError {
    private int errCode;
    private String message;

    public TelteriaVideoError(int errCode,String message) {
        this.errCode = errCode;
        this.message = message;
    }

    public int getErrCode() {
        return errCode;
    }

    public String getMessage() {
        return message;
    }
}
