/*
 * The logged-in user's id and token. params() returns a fresh mutable map holding both, so callers
 * may add keys to it.
 */
package com.quatetra.sdk.internal.data;

import java.util.*;

public class User {
  private long userMiniId;
  private String token;

  public long getUserMiniId() { return userMiniId; }
  public String getToken() { return token; }

  public Map<String, String> params() {
    Map<String, String> params = new HashMap<>();
    params.put("user_id_mini", String.valueOf(userMiniId));
    params.put("token", token);
    return params;
  }
}
