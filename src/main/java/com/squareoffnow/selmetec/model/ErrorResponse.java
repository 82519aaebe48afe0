package com.squareoffnow.selmetec.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Status of a backend call; code is the HTTP-style status (for example 400 for too few coins).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorResponse {

    private int code;

    public ErrorResponse() {
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }
}
