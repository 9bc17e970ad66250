/*
 * Stand-in for Fast Android Networking's request and its builders. The request runs on OkHttp's
 * background threads: {name} path parts take the URL-encoded values, body parameters go as a form
 * POST, and a 2xx JSON reply is parsed with Gson into the class asked for. The listener is called
 * on the main looper: onError gets the status of a non-2xx reply, or 0 when no reply could be read.
 */
package com.androidnetworking.common;

import android.os.Handler;
import android.os.Looper;

import com.androidnetworking.error.ANError;
import com.androidnetworking.interfaces.ParsedRequestListener;
import com.google.gson.Gson;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class ANRequest
{
  private final OkHttpClient client;
  private final Request request;

  private ANRequest(OkHttpClient client, Request request)
  {
    this.client = client;
    this.request = request;
  }

  public <T> void getAsObject(final Class<T> type, final ParsedRequestListener<T> listener)
  {
    final Handler main = new Handler(Looper.getMainLooper());
    client.newCall(request).enqueue(new Callback()
    {
      @Override
      public void onResponse(Call call, Response response)
      {
        try (Response reply = response)
        {
          if (!reply.isSuccessful())
          {
            fail(new ANError(reply.code(), null));
            return;
          }
          final T parsed = new Gson().fromJson(reply.body().charStream(), type);
          main.post(() -> listener.onResponse(parsed));
        }
        catch (Exception e)
        {
          fail(new ANError(0, e));
        }
      }

      @Override
      public void onFailure(Call call, IOException e)
      {
        fail(new ANError(0, e));
      }

      private void fail(ANError error)
      {
        main.post(() -> listener.onError(error));
      }
    });
  }

  public static class Builder
  {
    private final OkHttpClient client;
    private final String method;
    private String url;
    private FormBody.Builder form;

    public Builder(OkHttpClient client, String method, String url)
    {
      this.client = client;
      this.method = method;
      this.url = url;
    }

    public Builder addPathParameter(String name, String value)
    {
      url = url.replace("{" + name + "}", URLEncoder.encode(value, StandardCharsets.UTF_8));
      return this;
    }

    public Builder addBodyParameter(String name, String value)
    {
      if (form == null)
      {
        form = new FormBody.Builder();
      }
      form.add(name, value);
      return this;
    }

    public Builder setPriority(Priority priority)
    {
      // The priority is ignored here; the library uses it to order queued requests.
      return this;
    }

    public ANRequest build()
    {
      FormBody body = "POST".equals(method) ? (form != null ? form : new FormBody.Builder()).build() : null;
      return new ANRequest(client, new Request.Builder().url(url).method(method, body).build());
    }
  }
}
