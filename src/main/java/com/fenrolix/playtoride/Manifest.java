/*
 * Holds the app's custom C2D_MESSAGE permission name as a compile-time constant.
 */
package com.fenrolix.playtoride;

public final class Manifest
{
  public static final class permission
  {
    public static final String C2D_MESSAGE = "com.fenrolix.playtoride.permission.C2D_MESSAGE";
  }
}
