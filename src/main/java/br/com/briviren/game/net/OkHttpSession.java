/*
 * Runs blocking, streaming GET requests over one lazily built OkHttpClient. open validates the
 * URL, optionally derives a client with its own read timeout, executes the call and wraps the
 * Response, exposing status code, declared length and body stream. The shared client uses HTTP/1.1
 * only, follows redirects, and resolves hosts through Ipv4Dns, which keeps IPv4 addresses and
 * rotates their order with a static counter. The caller reads the stream and must then call close.
 */
package br.com.briviren.game.net;

import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Dns;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class OkHttpSession
{
  private static final String USER_AGENT = "way-launcher-updater/1.0";

  /**
   * Built on first use and reused afterwards; clients derived with newBuilder share its connection
   * pool.
   */
  private static volatile OkHttpClient sClient;
  private static volatile int sDnsRotate = 0;

  private final Response response;
  private final InputStream stream;
  private final long contentLength;

  /**
   * contentLength is -1 when there is no body or the server sent no length.
   */
  private OkHttpSession(Response response)
  {
    this.response = response;
    ResponseBody body = response != null ? response.body() : null;
    this.stream = body != null ? body.byteStream() : null;
    this.contentLength = body != null ? body.contentLength() : -1L;
  }

  private static OkHttpClient getOrCreateClient()
  {
    OkHttpClient cached = sClient;
    if (cached != null)
    {
      return cached;
    }

    sClient = new OkHttpClient.Builder()
      .dns(new Ipv4Dns())
      .followRedirects(true)
      .followSslRedirects(true)
      .connectTimeout(5, TimeUnit.SECONDS)
      // Per-call override uses timeoutMs if provided.
      .readTimeout(60, TimeUnit.SECONDS)
      .protocols(Arrays.asList(Protocol.HTTP_1_1))
      .build();

    return sClient;
  }

  /**
   * Opens a GET request. Caller MUST call {@link #close()}.
   *
   * @param timeoutMs per-call read timeout override (milliseconds). Use <=0 to keep default client read timeout.
   */
  public static OkHttpSession open(String urlString, int timeoutMs) throws Exception
  {
    if (urlString == null || urlString.isEmpty())
    {
      throw new IllegalArgumentException("url is empty");
    }

    OkHttpClient base = getOrCreateClient();
    OkHttpClient client = base;
    // Only the read timeout changes: for example, 15000 gives 15 s reads while connect stays at 5
    // s. If building the derived client fails, the shared client is used.
    if (timeoutMs > 0)
    {
      try
      {
        client = base.newBuilder()
          .readTimeout(timeoutMs, TimeUnit.MILLISECONDS)
          .build();
      }
      catch (Throwable ignored)
      {
        client = base;
      }
    }

    // Because Accept-Encoding is set explicitly, OkHttp skips transparent gzip, so the declared
    // length matches the bytes read from the stream.
    Request request = new Request.Builder()
      .url(urlString)
      .header("User-Agent", USER_AGENT)
      // Avoid compressed transfers.
      .header("Accept-Encoding", "identity")
      .build();

    // Network failures throw, but HTTP error statuses return normally, so callers must check
    // getCode.
    Response response = client.newCall(request).execute();
    return new OkHttpSession(response);
  }

  public int getCode()
  {
    return response != null ? response.code() : 0;
  }

  public long getContentLength()
  {
    return contentLength;
  }

  public InputStream getStream()
  {
    return stream;
  }

  public void close()
  {
    try
    {
      if (stream != null)
      {
        stream.close();
      }
    }
    catch (Throwable ignored)
    {
    }

    // A separate try block means a failure closing the stream still lets the response close.
    try
    {
      if (response != null)
      {
        response.close();
      }
    }
    catch (Throwable ignored)
    {
    }
  }

  // Resolves via the system resolver, keeps IPv4 addresses only and rotates their order.
  private static final class Ipv4Dns implements Dns
  {
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException
    {
      List<InetAddress> systemAddrs = Dns.SYSTEM.lookup(hostname);
      if (systemAddrs == null || systemAddrs.isEmpty())
      {
        return systemAddrs;
      }

      ArrayList<InetAddress> ipv4 = new ArrayList<>();
      for (InetAddress addr : systemAddrs)
      {
        if (addr instanceof Inet4Address)
        {
          ipv4.add(addr);
        }
      }

      // A host with only IPv6 addresses gets the original list back, so it can still connect.
      if (ipv4.isEmpty())
      {
        return systemAddrs;
      }

      if (ipv4.size() <= 1)
      {
        return ipv4;
      }

      // With addresses A, B, C and counter 4, start is 1, giving B, C, A; the next lookup starts
      // at 2, so first connection attempts move across the addresses.
      int counter = sDnsRotate++;
      int start = (counter < 0 ? -counter : counter) % ipv4.size();

      ArrayList<InetAddress> rotated = new ArrayList<>(ipv4.size());
      for (int i = 0; i < ipv4.size(); i++)
      {
        rotated.add(ipv4.get((start + i) % ipv4.size()));
      }
      return rotated;
    }
  }
}
