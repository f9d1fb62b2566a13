/*
 * Order fields filled from JSON. When shown, amount is divided by 100.
 */
package com.quatetra.sdk.internal.data;

public class OrderInfo {
  public String orderId, productName;
  public int amount;
}
