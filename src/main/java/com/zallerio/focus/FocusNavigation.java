/*
 * Decides whether a window change to a home launcher or recents screen during a focus session
 * should send the user back to the app, and reports how that protection stands. Device wraps the
 * platform checks; android() builds it from PackageManager home activities and the accessibility
 * service. window() throttles requests with state kept in a per-database SharedPreferences file.
 * After each request it opens a 3000 ms pending window, which closes when the app's MainActivity
 * is seen, and after a failure it waits 1200 ms before retrying. observe() turns that state and
 * the device checks into a state and reason object, and release() wipes it.
 */
package com.zallerio.focus;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import org.json.JSONException;
import org.json.JSONObject;

final class FocusNavigation {
  static final String OPTION="navigationHomeRecents";
  private final Device device;
  private final LocalStore store;
  private final SharedPreferences runtime;
  private final String ownPackage;

  /**
   * target returns "launcher", "recents" or an empty string when the window is neither.
   */
  interface Device{
    boolean supported();boolean authorized();boolean connected();String target(String packageName,String className);
    void returnToFocus(String target) throws Exception;
  }

  static Device android(final android.content.Context context,final FocusProtection.AccessibilityState connection){
    return new Device(){
      // Home activities are queried on every call, so a change of installed launchers is picked up
      // without caching.
      private java.util.Set<String> launchers(){
        java.util.Set<String> names=new java.util.HashSet<>();Intent home=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
        for(android.content.pm.ResolveInfo item:context.getPackageManager().queryIntentActivities(home,android.content.pm.PackageManager.MATCH_DEFAULT_ONLY))names.add(item.activityInfo.packageName);
        return names;
      }
      @Override public boolean supported(){return !launchers().isEmpty();}
      // A null connection falls back to the static checks in FocusProtection and
      // FocusAccessibilityService.
      @Override public boolean authorized(){return connection==null?FocusProtection.authorized(context):connection.authorized();}
      @Override public boolean connected(){return connection==null?FocusAccessibilityService.connected():connection.connected();}
      @Override public String target(String packageName,String className){
        if(launchers().contains(packageName)&&className!=null){
          Intent home=new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
          for(android.content.pm.ResolveInfo item:context.getPackageManager().queryIntentActivities(home,android.content.pm.PackageManager.MATCH_DEFAULT_ONLY))if(packageName.equals(item.activityInfo.packageName)&&className.equals(item.activityInfo.name))return "launcher";
          // Example: package x.home with class x.home.OverviewActivity is recents; the exact class
          // of a home activity is launcher.
          if(className.startsWith(packageName+".")&&(className.endsWith("RecentsActivity")||className.endsWith("OverviewActivity")))return "recents";
        }
        if("com.android.systemui".equals(packageName)&&("com.android.systemui.recents.RecentsActivity".equals(className)||"com.android.systemui.recents.tv.RecentsTvActivity".equals(className)))return "recents";
        return "";
      }
      // A false result becomes an exception, which window() records as a failure.
      @Override public void returnToFocus(String target){if(!FocusAccessibilityService.returnToFocus(context,target))throw new IllegalStateException("无障碍导航执行器未连接");}
    };
  }

  FocusNavigation(android.content.Context context,LocalStore data,Device system){
    store=data;device=system;ownPackage=context.getPackageName();
    // The file name includes the database name, so each LocalStore keeps separate navigation
    // state.
    runtime=context.getSharedPreferences("catfocus-navigation-"+data.getDatabaseName(),android.content.Context.MODE_PRIVATE);
  }

  void checkStart(JSONObject session) throws JSONException{
    if(!FocusProtection.navigationRequested(session.optJSONObject("protection")))return;
    if(!device.supported())throw new IllegalStateException("本设备尚无法识别桌面导航，不能启用此增强");
    // Starting is only blocked when this session requested navigation protection.
    if(!device.authorized()||!device.connected())throw new IllegalStateException("桌面与最近任务限制待授权：请启用无障碍并等待服务连接");
  }

  private boolean eligible(JSONObject response,JSONObject session){
    JSONObject protection=session==null?null:session.optJSONObject("protection");
    // A withdrawn protection or a response that needs reconciling turns enforcement off, even if
    // the device is ready.
    return protection!=null&&FocusProtection.navigationRequested(protection)&&!protection.optBoolean("navigationWithdrawn")&&!response.optBoolean("needsReconcile")&&device.supported()&&device.authorized()&&device.connected();
  }

  boolean window(JSONObject response,String packageName,String className) throws JSONException{
    JSONObject session=ControlSession.from(response);
    if(!eligible(response,session))return false;
    // Timing uses elapsedRealtime so wall-clock changes don't affect throttling; returnedAt alone
    // is wall-clock time.
    String sessionId=session.optString("id");long now=SystemClock.elapsedRealtime();
    boolean sameSession=sessionId.equals(runtime.getString("sessionId",""));
    long pendingUntil=sameSession?runtime.getLong("pendingUntil",0):0;
    // Seeing MainActivity inside the pending window confirms the return: the pending state and
    // failure are cleared and returnedAt is recorded.
    if(ownPackage.equals(packageName)&&className!=null&&className.endsWith("MainActivity")&&pendingUntil>0&&now<=pendingUntil){
      runtime.edit().putLong("pendingUntil",0).putLong("returnedAt",System.currentTimeMillis()).putString("failure","").commit();return false;
    }
    String target=device.target(packageName,className);if(target.isEmpty())return false;
    // While a request is pending, the event is reported as handled without sending another one.
    if(pendingUntil>now)return true;
    // After a failure, retries are held off for 1200 ms since the last attempt.
    if(sameSession&&!runtime.getString("failure","").isEmpty()&&now-runtime.getLong("attemptMono",0)<1200)return true;
    // A new session id drops all state left by the previous one.
    SharedPreferences.Editor edit=runtime.edit();if(!sameSession)edit.clear();
    // State is committed before returnToFocus runs, so the attempt is on record even if the call
    // throws.
    edit.putString("sessionId",sessionId).putString("target",target).putLong("attemptMono",now).putLong("pendingUntil",now+3000).putString("failure","").commit();
    try{device.returnToFocus(target);}catch(Exception error){runtime.edit().putLong("pendingUntil",0).putString("failure","无法返回专注："+error.getClass().getSimpleName()).commit();}
    return true;
  }

  JSONObject observe(JSONObject response) throws JSONException{
    JSONObject session=ControlSession.from(response);JSONObject protection=session==null?null:session.optJSONObject("protection");
    boolean requested=FocusProtection.navigationRequested(protection);boolean withdrawn=protection!=null&&protection.optBoolean("navigationWithdrawn");
    boolean preference=FocusProtection.navigationRequested(FocusProtection.preferences(store));
    boolean supported=device.supported(),authorized=device.authorized(),connected=device.connected();boolean current=session!=null&&session.optString("id").equals(runtime.getString("sessionId",""));
    long returnedAt=current?runtime.getLong("returnedAt",0):0,pendingUntil=current?runtime.getLong("pendingUntil",0):0;String failure=current?runtime.getString("failure",""):"";
    // An expired pending window with no sighting of MainActivity is reported as a failure; this is
    // computed here and not saved.
    if(pendingUntil>0&&SystemClock.elapsedRealtime()>pendingUntil)failure="已请求返回，但未观察到专注界面；请检查本机导航支持";
    boolean active=eligible(response,session)&&returnedAt>0&&failure.isEmpty()&&pendingUntil==0;
    // Precedence: recovered, then unsupported, then failed, then off, ready or authorization when
    // not requested or not eligible, then protecting, else armed.
    String state=withdrawn?"recovered":!supported?"unsupported":(requested&&(!authorized||!connected))||(requested&&!failure.isEmpty())?"failed":!requested||!eligible(response,session)?(!preference?"off":authorized&&connected?"ready":"authorization"):active?"protecting":"armed";
    // Reasons follow roughly the same order as the states, so each state gets a matching
    // explanation.
    String reason=withdrawn?"本轮导航限制已撤销；服务重连不会重新开启":!supported?"没有找到可识别的桌面；此设备不支持当前执行路线":requested&&(!authorized||!connected)?"本轮导航限制失效：请检查无障碍授权与服务连接":!failure.isEmpty()?failure:active?"已观察到导航后返回专注；仅限制桌面与最近任务":eligible(response,session)?"执行器已就绪，等待桌面或最近任务事件；尚未验证实际返回":requested?"本轮已到期或设备重启，导航限制已停止":preference?"开始计时后执行；权限和服务就绪不表示已验证本机导航":"桌面与最近任务限制未开启";
    return new JSONObject().put("supported",supported).put("authorized",authorized).put("connected",connected).put("requested",requested)
      .put("preferenceEnabled",preference)
      .put("active",active).put("state",state).put("reason",reason)
      .put("lastReturnedAt",returnedAt>0?returnedAt:JSONObject.NULL).put("lastTarget",current?runtime.getString("target",""):JSONObject.NULL)
      .put("identity","ordinary-accessibility").put("supportScope","launcher-window-events; OEM and gesture navigation require device verification");
  }

  void release(){runtime.edit().clear().commit();}
}
