/*
 * Keeps a repeating wake-up broadcast alive while the service runs. onCreate obtains the alarm
 * manager and a broadcast PendingIntent for the login-alarm action. Each start command schedules
 * it once a minute, and onDestroy cancels it. Returning START_STICKY asks the system to recreate
 * the service after it is killed.
 */
package com.zaltetro.lib.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;

public class KFServiceSupervisor extends Service{
	 /** Context for this service */
	private static Context sContext = null;
	/** Pending intent used to schedule keepalive event */
	private static PendingIntent sAlarmIntent = null;
	/** Alarm manager for scheduling repeating tasks */
	private static AlarmManager sAlarmManager = null;
	
	@Override
    public void onCreate() {
        super.onCreate();
        sContext = this;
        sAlarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent("com.zaltetro.lib.action.LOGIN_ALARM"); // intent to fire on alarm
        // Request code 0 with FLAG_UPDATE_CURRENT yields the same PendingIntent every time, so
        // each start replaces the one alarm instead of adding another.
        sAlarmIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        
    }
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startKeepAlives();
        return START_STICKY;
    }
	
	@Override
    public IBinder onBind(Intent intent) {
        // The service is started, not bound, so binding returns no interface.
        return null;
    }

	@Override
    public void onDestroy() {
		stopKeepAlives();
		super.onDestroy();
	}
	private void startKeepAlives() {
		long timeToStart = SystemClock.currentThreadTimeMillis();
		long timeInterval = 60*1000; // = 1分钟
    	sAlarmManager.setRepeating(AlarmManager.RTC_WAKEUP, timeToStart, timeInterval, sAlarmIntent);
    }
	
	private void stopKeepAlives() {
        // Cancelling needs an equal PendingIntent, which the static field built in onCreate
        // provides.
        sAlarmManager.cancel(sAlarmIntent);
    }
}
