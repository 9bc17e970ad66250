/*
 * Stand-in for Fast Android Networking's error: the HTTP status of a non-2xx reply, or 0 when no
 * usable reply came.
 */
package com.androidnetworking.error;

public class ANError extends Exception
{
  private final int errorCode;

  /**
   * No error body or detail is kept, unlike the library.
   */
  public ANError(int errorCode, Throwable cause)
  {
    super("HTTP error " + errorCode, cause);
    this.errorCode = errorCode;
  }

  public int getErrorCode()
  {
    return errorCode;
  }
}
