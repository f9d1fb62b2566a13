/*
 * No-op callback base; subclasses override only the outcomes they need.
 */
package com.quatetra.common.network;

import com.android.volley.qiyu2.VolleyError;

public class RequestListener<T> {
  public void onSuccess(T response) {
  }

  public void onFailed(VolleyError error) {
  }
}
