/*
 * Stand-in for Fast Android Networking (com.androidnetworking), which no registry serves here.
 * Only the members that the app calls; the HTTP work is handed on to OkHttp.
 */
package com.androidnetworking;

import android.content.Context;

import com.androidnetworking.common.ANRequest;

import okhttp3.OkHttpClient;

public class AndroidNetworking
{
  private static OkHttpClient sClient;

  public static void initialize(Context context)
  {
    // The context is ignored here; the library uses it for a response cache.
    sClient = new OkHttpClient();
  }

  public static ANRequest.Builder get(String url)
  {
    return new ANRequest.Builder(sClient, "GET", url);
  }

  public static ANRequest.Builder post(String url)
  {
    return new ANRequest.Builder(sClient, "POST", url);
  }
}
