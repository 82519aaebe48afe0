package com.dorvinex.chessmoves.model;

/**
 * The user sent when registering for the beta programme. No caller sets any field yet.
 */
public class BetaUserPojo {
}
