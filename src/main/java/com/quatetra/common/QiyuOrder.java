/*
 * Immutable order record that holds the game's order id, the product name, an integer amount and
 * an extra string.
 */
package com.quatetra.common;

public class QiyuOrder {
  public final String cpOrderId, productName, extra;
  public final int amount;

  public QiyuOrder(String cpOrderId, String productName, int amount, String extra) {
    this.cpOrderId = cpOrderId;
    this.productName = productName;
    this.amount = amount;
    this.extra = extra;
  }
}
