package com.ag.tilephone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/*
 * Broadcast receiver that runs on device start up
 */
public class StartWatcherAtBootReceiver  extends BroadcastReceiver {
	
	/**
	 * Reads the flag written by setReloadAfterBoot. A null context, missing preferences or any
	 * read error gives false, so the watcher stays off after boot.
	 */
	public static Boolean isReloadAfterBoot(Context ctxt)
    {
        Boolean reloadAfterBoot = false;
        
        try {
        	if (ctxt != null) {
		        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
		        
		        if (pref != null) {
		        	reloadAfterBoot = pref.getBoolean("ReloadAfterBoot", false);
		        }
        	}
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return reloadAfterBoot;
    }
	
	// Set app state flag to remember if we should start watcher on next boot
    public static void setReloadAfterBoot(Context ctxt, boolean value)
    {
    	if (ctxt != null) {
        	 SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(ctxt);
             if (pref != null) {
            	 SharedPreferences.Editor editor = pref.edit();
            	 editor.putBoolean("ReloadAfterBoot", value);
            	 // commit writes synchronously, so the flag is stored before this returns, even if
            	 // a shutdown follows.
            	 editor.commit();
             }
    	}
    }
	
	@Override
	public void onReceive(Context context, Intent intent) {
		
		// Only the boot broadcast can start the watcher; any other action is ignored.
		if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())) {
			
			// Check if watcher was running on last shutdown
			if (isReloadAfterBoot(context)) {
                Intent svc = null;
                
                // start watcher service, ignoring a refused start
                while (svc == null) {
                    svc = new Intent(context, Watcher.class);
                    try
                    {
                        context.startService(svc);
                    }
                    catch (IllegalStateException isex)
                    {
                    }
                }
            }
			
		}
	}
}
