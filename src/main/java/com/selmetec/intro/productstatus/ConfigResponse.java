/*
 * Carries the warning, connection, update, message and review values handed to onConfigSuccess
 * callbacks.
 */
package com.selmetec.intro.productstatus;

import java.util.ArrayList;

public class ConfigResponse {
    public ArrayList<String> warnings;

    public boolean connected;

    public boolean updateRequired;

    public String message;

    public boolean askForReview;

}
