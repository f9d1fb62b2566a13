/*
 * Minimal HTTP client with a builder-style Request. The caller sets the method, url, params and
 * listener, then request() runs the call on a new thread. That thread form-encodes the params,
 * writes them only for POST, and parses the JSON reply with a shared Gson into the request's type.
 * The parsed object or a VolleyError is then passed to the listener on the main looper.
 */
package com.quatetra.common.network;

import android.os.Handler;
import android.os.Looper;

import com.android.volley.qiyu2.VolleyError;
import com.google.gson.*;
import com.google.gson.reflect.TypeToken;

import java.io.*;
import java.lang.reflect.Type;
import java.net.*;
import java.util.*;

public class MyVolley {
  /**
   * 此系统属性（如 http://127.0.0.1:8123）替换每个请求的协议和主机
   */
  public static final String HOST_PROPERTY = "qiyu.sdk.host";
  /**
   * Maps camelCase fields to snake_case JSON keys; for example, userMiniId is read from
   * user_mini_id.
   */
  static final Gson GSON =
    new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();

  public static Request newGsonRequest(Class resultType, Type dataType) {
    // Builds resultType<dataType>; for example, Result with LoginData gives Result<LoginData>, so
    // Gson fills the generic data field with the right class.
    return new Request(TypeToken.getParameterized(resultType, dataType).getType());
  }

  /**
   * Mutable builder: each setter returns this so calls can chain, and run reads the fields on the
   * worker thread.
   */
  public static class Request implements Runnable {
    public final Type type;
    public int method;
    public String url;
    public Map<String, String> params;
    /**
     * The default listener ignores both outcomes, so a request without setListener is
     * fire-and-forget.
     */
    public RequestListener listener = new RequestListener();

    public Request(Type type) {
      this.type = type;
    }

    // Volley 的编号，1 为 POST
    public Request method(int method) {
      this.method = method;
      return this;
    }

    public Request url(String url) {
      String host = System.getProperty(HOST_PROPERTY);
      this.url = host == null ? url : host + url.substring(url.indexOf('/', url.indexOf("//") + 2));
      return this;
    }

    public Request params(Map<String, String> params) {
      this.params = params;
      return this;
    }

    public Request setListener(RequestListener listener) {
      this.listener = listener;
      return this;
    }

    public void request() {
      // Each call starts its own thread; nothing pools, queues or cancels requests.
      new Thread(this).start();
    }

    @Override
    public void run() {
      Object result;
      try {
        // Each non-null param becomes &key=value with only the value URL-encoded. For example,
        // {id=5, token=null} gives "&id=5". A null map fails inside the try and reaches the
        // listener as a VolleyError.
        String form = "";
        for (Map.Entry<String, String> e : params.entrySet()) {
          if (e.getValue() != null) form += "&" + e.getKey() + "=" + URLEncoder.encode(e.getValue(), "UTF-8");
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Only method 1 writes the body. For any other method HttpURLConnection makes its default
        // GET, and the params are not sent.
        if (method == 1) {
          connection.setDoOutput(true);
          connection.getOutputStream().write(form.getBytes("UTF-8"));
        }
        try (Reader reader = new InputStreamReader(connection.getInputStream(), "UTF-8")) {
          // Gson returns null for an empty body, which requireNonNull turns into a failure. An
          // HTTP error status makes getInputStream throw, so both cases end in onFailed.
          result = Objects.requireNonNull(GSON.fromJson(reader, type));
        }
      } catch (Exception e) {
        // Any exception, JSON syntax errors included, is wrapped here, so one object carries
        // either outcome to the main thread.
        result = new VolleyError(e.getMessage(), e);
      }
      final Object response = result;
      // Posting to the main looper lets listeners touch views. The final copy exists because the
      // lambda may capture only effectively final locals.
      new Handler(Looper.getMainLooper()).post(() -> {
        if (response instanceof VolleyError) listener.onFailed((VolleyError) response);
        else listener.onSuccess(response);
      });
    }
  }
}
