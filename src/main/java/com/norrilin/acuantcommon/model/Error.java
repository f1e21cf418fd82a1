/*
 * Pairs an error code, such as -1 for a refused credential or -5 for a network problem, with a
 * description that the one-argument constructor leaves null.
 */
package com.norrilin.acuantcommon.model;

public class Error {

    public int errorCode;
    public String errorDescription;

    public Error(int errorCode) {
        this.errorCode = errorCode;
    }

    public Error(int errorCode, String errorDescription) {
        this.errorCode = errorCode;
        this.errorDescription = errorDescription;
    }
}
