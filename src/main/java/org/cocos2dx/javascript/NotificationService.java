/*
 * Keeps a list of local notification schedules, persists it in a private preferences file, and
 * fires entries from a timer that checks once a minute. onCreate rebuilds the list from a stored
 * id list and per-id keys, then starts the timer. Bound clients add and remove entries through the
 * public methods, which update preferences and the in-memory list together. Type 0 entries repeat
 * on listed weekdays at an hour and minute; type 1 entries fire once at an absolute time and are
 * then deleted. The timer task and the public methods lock the service instance around list
 * access.
 */
package org.cocos2dx.javascript;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.pritalio.slhk.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class NotificationService extends Service {
	
	/**
	 * Holds the comma-separated ids, e.g. "71,7,305"; each id also prefixes its own keys, such as
	 * "7_type" and "7_moment".
	 */
	private final static String KEY_ID = "id_arr";
	
	private SharedPreferences mSP = null;
	private NotificationManager mNotificationManger = null;
	
	private List<NotificationInfo> mInfos = null;
	
	/**
	 * Returned on every bind; a client calls getService to reach the public add and remove methods
	 * directly, in the same process.
	 */
	private final IBinder mBinder = new LocalBinder();
	private Timer mTimer = null;

	public class LocalBinder extends Binder { 
		NotificationService getService() { 
        return NotificationService.this; 
		} 
	} 
	
	/**
	 * Posts under id, so posting again with the same id replaces the shown notification. Tapping
	 * opens AppActivity in a new task with clear-top. Request code 0 with FLAG_UPDATE_CURRENT
	 * means every notification shares one PendingIntent.
	 */
	private void sendNotification(int id, String conent, String sound) {
		PackageManager pm = getPackageManager();
		String appName = getApplicationInfo().loadLabel(pm).toString();
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
		// API 21 and later use the separate notification drawable; older versions use the icon
		// drawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Log.i("notify", "white icon");
			builder.setSmallIcon(R.drawable.notification);
		} else {
			Log.i("notify", "normal icon");
			builder.setSmallIcon(R.drawable.icon);
		}
        builder.setContentTitle(appName);
        builder.setContentText(conent);
        
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		ComponentName cn = new ComponentName(getPackageName(), "org.cocos2dx.javascript.AppActivity");
		intent.setComponent(cn);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		
		builder.setContentIntent(pendingIntent);
		// A sound name longer than five characters is loaded from the asset res/ folder and keeps
		// default lights and vibration only; a shorter name, such as "", gets all defaults,
		// including the default sound.
		if (sound.length() > 5) {
			Uri defSound = Uri.parse("file:////android_asset/res/"+sound);
			builder.setSound(defSound);
			builder.setDefaults(NotificationCompat.DEFAULT_LIGHTS|NotificationCompat.DEFAULT_VIBRATE);
		} else {
			builder.setDefaults(NotificationCompat.DEFAULT_ALL);
		}
		builder.setAutoCancel(true);
		builder.setTicker(conent);
        mNotificationManger.notify(id, builder.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		Log.i("notify", "create");
		
		mSP = getSharedPreferences("notification", MODE_PRIVATE);
		mNotificationManger = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		
		mInfos = new ArrayList<NotificationInfo>();
		
		// For id "7" this reads 7_type, 7_weekday such as "1,3,5", 7_moment such as "20:30",
		// 7_conent, 7_sound and 7_delay. An empty weekday or moment string leaves that array null,
		// and a non-numeric part makes Integer.valueOf throw.
		String idStr = mSP.getString(KEY_ID, "");
		if (idStr.length() > 0) {
			String[] idStrArr = idStr.split(",");
			for (int i = 0; i < idStrArr.length; ++i) {
				String key = idStrArr[i];
				NotificationInfo info = new NotificationInfo();
				
				info.id = Integer.valueOf(key);
				info.type = mSP.getInt(key+"_type", 0);
				
				String weekstr = mSP.getString(key+"_weekday", "");
				if (weekstr.length() > 0) {
					String[] weekStrArr = weekstr.split(",");
					info.weekday = new int[weekStrArr.length];
					for(int j = 0;j < weekStrArr.length;++j) {
						info.weekday[j] = Integer.valueOf(weekStrArr[j]);
					}
				}
				String momentstr = mSP.getString(key+"_moment", "");
				if (momentstr.length() > 0) {
					String[] momentStrArr = momentstr.split(":");
					info.moment = new int[momentStrArr.length];
					for(int j = 0; j < momentStrArr.length; ++j) {
						info.moment[j] = Integer.valueOf(momentStrArr[j]);
					}
				}
				
				info.conent = mSP.getString(key+"_conent", "");
				info.sound = mSP.getString(key+"_sound", "");
				info.delay = mSP.getLong(key+"_delay", 0);
				mInfos.add(info);
			}
		}
		
		
		TimerTask timerTask = new TimerTask() {
			public void run() {
				Log.i("notify", "notify task run");
				// Bound clients change mInfos on other threads: one at a time.
				synchronized (NotificationService.this) {
					if (mInfos.size() == 0) {
						return;	
					}
				
					Calendar calendar = new GregorianCalendar();  
					calendar.setTime(new Date());
					// Converts Calendar numbering (Sunday=1 to Saturday=7) to the stored Monday=1
					// to Sunday=7; e.g. Wednesday is 4 in Calendar and becomes 3.
					int weekday = calendar.get(Calendar.DAY_OF_WEEK);
					if (weekday == Calendar.SUNDAY) {
						weekday = 7;
					} else {
						weekday -= 1;
					}
					int hourOfDay = calendar.get(Calendar.HOUR_OF_DAY);
					int minute = calendar.get(Calendar.MINUTE);
					long curTime = System.currentTimeMillis();
					int size = mInfos.size();
					for (int i = 0; i < size; ++i) {
						NotificationInfo info = mInfos.get(i);
						// A repeating entry fires when today is among its weekdays and moment
						// holds the current hour then minute. The break stops a duplicated weekday
						// value from posting twice in one run.
						if (info.type == 0) {
							for (int j = 0; j < info.weekday.length; ++j) {
								if (info.weekday[j] == weekday && info.moment[0] == hourOfDay && info.moment[1] == minute) {
									sendNotification(info.id, info.conent, info.sound);
									break;
								}
							}
						}
						else if (info.type == 1) {
							// A one-shot entry fires on the first tick at or after its delay time.
							// It is then dropped from both memory and preferences.
							if (info.delay <= curTime) {
								sendNotification(info.id, info.conent, info.sound);
								removeNotification(i);
								// the next entry has moved into slot i
								--i;
								// Keeps the bound equal to the shrunken list so the loop stays in
								// range.
								--size;
							}
						}
					}
				}
			}
		};
		
		mTimer = new Timer();
		// The first check runs after one minute, then every minute, on the Timer's own background
		// thread.
		mTimer.schedule(timerTask, 60000, 60000);
	}

	@Override
	public void onDestroy() {
		Log.i("notify", "destroy");
		// Stops the timer thread; schedules stay in preferences for the next onCreate.
		mTimer.cancel();
		super.onDestroy();
	}


	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i("notify", "start");
		// Asks the system to recreate the service after it is killed and to redeliver the last
		// start intent; the intent itself is not read.
		return START_REDELIVER_INTENT;
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i("notify", "bind");
		return mBinder;
	}
	
	/**
	 * Linear search that returns the first entry with this id, or null when none matches.
	 */
	private NotificationInfo getNotificationInfoById(int id) {
		NotificationInfo target = null;
		int size = mInfos.size();
		for (int i = 0; i < size; ++i) {
			if (mInfos.get(i).id == id) {
				target = mInfos.get(i);
				break;
			}
		}	
		return target;
	}
	
	/**
	 * Same search, but it returns the position, or -1.
	 */
	private int getNotificationIndexById(int id) {
		int size = mInfos.size();
		for (int i = 0; i < size; ++i) {
			if (mInfos.get(i).id == id) {
				return i;
			}
		}
		return -1;
	}
	
	/**
	 * Joins values with separator, e.g. {20, 30} with ":" gives "20:30"; null gives "".
	 */
	private String getStringOfArray(int[] arr, String separator) {
		if (arr == null) {
			return "";
		}
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < arr.length; ++i) {
			buf.append(arr[i]);
			if (i < arr.length - 1) {
				buf.append(separator);
			}
		}
		return buf.toString(); 
	}
	
	/**
	 * Writes every field under the id prefix, overwriting earlier values for that id. The id is
	 * appended to the id list, and info added to mInfos, only when no entry with this id exists
	 * yet; an existing entry has already been updated in place by the caller. commit writes
	 * synchronously.
	 */
	private void addNotification(NotificationInfo info) {
		String key = String.valueOf(info.id);
		SharedPreferences.Editor editor = mSP.edit();
		editor.putInt(key+"_type", info.type);
		editor.putString(key+"_weekday", getStringOfArray(info.weekday, ","));
		editor.putString(key+"_moment", getStringOfArray(info.moment, ":"));
		editor.putString(key+"_conent", info.conent);
		editor.putString(key+"_sound", info.sound);
		editor.putLong(key+"_delay", info.delay);
		if (getNotificationInfoById(info.id) == null) {
			String idstr = mSP.getString(KEY_ID, "");
			if (idstr.length() > 0) {
				key = idstr+","+key;
			}
			editor.putString(KEY_ID, key);
			mInfos.add(info);
		}
		editor.commit(); 
	}
	
	/**
	 * An index at or past the list size is ignored. Otherwise the six per-id keys are deleted, the
	 * id is dropped from the id list, and the in-memory entry is removed.
	 */
	private void removeNotification(int index) {
		if (index < mInfos.size()) {
			NotificationInfo info = mInfos.get(index);
			String key = String.valueOf(info.id);
			String idstr = mSP.getString(KEY_ID, "");
			SharedPreferences.Editor editor = mSP.edit();
			editor.remove(key+"_type");
			editor.remove(key+"_weekday");
			editor.remove(key+"_moment");
			editor.remove(key+"_conent");
			editor.remove(key+"_sound");
			editor.remove(key+"_delay");
			
			// Only the whole entry goes: removing 7 from "71,7,305" gives "71,305".
			idstr = (","+idstr+",").replace(","+key+",", ",");
			// Strips the added outer commas. Math.max keeps the end index at least 1, so removing
			// the only id turns ",7," into "," and then "".
			idstr = idstr.substring(1, Math.max(1, idstr.length() - 1));
			Log.i("notify", "idstr = "+idstr);
			editor.putString(KEY_ID, idstr);
			editor.commit();
			mInfos.remove(index);
		}
	}
	
	/**
	 * Types above 1 are ignored. An existing entry with the same id is reused, so scheduling again
	 * replaces it. Type 0 stores the weekday and moment arrays as passed, with moment holding the
	 * hour then the minute. Any other type clears both arrays and treats delay as hours from now;
	 * e.g. 1.5 gives now + 5,400,000 ms.
	 */
	public synchronized void addNotification(int type, int id, int[] weekday, int[] moment, String content, String sound, float delay) {
		if (type > 1) {
			return ;
		}
		
		NotificationInfo info = getNotificationInfoById(id);
		if (info == null) {
			info = new NotificationInfo();
		}
		if (type == 0) {
			info.type = type;
			info.id = id;
			info.weekday = weekday;
			info.moment = moment;
			info.conent = content;
			info.sound = sound;
			info.delay = 0L;
		} else {
			info.type = type;
			info.id = id;
			info.weekday = null;
			info.moment = null;
			info.conent = content;
			info.sound = sound;
			info.delay = System.currentTimeMillis() + (long)Math.floor(delay*60*60*1000);
		}
		addNotification(info);
	}
	
	/**
	 * Unknown ids do nothing. Otherwise the schedule is deleted, and any shown notification with
	 * that id is cancelled.
	 */
	public synchronized void removeNotificationWithId(int id) {
		int index = getNotificationIndexById(id);
		if (index >= 0) {
			removeNotification(index);
			mNotificationManger.cancel(id);
		}
	}
	
	/**
	 * Clears the whole preferences file, including the id list, and cancels every notification
	 * this app has posted.
	 */
	public synchronized void removeAllNotification() {
		mInfos.clear();
		SharedPreferences.Editor editor = mSP.edit();
		editor.clear();
		editor.commit();
		mNotificationManger.cancelAll();
	}
	
	/**
	 * The arrays are concatenated directly, so weekday and moment log as array references rather
	 * than their values.
	 */
	public synchronized void dumpAllNotification() {
		int size = mInfos.size();
		for (int i = 0; i < size; ++i) {
			NotificationInfo info = mInfos.get(i);
			Log.i("notify", "type: "+info.type+", "+"id: "+info.id+", weekday: "+info.weekday
					+", moment: "+info.moment+", content: "+info.conent+", sound: "+info.sound);
		}
	}
	
	/**
	 * Mutable schedule record. weekday holds 1 (Monday) to 7 (Sunday), moment holds the hour and
	 * minute, and delay is an absolute epoch time in milliseconds for one-shot entries and 0
	 * otherwise.
	 */
	public class NotificationInfo { 
		public int type = 0;		// 0:重复通知，1:单次通知
		public int id = 0;
		public int[] weekday = null;
		public int[] moment = null;
		public String conent = "";
		public String sound = "";
		public long delay = 0;
	}
}
