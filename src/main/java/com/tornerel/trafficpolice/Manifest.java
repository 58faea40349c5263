/*
 * Holds the package's JPUSH_MESSAGE permission name as a string constant.
 */
package com.tornerel.trafficpolice;

public final class Manifest {
  public static final class Permission {
    public static final String JPUSH_MESSAGE_PERMISSION = "com.tornerel.trafficpolice.permission.JPUSH_MESSAGE";
  }
}
