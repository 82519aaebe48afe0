package com.dorvinex.chessapp.util;

/**
 * Marks a screen that runs a Firebase email sign-in through EmailSignInHelper.
 */
public interface AuthListener {
}
