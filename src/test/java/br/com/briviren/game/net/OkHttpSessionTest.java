/*
 * Runs OkHttpSession.open against a local server. open makes the request at once and exposes the
 * status, length and body stream until close.
 */
package br.com.briviren.game.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.nio.charset.StandardCharsets;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Test;

public class OkHttpSessionTest
{
  private final MockWebServer updates = new MockWebServer();

  @After
  public void stop() throws Exception
  {
    updates.shutdown();
  }

  @Test
  public void downloadGivesStatusLengthAndBody() throws Exception
  {
    updates.enqueue(new MockResponse().setBody("patch-bytes"));

    OkHttpSession session = OkHttpSession.open(updates.url("/patch.bin").toString(), 2000);
    try
    {
      assertEquals(200, session.getCode());
      // 11 is the byte length of patch-bytes.
      assertEquals(11, session.getContentLength());
      assertEquals("patch-bytes", new String(session.getStream().readAllBytes(), StandardCharsets.UTF_8));
    }
    finally
    {
      session.close();
    }
    // Accept-Encoding identity asks for an uncompressed body, so the content length matches the
    // bytes read.
    assertEquals("identity", updates.takeRequest().getHeader("Accept-Encoding"));
  }

  @Test
  public void nonSuccessStillReturnsASessionAndEmptyUrlIsRefused() throws Exception
  {
    updates.enqueue(new MockResponse().setResponseCode(404));

    // A 404 does not throw, so callers must check getCode themselves.
    OkHttpSession session = OkHttpSession.open(updates.url("/missing.bin").toString(), 0);
    assertEquals(404, session.getCode());
    session.close();

    // An empty URL is refused with IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> OkHttpSession.open("", 0));
  }
}
