// Stand-in for Firebase Authentication's FirebaseAuthWeakPasswordException (not served here).
package com.google.firebase.auth;

public class FirebaseAuthWeakPasswordException extends FirebaseAuthInvalidCredentialsException {
    public FirebaseAuthWeakPasswordException(String errorCode, String message) {
        super(errorCode, message);
    }
}
