package com.vallevan.system.moffice;

/**
 * Holds the name of the custom permission that guards push messages.
 */
public final class Manifest {
  public static final class permission {
    public static final String JPUSH_MESSAGE="com.vallevan.system.moffice.permission.JPUSH_MESSAGE";
  }
}
