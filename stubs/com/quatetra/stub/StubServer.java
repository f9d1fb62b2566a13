/*
 * Answers the SDK's requests over a local HttpServer from in-memory accounts, orders and roles.
 * handle reads the body as URL-encoded pairs and sends the result of answer as JSON. answer picks
 * the reply by path after checking account and password or token, order state, and an MD5
 * signature over the sorted params minus qyhj_sign and the three device fields. The methods that
 * touch shared state are synchronized, because tests call them while server threads answer.
 */
package com.quatetra.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.*;

import java.math.BigInteger;
import java.net.*;
import java.security.MessageDigest;
import java.util.*;

/**
 * Stand-in for the SDK's servers and for the billing service: state in memory, answers
 * {code, msg, data} with code 200 on success. An order stays unpaid unless a test marks it paid.
 * By hand: java -cp gson.jar stubs/com/quatetra/stub/StubServer.java 8123
 */
public class StubServer implements HttpHandler {
  public volatile String appKey = "demo-server-key";
  /**
   * account name -> its fields, token and notices
   */
  public final Map<String, Map<String, Object>> accounts = new HashMap<>();
  public final Map<String, Map<String, Object>> orders = new HashMap<>();
  public final List<Map<String, String>> roles = new Vector<>();
  public volatile long waitMillis = 60_000;
  public volatile int versionCode = 1;
  public final HttpServer server;

  public StubServer(int port) throws Exception {
    addAccount("alice", "13800000001", true, "Maintenance", "New server");
    addAccount("bob", null, false, "Welcome");
    addAccount("carol", null, false);
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/", this);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  /**
   * The password is the name + "123"
   */
  public synchronized void addAccount(String name, String phone, boolean setPassword, String... notices) {
    List<Map<String, Object>> list = new ArrayList<>();
    for (String title : notices) {
      list.add(map("id", accounts.size() * 10 + list.size(), "title", title, "content", title + "!", "read", false));
    }
    accounts.put(name, map("account", name, "phone", phone, "set_password", setPassword, "notices", list,
      "user_mini_id", 10_000 + accounts.size()));
  }

  public synchronized void markPaid(String orderId) {
    orders.get(orderId).put("paid", true);
  }

  @Override
  public void handle(HttpExchange exchange) {
    try {
      Map<String, String> params = new HashMap<>();
      for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
        String[] kv = pair.split("=", 2);
        if (kv.length == 2) params.put(kv[0], URLDecoder.decode(kv[1], "UTF-8"));
      }
      byte[] bytes = new Gson().toJson(answer(exchange.getRequestURI().getPath(), params)).getBytes("UTF-8");
      exchange.sendResponseHeaders(200, bytes.length);
      exchange.getResponseBody().write(bytes);
    } catch (Exception e) {
      e.printStackTrace();
    }
    exchange.close();
  }

  public synchronized Map<String, Object> answer(String path, Map<String, String> p) throws Exception {
    if (path.equals("/v1/config/init")) {
      return map("code", 200, "data", map("wait_millis", waitMillis, "version_info", map("version_code",
        versionCode, "version_name", "1." + versionCode, "url", "https://download.example/game.apk")));
    }
    Map<String, Object> account = accounts.get(p.get("account"));
    if (p.containsKey("account") && (account == null || !(p.get("account") + "123").equals(p.get("password")))) {
      return map("code", 403, "msg", "账号或密码错误");
    }
    for (Map<String, Object> each : accounts.values()) {
      if (account == null && each.get("token") != null && each.get("token").equals(p.get("token"))) account = each;
    }
    if (account == null) return map("code", 401, "msg", "登录已失效");
    Object data = null;
    if (path.equals("/v1/user/login")) {
      account.put("token", UUID.randomUUID().toString());
      data = map("user", account, "user_info", account);
    }
    List<Map<String, Object>> notices = (List<Map<String, Object>>) account.get("notices");
    if (path.equals("/v1/notice/list")) data = notices;
    for (Map<String, Object> notice : notices) {
      if (path.equals("/v1/notice/read") && ("," + p.get("ids") + ",").contains("," + notice.get("id") + ",")) {
        notice.put("read", true);
      }
    }
    Map<String, Object> order = orders.get(p.get("order_id"));
    if (path.equals("/v1/order/state") && (order == null || !order.containsKey("paid"))) {
      return map("code", 402, "msg", "订单未支付");
    }
    if (path.endsWith("/gameCreateOrder") || path.endsWith("/roleSubmit")) {
      Map<String, String> signed = new TreeMap<>(p);
      signed.keySet().removeAll(Arrays.asList("qyhj_sign", "sdk_version", "device_model", "os_version"));
      String text = "";
      for (Map.Entry<String, String> e : signed.entrySet()) text += "&" + e.getKey() + "=" + e.getValue();
      byte[] md5 = MessageDigest.getInstance("MD5").digest((text.substring(1) + appKey).getBytes("UTF-8"));
      if (!String.format("%032x", new BigInteger(1, md5)).equals(p.get("qyhj_sign"))) {
        return map("code", 403, "msg", "签名错误");
      }
    }
    if (path.endsWith("/gameCreateOrder")) {
      if (Integer.parseInt(p.get("amount")) <= 0) return map("code", 400, "msg", "金额必须大于 0");
      String id = "Q" + orders.size();
      orders.put(id, map("order_id", id, "product_name", p.get("product_name"), "amount", p.get("amount")));
      data = orders.get(id);
    }
    if (path.endsWith("/roleSubmit")) roles.add(p);
    return map("code", 200, "data", data);
  }

  static Map<String, Object> map(Object... pairs) {
    Map<String, Object> map = new LinkedHashMap<>();
    for (int i = 0; i < pairs.length; i += 2) map.put((String) pairs[i], pairs[i + 1]);
    return map;
  }

  public static void main(String[] args) throws Exception {
    System.out.println("-Dqiyu.sdk.host=" + new StubServer(Integer.parseInt(args[0])).url());
  }
}
