/*
 * Generic server reply with a status code, a message and typed data. code is boxed, so it is null
 * when the reply omits it.
 */
package com.quatetra.sdk.internal.data;

public class Result<T> {
  private Integer code;
  private String msg;
  private T data;

  public Integer getCode() { return code; }
  public String getMsg() { return msg; }
  public T getData() { return data; }
}
