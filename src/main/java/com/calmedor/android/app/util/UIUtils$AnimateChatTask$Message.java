/*
 * Plain mutable holder for one text, a long sleep value and a flag; fields default to null, zero
 * and false until assigned.
 */
package com.calmedor.android.app.util;

public class UIUtils$AnimateChatTask$Message {

  public String text;
  public long sleepTime;
  public boolean isOwn;
}
