// Stand-in for Firebase Authentication's FirebaseAuthException (not served here): carries the
// service's error code (e.g. "ERROR_WRONG_PASSWORD").
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {
    private final String errorCode;

    public FirebaseAuthException(String errorCode, String message) {
        super(message);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
