/*
 * Hosts the Capacitor bridge activity. On each entry it may flag the intent to return to the lock
 * screen, it relays intent extras to the web page as window events, and it reruns FocusControl
 * window checks whenever the window gains focus.
 */
package com.zallerio.focus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  /**
   * Plugins are registered before super.onCreate, which sets up the bridge that getBridge reads
   * afterward.
   */
  @Override public void onCreate(Bundle savedInstanceState){WallpaperLifecycle.record(this, "activity_create", false, null);restrictOrdinaryEntry(getIntent());registerPlugin(CatFocusPlugin.class);registerPlugin(AppUpdatesPlugin.class);super.onCreate(savedInstanceState);getBridge().getWebView().setOverScrollMode(View.OVER_SCROLL_NEVER);}

  /**
   * The entry check runs first so its returnToLock extra is seen below. Focus checks retry at 100,
   * 400 and 1000 ms, and only while the activity is alive and focused.
   */
  @Override protected void onNewIntent(Intent intent){restrictOrdinaryEntry(intent);super.onNewIntent(intent);setIntent(intent);if(intent.getBooleanExtra("returnToFocus",false)&&getBridge()!=null)getBridge().getWebView().post(()->getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('focus-return-request'))",null));if(intent.getBooleanExtra("returnToFocus",false)){View root=getWindow().getDecorView();for(long delay:new long[]{100,400,1000})root.postDelayed(()->{if(!isFinishing()&&!isDestroyed()&&root.hasWindowFocus())observeNavigationFocus();},delay);}if(intent.getBooleanExtra("openRecovery",false)&&getBridge()!=null)getBridge().getWebView().post(()->getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('recovery-return-request'))",null));if(intent.getBooleanExtra("returnToLock",false)&&getBridge()!=null)getBridge().getWebView().post(()->getBridge().getWebView().evaluateJavascript("window.dispatchEvent(new Event('lock-return-request'))",null));}

  /**
   * A main entry that resolves "/tasks" to path "/lock" adds returnToLock. Any failure is ignored,
   * so the entry proceeds unchanged.
   */
  private void restrictOrdinaryEntry(Intent intent){if(intent==null)return;try{if("/lock".equals(new FocusControl(this).resolveMainEntry("/tasks").optString("path")))intent.putExtra("returnToLock",true);}catch(Exception ignored){}}

  @Override public void onWindowFocusChanged(boolean hasFocus){super.onWindowFocusChanged(hasFocus);if(!hasFocus)return;observeNavigationFocus();}
  /**
   * Exceptions from either check are swallowed so that focus changes never crash the activity.
   */
  private void observeNavigationFocus(){try{new FocusControl(this).navigationWindow(getPackageName(),getClass().getName());new FocusControl(this).antiCloseWindow(getPackageName(),getClass().getName());}catch(Exception ignored){}}
}
