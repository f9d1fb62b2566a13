/*
 * Notice item with a read flag. unread returns a new list of the items not yet read, and an empty
 * list for a null input.
 */
package com.quatetra.sdk.self.data;

import java.util.*;

public class Notice {
  public long id;
  public String title, content;
  private boolean read;

  public boolean isRead() { return read; }

  public static List<Notice> unread(List<Notice> notices) {
    List<Notice> unread = new ArrayList<>();
    if (notices != null) {
      for (Notice notice : notices) {
        if (!notice.read) unread.add(notice);
      }
    }
    return unread;
  }
}
