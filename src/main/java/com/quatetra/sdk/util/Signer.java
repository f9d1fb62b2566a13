/*
 * Signs request parameters with MD5 and builds the order request. buildOrderParams takes the
 * user's params, adds order, app and time fields, signs them all with the server key, and only
 * then appends the unsigned device fields.
 */
package com.quatetra.sdk.util;

import android.os.Build;

import com.quatetra.common.QiyuOrder;
import com.quatetra.sdk.SdkConfig;
import com.quatetra.sdk.internal.data.User;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.*;

public class Signer {
  /**
   * MD5：参数（空值不发出，跳过）按名排序，name=value 以 &amp; 连接，再接 key
   */
  public static String sign(Map<String, String> params, String key) {
    String text = "";
    for (Map.Entry<String, String> e : new TreeMap<>(params).entrySet()) {
      // Example: {b=2, a=1, c=null} with key k hashes "a=1&b=2k". With no non-null entry,
      // substring(1) throws, and the exception is rethrown as IllegalStateException.
      if (e.getValue() != null) text += "&" + e.getKey() + "=" + e.getValue();
    }
    try {
      byte[] md5 = MessageDigest.getInstance("MD5").digest((text.substring(1) + key).getBytes("UTF-8"));
      // Signum 1 keeps the hash positive, and %032x restores the leading zeros that BigInteger
      // drops.
      return String.format("%032x", new BigInteger(1, md5));
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  public static Map<String, String> buildOrderParams(SdkConfig config, User user, QiyuOrder order) {
    Map<String, String> params = user.params();
    params.put("cp_order_id", order.cpOrderId);
    params.put("product_name", order.productName);
    params.put("amount", String.valueOf(order.amount));
    params.put("extra", order.extra);
    params.put("app_id", config.getAppId());
    // Seconds since the epoch, not milliseconds.
    params.put("submit_time", String.valueOf(System.currentTimeMillis() / 1000));
    params.put("qyhj_sign", sign(params, config.getServerKey()));
    addCommonFields(params);
    return params;
  }

  public static void addCommonFields(Map<String, String> params) {
    params.put("sdk_version", "1.0.0");
    params.put("device_model", Build.MODEL);
    params.put("os_version", String.valueOf(Build.VERSION.SDK_INT));
  }
}
