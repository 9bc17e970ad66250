/*
 * Stand-in for Fast Android Networking's listener of a reply parsed into an object; it is called
 * on the main looper.
 */
package com.androidnetworking.interfaces;

import com.androidnetworking.error.ANError;

public interface ParsedRequestListener<T>
{
  void onResponse(T response);

  void onError(ANError anError);
}
