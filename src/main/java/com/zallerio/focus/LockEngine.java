/*
 * Runs timed lock sessions, keeping the live session under the store key "active" and validating
 * saved configurations from "data". The steps run in order: configuration checks a saved entry,
 * create builds a countdown session from it, and start persists that session and posts its
 * reminders. Time is counted from a monotonic anchor plus stored elapsedMs. The session counts as
 * interrupted when the boot id changes or the monotonic clock falls behind the anchor. action
 * settles sessions into history, and observe reports the session, remaining time and records.
 */
package com.zallerio.focus;

import android.content.Context;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class LockEngine {
  private final Context context; private final LocalStore store; private final SessionClock clock;
  LockEngine(Context context,LocalStore store,SessionClock clock){this.context=context.getApplicationContext();this.store=store;this.clock=clock;}
  static boolean owns(JSONObject s){return s!=null&&"lock".equals(s.optString("kind"));} 
  JSONObject configuration(String id)throws JSONException{JSONObject d=store.read("data"); JSONArray a=d==null?null:d.optJSONArray("lockConfigurations");
    if(a!=null)for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i);if(o!=null&&id.equals(o.optString("id"))&&!id.isEmpty()){
      // Minutes must be a whole number from 1 to 1440; 25.5 fails because doubleValue 25.5 differs
      // from optLong 25. The name must not be blank, and an empty id never matches.
      Object m=o.opt("minutes");if(!(m instanceof Number)||((Number)m).doubleValue()!=o.optLong("minutes")||o.optLong("minutes")<1||o.optLong("minutes")>1440||o.optString("name").trim().isEmpty())throw new IllegalArgumentException("请检查锁机名称与时长（1–1440 整数分钟）");return o;}}
    throw new IllegalArgumentException("锁机配置不存在，请保存配置后重试");}
  /**
   * targetMs is minutes times 60000, so 25 gives 1500000. strictMode is true only when "strict" is
   * exactly Boolean TRUE.
   */
  JSONObject create(JSONObject c)throws JSONException{return new JSONObject().put("id",UUID.randomUUID().toString()).put("kind","lock").put("configurationId",c.getString("id")).put("title",c.getString("name")).put("mode","countdown").put("state","running").put("targetMs",c.getLong("minutes")*60000L).put("elapsedMs",0).put("anchorMono",clock.mono()).put("anchorEpoch",clock.epoch()).put("startedAt",clock.epoch()).put("bootId",clock.boot()).put("strictMode",Boolean.TRUE.equals(c.opt("strict")));}
  JSONObject start(JSONObject session)throws JSONException{store.write("active",session);Reminders.scheduleFocus(context,session);Reminders.showFocus(context,session,0L);return observe();}
  // A reboot or a monotonic clock behind the anchor means the session was interrupted.
  private boolean interrupted(JSONObject s){return s.optInt("bootId")!=clock.boot()||clock.mono()<s.optLong("anchorMono");}
  /**
   * Stored elapsedMs plus the monotonic time since the anchor, capped at targetMs. For example,
   * 60000 stored, anchor 1000, now 31000 gives 90000. An interrupted session adds nothing.
   */
  private long elapsed(JSONObject s){long add=interrupted(s)?0:Math.max(0,clock.mono()-s.optLong("anchorMono"));return Math.min(s.optLong("targetMs"),s.optLong("elapsedMs")+add);}
  /**
   * Without a lock session, remainingMs is 0. Records fall back to an empty array when there is no
   * history.
   */
  JSONObject observe()throws JSONException{JSONObject s=store.read("active");if(!owns(s))s=null;JSONObject h=store.read("lockHistory");return new JSONObject().put("session",s==null?JSONObject.NULL:s).put("remainingMs",s==null?0L:Math.max(0L,s.optLong("targetMs")-elapsed(s))).put("records",h==null?new JSONArray():h.getJSONArray("records"));}
  /**
   * With no lock session, read and finish just report state, and every other action throws.
   */
  JSONObject action(String action,boolean confirmed)throws JSONException{JSONObject s=store.read("active");if(!owns(s)){if(action.equals("read")||action.equals("finish"))return observe();throw new IllegalArgumentException("锁机操作无效");}
    // In strict mode only read passes until the session is interrupted or its target is reached.
    boolean interrupted=interrupted(s);long spent=elapsed(s);boolean reached=spent>=s.optLong("targetMs");if(!action.equals("read")&&s.optBoolean("strictMode")&&!interrupted&&!reached)throw new IllegalStateException("严格锁机不能暂停、取消或提前解除；请等待本轮到期，帮助和故障恢复仍可进入");
    // A read that neither finishes nor ends the session persists a new anchor at most every 5000
    // ms of monotonic time, then refreshes the reminder.
    if(action.equals("read")||action.equals("finish")){
      if(action.equals("finish")&&!confirmed&&!interrupted&&!reached)throw new IllegalStateException("提前解除锁机需要确认；取消后本轮继续");
      // endedAt is the last anchor epoch for an interrupted session, startedAt plus targetMs for a
      // completed one, and now for an early finish.
      if(interrupted||reached||action.equals("finish")){JSONObject r=new JSONObject();for(String k:new String[]{"id","configurationId","title","targetMs","startedAt"})r.put(k,s.get(k));r.put("durationMs",spent).put("status",interrupted?"interrupted":reached?"completed":"early").put("endedAt",interrupted?s.optLong("anchorEpoch"):reached?s.optLong("startedAt")+s.optLong("targetMs"):clock.epoch());store.finishLock(r);Reminders.cancelFocus(context);if(reached)Reminders.showLockFinished(context,s);}
      else{if(clock.mono()-s.optLong("anchorMono")>=5000)store.write("active",s.put("elapsedMs",spent).put("anchorMono",clock.mono()).put("anchorEpoch",clock.epoch()));Reminders.showFocus(context,s,spent);}
      return observe();}
    // Any action other than read or finish ends here.
    throw new IllegalArgumentException("锁机操作无效");}
}
