/*
 * Reaches WebView and WebSettings methods by reflection, so calling code still runs where those
 * methods cannot be found.
 */
package com.zaldelin.chmreaderlib;

import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.reflect.Method;

public class WebViewCompat {
    /**
     * Shared by all WebViews once found; if the scan finds nothing it stays null, and every later
     * call scans the declared methods again.
     */
    private static Method findIsUpMethod = null;
    static void setBuiltInZoomControlsCompat(WebSettings settings, boolean enabled)
    {
        try
        {
            // Built-in zoom is switched on first, and enabled only decides whether the on-screen
            // controls show; if setDisplayZoomControls cannot be reached, the catch instead ties
            // zoom itself to enabled.
            settings.setBuiltInZoomControls(true);
            setDisplayZoomControlsCompat(settings, enabled);
        }
        catch(Throwable e)
        {
            settings.setBuiltInZoomControls(enabled);
        }
    }
    
    // Calls the hidden WebView.setFindIsUp method through reflection; failures are ignored.
    public static void setFindIsUp(WebView mainView, boolean isUp){
        try{
            if(findIsUpMethod==null){
                Method[] methods = WebView.class.getDeclaredMethods();
                for(Method method:methods){
                    if (method.getName().equals("setFindIsUp")){
                        findIsUpMethod = method;
                        findIsUpMethod.setAccessible(true);
                        break;
                    }
                }
            }
            if (findIsUpMethod!=null){
                findIsUpMethod.invoke(mainView, isUp);
            }
            
        }catch(Exception e){
            
        }
    }
    
    static void setDisplayZoomControlsCompat(WebSettings settings, boolean enabled) throws Exception
    {
        // getMethod throws NoSuchMethodException when the method is absent, which is how the
        // caller's catch detects that case.
        Method m = WebSettings.class.getMethod("setDisplayZoomControls",Boolean.TYPE);
        m.invoke(settings, enabled);
    }
    
    /**
     * Unlike setFindIsUp, a missing method or failed call propagates, so callers must catch it.
     */
    static void showFindDialog(WebView webView, String text, boolean showIme) throws Exception
    {
        Method m = WebView.class.getMethod("showFindDialog",String.class,Boolean.TYPE);
        m.invoke(webView, text, showIme);
    }

}
