package com.rennenor.smartglass.util;

import android.content.Context;
import android.content.SharedPreferences;

public class OneComAppPrefs {		

    private static volatile OneComAppPrefs	singleInstance	= null;    
		
	private static SharedPreferences	appPrefs;	
	
	private static Context context;

	
	// The Singleton implementation
	//
	private OneComAppPrefs() {
	}
    
    /**
     * setContext must be called first. Otherwise init fails, the error is only printed, appPrefs
     * stays null, and the instance is published anyway, so init is not retried.
     */
    public static OneComAppPrefs getSingleInstance() {        	
    	
    	if (singleInstance == null) {
	        synchronized (OneComAppPrefs.class) {
	            if(singleInstance == null) {
	        		// The prefs are read before the instance is published, so no thread sees it
	        		// without them.
	        		init();
	        		singleInstance = new OneComAppPrefs();
	        	}
	        }
	    }
	    return singleInstance;
    }
	// end of the singleton implementation

    public static void setContext(Context c) {
        context = c;
    }
    
	
	/**
	 * Public, so it can be called again to re-read the prefs with the current context.
	 */
	public static void init(){
		try {	
			// pref for App
			appPrefs = context.getSharedPreferences("OneComAppPrefs", Context.MODE_PRIVATE);
						
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	
	//get & set methods
	
	
	public SharedPreferences getAppPrefs() {
		return appPrefs;
	}
	
	
}
