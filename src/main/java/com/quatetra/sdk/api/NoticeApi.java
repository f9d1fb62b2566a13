/*
 * Notice endpoints. fetchNotices posts the user's id and token and delivers a Result whose data is
 * a List of Notice. readNotices posts the ids of read notices without a listener, so its outcome
 * is ignored.
 */
package com.quatetra.sdk.api;

import com.google.gson.reflect.TypeToken;
import com.quatetra.common.network.*;
import com.quatetra.sdk.internal.data.*;
import com.quatetra.sdk.self.data.Notice;

import java.util.*;

public class NoticeApi {
  public static void fetchNotices(User user, RequestListener<Object> listener) {
    MyVolley.newGsonRequest(Result.class, TypeToken.getParameterized(List.class, Notice.class).getType())
      .method(1)
      .url("https://sdk-user.example/v1/notice/list")
      .params(user.params())
      .setListener(listener)
      .request();
  }

  public static void readNotices(User user, List<Notice> notices) {
    Map<String, String> params = user.params();
    String ids = "";
    for (Notice notice : notices) {
      ids += "," + notice.id;
    }
    // Joins the ids with commas and strips the leading one; for example, notices 4 and 9 give
    // "4,9". The list must not be empty, since substring(1) throws on an empty string. params is a
    // fresh map from the user, so adding ids changes nothing else.
    params.put("ids", ids.substring(1));
    MyVolley.newGsonRequest(Result.class, Void.class)
      .method(1)
      .url("https://sdk-user.example/v1/notice/read")
      .params(params)
      .request();
  }
}
