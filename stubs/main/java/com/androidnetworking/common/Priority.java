/*
 * Stand-in for Fast Android Networking's request priority: requests here run at once on OkHttp's
 * dispatcher, so the value is not used.
 */
package com.androidnetworking.common;

public enum Priority
{
  /**
   * Only IMMEDIATE is defined here; the library also has LOW, MEDIUM and HIGH.
   */
  IMMEDIATE
}
