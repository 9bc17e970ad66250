/*
 * accessToken is saved as the JWT that session checks send as Bearer.
 */
package br.com.briviren.game.launcher;

/**
 * JSON body of POST /v1/game/sign-in.
 */
public class AuthGameSignInResponse
{
  public String username;
  public String sessionId;
  public String accessToken;
}
