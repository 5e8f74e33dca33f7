/*
 * Runs one timed focus session stored under the "active" key of LocalStore, and every public entry
 * point locks the store object. start checks that no session or running rest exists, stamps
 * monotonic, wall-clock and boot anchors, saves the session and schedules reminders. action
 * applies pause, resume or finish, or takes a periodic checkpoint. observe reports elapsed time
 * without writing anything. A boot id mismatch or a monotonic clock behind anchorMono marks a
 * session interrupted, which freezes it at its last saved elapsedMs. Finishing builds a record,
 * hands it and an optional rest to store.finish, and updates the reminders.
 */
package com.zallerio.focus;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class FocusEngine {
  private final android.content.Context context;
  private final LocalStore store;private final SessionClock clock;private final RestEngine rest;
  FocusEngine(android.content.Context value){this(value,LocalStore.get(value),SessionClock.system(value));}
  FocusEngine(android.content.Context value,LocalStore database,SessionClock clock){
    // rest gets the same store and clock, so focus anchors and rest timing read one time source.
    context=value.getApplicationContext();store=database;this.clock=clock;rest=new RestEngine(value,database,clock);
  }
  JSONObject start(JSONObject value) throws JSONException{
    // Locks the same monitor as observe and action, so the check in checkStart and the write in
    // startLocked can't interleave with them.
    synchronized(store){
      return startLocked(value);
    }
  }
  private JSONObject startLocked(JSONObject value) throws JSONException{
    checkStart(value);
    rest.exit();
    // anchorMono measures running time across the session; anchorEpoch gives the wall-clock start
    // of each segment that checkpoint records.
    value.put("anchorMono",clock.mono());
    value.put("anchorEpoch",clock.epoch());
    value.put("startedAt",clock.epoch());
    value.put("bootId",clock.boot());
    store.write("active",value);
    Reminders.scheduleFocus(context,value);
    // The notification is shown with zero elapsed because the anchors were just set.
    Reminders.showFocus(context,value,0);
    return snapshot(value,0,null);
  }
  void checkStart(JSONObject value) throws JSONException{
    if(store.read("active")!=null)throw new IllegalStateException("请先结束当前专注");
    JSONObject current=rest.read().optJSONObject("session");
    if(current!=null&&current.optString("state").equals("running"))throw new IllegalStateException("请先退出休息，再开始新的专注");
    // targetMs must be positive in stopwatch mode too; a missing targetMs reads as 0 and is
    // rejected, and so is any mode other than countdown or stopwatch.
    if(value.optLong("targetMs")<=0||(!value.optString("mode").equals("countdown")&&!value.optString("mode").equals("stopwatch")))throw new IllegalArgumentException("计时参数无效");
  }
  private long elapsed(JSONObject value,long now){
    // Example: elapsedMs 60000, running, anchorMono 1000, now 31000 gives 90000; a countdown with
    // targetMs 75000 reports 75000. Math.max stops a clock behind the anchor from subtracting
    // time.
    long result=value.optLong("elapsedMs")+(value.optString("state").equals("running")?Math.max(0,now-value.optLong("anchorMono")):0);
    return value.optString("mode").equals("countdown")?Math.min(result,value.optLong("targetMs")):result;
  }
  JSONObject observe() throws JSONException{
    synchronized(store){
      JSONObject current=store.read("active"),owned=null;
      long now=clock.mono();
      // Sessions for which LockEngine.owns returns true are hidden and reported as no session with
      // zero elapsed.
      if(!LockEngine.owns(current))owned=current;
      boolean interrupted=owned!=null&&(owned.optInt("bootId")!=clock.boot()||now<owned.optLong("anchorMono"));
      return snapshot(owned,owned==null?0:interrupted?owned.optLong("elapsedMs"):elapsed(owned,now),null);
    }
  }
  private void checkpoint(JSONObject value,long now,long epoch) throws JSONException{
    // A countdown only gains what remains of its target: with targetMs 60000, elapsedMs 50000 and
    // a 20000 delta, add is 10000.
    long add=Math.max(0,now-value.optLong("anchorMono"));if(value.optString("mode").equals("countdown"))add=Math.min(add,Math.max(0,value.optLong("targetMs")-value.optLong("elapsedMs")));
    if(add>0){
      JSONArray segments=value.getJSONArray("segments");JSONObject last=null;
      if(segments.length()>0)last=segments.getJSONObject(segments.length()-1);
      // A segment whose end equals anchorEpoch is extended so it stays one epoch range; otherwise
      // a new range starts at anchorEpoch.
      if(last!=null&&last.optLong("end")==value.optLong("anchorEpoch"))last.put("end",value.optLong("anchorEpoch")+add);
      else segments.put(new JSONObject().put("start",value.optLong("anchorEpoch")).put("end",value.optLong("anchorEpoch")+add));
    }
    // Re-anchors even when add is 0, so the next delta counts from now.
    value.put("elapsedMs",value.optLong("elapsedMs")+add);value.put("anchorMono",now);value.put("anchorEpoch",epoch);
  }
  JSONObject action(String action) throws JSONException{
    synchronized(store){
      return actionLocked(action);
    }
  }
  private JSONObject actionLocked(String action) throws JSONException{
    JSONObject current=store.read("active");
    if(LockEngine.owns(current))return snapshot(null,0,null);
    // With no active session, the last finished record is returned, so repeated calls stay
    // idempotent.
    if(current==null)return snapshot(null,0,store.read("lastFinished"));
    long now=clock.mono(),epoch=clock.epoch();
    boolean interrupted=current.optInt("bootId")!=clock.boot()||now<current.optLong("anchorMono");
    long rawTotal=interrupted?current.optLong("elapsedMs"):elapsed(current,now);
    boolean complete=current.optString("mode").equals("countdown")&&rawTotal>=current.optLong("targetMs");
    long overdue=0;
    // How long the countdown ran past its target. Example: anchorMono 0, now 70000, targetMs
    // 60000, elapsedMs 0 gives 10000. The rest start is moved back by this amount.
    if(complete)overdue=Math.max(0,now-current.optLong("anchorMono")-Math.max(0,current.optLong("targetMs")-current.optLong("elapsedMs")));
    if(interrupted||complete||action.equals("finish")){
      if(!interrupted&&current.optString("state").equals("running"))checkpoint(current,now,epoch);
      // A paused session adds the open pause to pausedMs before the record is built.
      if(!interrupted&&current.optString("state").equals("paused"))current.put("pausedMs",current.optLong("pausedMs")+Math.max(0,now-current.optLong("anchorMono")));
      // A finished stopwatch counts as completed; a countdown finished before its target is early.
      String status=interrupted?"interrupted":complete||current.optString("mode").equals("stopwatch")?"completed":"early";
      JSONArray segments=current.getJSONArray("segments");
      // A manual early finish ends at now; a completed or interrupted one ends at the last
      // segment's end, or at startedAt if no time was recorded.
      long end=!interrupted&&!complete?epoch:segments.length()>0?segments.getJSONObject(segments.length()-1).optLong("end"):current.optLong("startedAt");
      JSONObject record=new JSONObject();
      // JSONObject.get throws JSONException for a missing key, so the active session must hold
      // every one of these fields.
      for(String key:new String[]{"id","itemId","themeId","title","themeName","color","mode","targetMs","startedAt","timeZone","pausedMs","segments"})record.put(key,current.get(key));
      record.put("endedAt",end).put("durationMs",current.optLong("elapsedMs")).put("status",status);
      // Only completed records with a positive duration schedule a rest.
      JSONObject scheduledRest=null;if(status.equals("completed")&&record.optLong("durationMs")>0)scheduledRest=RestEngine.create(record,epoch-overdue,now-overdue,clock.boot());
      store.finish(record,scheduledRest);
      Reminders.cancelFocus(context);
      if(complete)Reminders.showFinished(context,current);
      if(scheduledRest!=null)rest.sync();
      // A zero-duration session returns no record.
      return snapshot(null,current.optLong("elapsedMs"),record.optLong("durationMs")>0?record:null);
    }
    // Pausing re-anchors anchorMono to now so that resume can measure the pause length into
    // pausedMs.
    if(action.equals("pause")&&current.optString("state").equals("running")){checkpoint(current,now,epoch);current.put("state","paused");current.put("anchorMono",now);Reminders.cancelFocusAlarm(context);}
    else if(action.equals("resume")&&current.optString("state").equals("paused")){current.put("pausedMs",current.optLong("pausedMs")+Math.max(0,now-current.optLong("anchorMono")));current.put("state","running");current.put("anchorMono",now);current.put("anchorEpoch",epoch);Reminders.scheduleFocus(context,current);}
    else if(current.optString("state").equals("running")&&now-current.optLong("anchorMono")>=5000)checkpoint(current,now,epoch);
    store.write("active",current);
    Reminders.showFocus(context,current,elapsed(current,now));
    return snapshot(current,elapsed(current,now),null);
  }
  private JSONObject snapshot(JSONObject current,long total,JSONObject finished) throws JSONException{
    JSONObject result=new JSONObject().put("session",current==null?JSONObject.NULL:current).put("elapsedMs",total);
    if(finished!=null)result.put("record",finished);return result;
  }
}
