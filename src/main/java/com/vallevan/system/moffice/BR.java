/*
 * Holds fixed integer ids, 0 and 1, for the two binding names declared here.
 */
package com.vallevan.system.moffice;

public class BR {
  public static final int _all = 0;

  public static final int clickListener = 1;
}
