/*
 * Checked exception that carries a network failure's message together with its underlying cause.
 */
package com.android.volley.qiyu2;

public class VolleyError extends Exception {
  public VolleyError(String message, Throwable cause) {
    super(message, cause);
  }
}
