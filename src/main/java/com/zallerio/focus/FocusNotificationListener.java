/*
 * Connects the system notification listener to FocusControl. Posted notifications are turned into
 * Notice metadata and forwarded, removals are forwarded with snooze and click flags, and a full
 * synchronizeNotifications runs on connect and every 15 s after. A static volatile field holds the
 * connected instance for connected() and require(). Failures are recorded by exception class name
 * in the catfocus-listener-health preferences, and each successful update clears that entry.
 */
package com.zallerio.focus;

import android.app.Notification;
import android.content.ComponentName;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

public final class FocusNotificationListener extends NotificationListenerService{
  private static volatile FocusNotificationListener listener;
  private final android.os.Handler maintenance=new android.os.Handler(android.os.Looper.getMainLooper());
  private final Runnable renewLeases=new Runnable(){
    @Override public void run(){
      // The loop stops once another instance has taken the static slot or this one disconnected.
      if(listener!=FocusNotificationListener.this)return;
      update(null,null,false);maintenance.postDelayed(this,15000);
    }
  };

  static boolean connected(){return listener!=null;}
  static FocusNotificationListener require(){FocusNotificationListener current=listener;if(current==null)throw new IllegalStateException("通知监听未连接");return current;}
  static void rebind(android.content.Context context){requestRebind(new ComponentName(context,FocusNotificationListener.class));}

  /**
   * Callbacks are removed before posting, so a reconnect doesn't start a second renewal loop.
   */
  @Override public void onListenerConnected(){listener=this;update(null,null,false);maintenance.removeCallbacks(renewLeases);maintenance.postDelayed(renewLeases,15000);}
  /**
   * The slot is cleared only if it still points here, so a newer instance is not unregistered.
   */
  @Override public void onListenerDisconnected(){maintenance.removeCallbacks(renewLeases);if(listener==this)listener=null;}
  @Override public void onDestroy(){maintenance.removeCallbacks(renewLeases);if(listener==this)listener=null;super.onDestroy();}
  @Override public void onNotificationPosted(StatusBarNotification sbn){update(sbn,null,false);}
  @Override public void onNotificationRemoved(StatusBarNotification sbn,RankingMap rankingMap,int reason){
    // Errors from removals are recorded, but a later successful update is what clears them.
    try{new FocusControl(this).notificationRemoved(sbn.getKey(),reason==REASON_SNOOZED,reason==REASON_CLICK);}
    catch(Exception error){getSharedPreferences("catfocus-listener-health",MODE_PRIVATE).edit().putString("error",error.getClass().getSimpleName()).commit();}
  }

  private void update(StatusBarNotification posted,String removedKey,boolean userRemoved){
    // A posted notification takes priority, then a removed key; with neither, a full sync runs.
    try{FocusControl control=new FocusControl(this);if(posted!=null)control.notificationPosted(metadata(posted));else if(removedKey!=null)control.notificationRemoved(removedKey,userRemoved);else control.synchronizeNotifications();
      getSharedPreferences("catfocus-listener-health",MODE_PRIVATE).edit().remove("error").commit();}
    catch(Exception error){getSharedPreferences("catfocus-listener-health",MODE_PRIVATE).edit().putString("error",error.getClass().getSimpleName()).commit();}
  }

  static NotificationSystem.Notice metadata(StatusBarNotification sbn){
    Notification notification=sbn.getNotification();
    // Ongoing, non-clearable or full-screen notifications, the call, alarm, system and error
    // categories, and posts from core system packages are marked necessary.
    boolean necessary=sbn.isOngoing()||!sbn.isClearable()||notification.fullScreenIntent!=null||Notification.CATEGORY_CALL.equals(notification.category)||Notification.CATEGORY_ALARM.equals(notification.category)||Notification.CATEGORY_SYSTEM.equals(notification.category)||Notification.CATEGORY_ERROR.equals(notification.category)||"android".equals(sbn.getPackageName())||"com.android.systemui".equals(sbn.getPackageName())||"com.android.phone".equals(sbn.getPackageName())||"com.android.server.telecom".equals(sbn.getPackageName());
    return new NotificationSystem.Notice(sbn.getKey(),sbn.getPackageName(),sbn.getUid(),sbn.getGroupKey(),necessary,sbn.getPostTime());
  }

  /**
   * A null array yields an empty list.
   */
  static List<NotificationSystem.Notice> metadata(StatusBarNotification[] notifications){List<NotificationSystem.Notice> result=new ArrayList<>();if(notifications!=null)for(StatusBarNotification item:notifications)result.add(metadata(item));return result;}
}
