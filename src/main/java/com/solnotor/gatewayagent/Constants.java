/*
 * Holds shared string keys: the name of the session-id cookie the valve reads, other identity
 * names, and status values compared against gateway replies.
 */
package com.solnotor.gatewayagent;

public class Constants {
    public static final String ASISESSIONID = "ASISESSIONID";
    public static final String ASITENANTID  = "ASITENANTID";
    public static final String ASIUSERID    = "ASIUSERID";
    public static final String ASIORGID     = "ASIORGID";

    public static final String IDENTITY_NOT_FOUND = "identity-no-found";
    public static final String NO_RESOURCE_MATCHED = "no-resource-matched";
    public static final String PERMISSION_ERROR = "permission-error";
}
