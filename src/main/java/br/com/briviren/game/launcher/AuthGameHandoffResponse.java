/*
 * Holds the one field Gson fills from the handoff poll reply.
 */
package br.com.briviren.game.launcher;

/**
 * JSON body of GET /v1/auth/request/{serviceId}/{token}; authCode is set once the browser login is
 * done.
 */
public class AuthGameHandoffResponse
{
  public String authCode;
}
