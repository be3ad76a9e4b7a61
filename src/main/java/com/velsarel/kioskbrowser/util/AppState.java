/*
 * Static helpers that restart, wake and put the kiosk app to sleep, and that schedule its
 * recurring work through AlarmManager. Activities are started either directly or through
 * PendingIntents that an RTC alarm fires a short delay later. The restart methods then kill the
 * process, so the alarm brings up a fresh one. Each scheduling method cancels first and then
 * re-creates its PendingIntents, which are identified by receiver class plus request code: 100 for
 * polling, app restart and the launcher check, and 1 to 7 per weekday for wake, sleep and reboot.
 * scheduleAlarms re-arms all timed work from PreferencesHelper settings, while makePreferred and
 * checkLauncherEnabled manage the launcher component state.
 */
package com.velsarel.kioskbrowser.util;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.display.DisplayManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.Display;
import android.widget.Toast;

import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.KioskBrowser;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.SettingsActivity;
import com.velsarel.kioskbrowser.WakeUpActivity;
import com.velsarel.kioskbrowser.alarm.AppRestartAlarmReceiver;
import com.velsarel.kioskbrowser.alarm.RebootAlarmReceiver;
import com.velsarel.kioskbrowser.alarm.SleepAlarmReceiver;
import com.velsarel.kioskbrowser.alarm.WakeUpAlarmReceiver;
import com.velsarel.kioskbrowser.helper.Permissions;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.receiver.AutomaticConfigPollingAlarmReceiver;
import com.velsarel.kioskbrowser.receiver.KRPollingAlarmReceiver;
import com.velsarel.kioskbrowser.receiver.SetDefaultLauncherAlarmReceiver;
import com.velsarel.kioskbrowser.ui.RecoveryActivity;
import com.velsarel.kioskbrowser.ui.fakehome;
import com.velsarel.kioskbrowser.worker.KRPollingWorker;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import timber.log.Timber;

/**
 * Has no instance state; every member is static. The only state it touches lives elsewhere:
 * KioskBrowser.forceScreenOff, KioskActivity.CURRENT_SCREEN_TIMEOUT, component enabled settings
 * and the alarms registered with AlarmManager.
 */
public class AppState
{
	/**
	 * Type codes passed to scheduleSleepWakeRebootDay and on to
	 * PreferencesHelper.getSleepWakeRebootTimeDay. Any value other than WAKE or SLEEP is scheduled
	 * with RebootAlarmReceiver.
	 */
	public static final int WAKE = 1;
	public static final int SLEEP = 2;
	public static final int REBOOT = 3;

	/**
	 * Starts KioskActivity at once by sending a PendingIntent instead of calling startActivity,
	 * after making sure the KioskActivity component is enabled. Failures are only logged and the
	 * process keeps running.
	 */
	public static void launchUIActivity(Context context)
	{
		Timber.d("launchUIActivity");

		// FLAG_CANCEL_CURRENT drops any earlier PendingIntent with request code 0 for this
		// component, so the one sent is always built from this call; FLAG_IMMUTABLE is only added
		// from API 23.
		int flag = PendingIntent.FLAG_CANCEL_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}

		// Runs before the intent is built and sent, because a disabled component cannot be
		// started.
		checkLauncherEnabled(context);

		Intent mStartActivity = new Intent(context, KioskActivity.class);
		int mPendingIntentId = 0;
		try
		{
			PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, flag);
			mPendingIntent.send();
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/**
	 * Resolves which package currently answers the HOME intent with MATCH_DEFAULT_ONLY. If
	 * resolveActivity yields null, the field access throws and the method returns the literal
	 * "Unknown", so callers always get a non-null string.
	 */
	public static String getDefaultLauncher(Context context)
	{
		try
		{
			final Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			final PackageManager pm = context.getPackageManager();
			final ResolveInfo resolveInfo = pm.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			return resolveInfo.activityInfo.packageName;
		}
		catch (Exception e)
		{
			Timber.d(e);
		}

		return "Unknown";
	}

	/**
	 * Uses the default relaunch delay of 5000 ms; see the two-argument overload.
	 */
	public static void restartApplication(Context context)
	{
		restartApplication(context, 5000);
	}

	/**
	 * Arms an RTC alarm to open KioskActivity delay milliseconds from now, then kills the current
	 * process so the alarm starts a new one. The kill also happens when scheduling throws, through
	 * the finally block, so callers do not get control back. RTC does not wake the device, so a
	 * sleeping device gets the launch when it next wakes.
	 */
	public static void restartApplication(Context context, int delay)
	{
		Timber.d("restartApplication");

		int flag = PendingIntent.FLAG_CANCEL_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}

		try
		{
			Intent mStartActivity = new Intent(context, KioskActivity.class);
			int mPendingIntentId = 0;
			PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, flag);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Example: with delay 5000 at wall-clock time t, the alarm fires at t + 5000. Because
			// RTC follows the wall clock, a clock change before then moves the launch with it.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + delay, mPendingIntent);
		}
		catch (Throwable e)
		{
			try
			{
				Timber.d(e);
			}
			finally
			{
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

		// Reached only when scheduling succeeded; the catch path has already killed the process in
		// its finally block.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Restarts the application's launch task and exits the current process.
	 */
	public static void triggerRebirth(Context context)
	{
		try
		{
			// getLaunchIntentForPackage supplies this package's launcher component, and
			// makeRestartActivityTask builds an intent that clears that task and starts its root
			// activity fresh. A null launch intent throws here, which leads to the exit in the
			// finally block.
			context.startActivity(Intent.makeRestartActivityTask(context.getPackageManager()
					.getLaunchIntentForPackage(context.getPackageName()).getComponent()));
		}
		catch (Throwable e)
		{
			try
			{
				Timber.d(e);
			}
			finally
			{
				Runtime.getRuntime().exit(0);
			}
		}

		// Exit status 0 ends the VM once the start request has been handed to the system, so the
		// restarted task comes up in a new process.
		Runtime.getRuntime().exit(0);
	}

	/**
	 * Restarts the app into the RecoveryActivity.
	 */
	public static void restartApplicationRecovery(Context context)
	{
		// Same pattern as restartApplication, but it targets RecoveryActivity with a fixed 2000 ms
		// delay and logs the same message.
		Timber.d("restartApplication");

		int flag = PendingIntent.FLAG_CANCEL_CURRENT;
		if (Build.VERSION.SDK_INT >= 23) { // Android 6.0
			flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}

		try {
			Intent mStartActivity = new Intent(context, RecoveryActivity.class);
			int mPendingIntentId = 0;
			// Shares request code 0 with the KioskActivity PendingIntents, but the component
			// differs, so the two do not replace each other.
			PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, flag);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 2000, mPendingIntent);
		} catch (Throwable e) {
			try {
				Timber.d(e);
			} finally {
				android.os.Process.killProcess(android.os.Process.myPid());
			}
		}

		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * Opens SettingsActivity 500 ms later through an RTC alarm instead of startActivity. Unlike
	 * the restart methods, the process is not killed, and failures are only logged.
	 */
	public static void openSettings(Context context)
	{
		Timber.d("openSettings");

		int flag = PendingIntent.FLAG_CANCEL_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}

		try
		{
			Intent mStartActivity = new Intent(context, SettingsActivity.class);
			int mPendingIntentId = 0;
			PendingIntent mPendingIntent = PendingIntent.getActivity(context, mPendingIntentId, mStartActivity, flag);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/**
	 * Builds the Wi-Fi picker intent with the three extras as given, then passes it through
	 * DeviceOwner.handleLockTaskPermitForIntent. Callers therefore get the same prepared intent
	 * whether they start it themselves or go through openWiFiSettings.
	 */
	public static Intent wifiSettingsIntent(Context context)
	{
		Intent intent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
		intent.putExtra("only_access_points", true);
		intent.putExtra("extra_prefs_show_button_bar", true);
		intent.putExtra("wifi_enable_next_on_connect", true);
		DeviceOwner.handleLockTaskPermitForIntent(context, intent);
		return intent;
	}

	/**
	 * Same preparation as wifiSettingsIntent for the system date settings screen, with no extras.
	 */
	public static Intent dateTimeSettingsIntent(Context context)
	{
		Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
		DeviceOwner.handleLockTaskPermitForIntent(context, intent);
		return intent;
	}

	/**
	 * Request code 101 keeps this PendingIntent apart from the date/time one, which uses 102.
	 */
	public static void openWiFiSettings(Context context)
	{
		Timber.d("openWiFiSettings");
		startFromBackground(context, 101, wifiSettingsIntent(context));
	}

	public static void openDateTimeSettings(Context context)
	{
		Timber.d("openDateTimeSettings");
		startFromBackground(context, 102, dateTimeSettingsIntent(context));
	}

	/**
	 * Starts the given intent through a PendingIntent fired by an alarm
	 * a short moment later.
	 */
	private static void startFromBackground(Context context, int requestCode, Intent intent)
	{
		// With FLAG_CANCEL_CURRENT, a second call with the same request code replaces the earlier
		// PendingIntent, so only the latest intent for that code stays live.
		int flag = PendingIntent.FLAG_CANCEL_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}

		try
		{
			PendingIntent mPendingIntent = PendingIntent.getActivity(context, requestCode, intent, flag);
			AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// Fires 500 ms from now on the wall clock; RTC does not wake a sleeping device.
			mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/**
	 * Turns the screen off when device admin, otherwise remembers the current
	 * screen timeout and sets it to the minimum.
	 */
	public static void screenOff(Context context)
	{
		Timber.d("screenOff");

		// Set before either branch, so the flag holds even if the screen-off attempt below fails.
		KioskBrowser.forceScreenOff = true;

		// A device admin can turn the screen off at once. Otherwise the code can only shorten the
		// system timeout so the display goes dark on its own.
		if (DeviceOwner.isDeviceAdmin(context))
		{
			DeviceOwner.turnScreenOff(context);
		}
		else
		{
			try
			{
				// Stores the current timeout in the shared static
				// KioskActivity.CURRENT_SCREEN_TIMEOUT, or 60000 ms when the setting is absent.
				// This store happens even when write permission is missing.
				KioskActivity.CURRENT_SCREEN_TIMEOUT = android.provider.Settings.System.getInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 60000);

				if (Permissions.hasWriteSettingsPermissions(context))
				{
					// Sets a 3000 ms timeout. Without WRITE_SETTINGS access nothing is written, so
					// the screen keeps its existing timeout.
					android.provider.Settings.System.putInt(context.getContentResolver(), android.provider.Settings.System.SCREEN_OFF_TIMEOUT, 3000);
				}
			}
			catch (Exception e)
			{
				Timber.d(e);
			}
		}
	}

	/**
	 * Kills this process immediately and schedules nothing, so the app returns only if something
	 * else starts it.
	 */
	public static void exitApplication()
	{
		Timber.d("exitApplication");

		try
		{
			android.os.Process.killProcess(android.os.Process.myPid());
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/**
	 * Turns the screen on from a background thread and also starts WakeUpActivity in a new task.
	 * When restart is true, it then calls restartApplication, which arms a 5000 ms relaunch and
	 * kills this process.
	 */
	public static void wakeupApplication(Context context, Boolean restart)
	{
		Timber.d("wakeUpApplication");

		// First attempt to just turn the screen on
		try
		{
			// A separate short-lived thread holds the wake lock so the caller is not blocked.
			// ACQUIRE_CAUSES_WAKEUP makes the acquire itself switch the screen on.
			new Thread()
			{
				@Override
				public void run()
				{
					PowerManager.WakeLock wakeLock = null;
					try
					{
						PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
						int wakeLockFlags = PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP;
						wakeLock = powerManager.newWakeLock(wakeLockFlags, "kioskbrowser:keepscreenon");
						// The 2000 ms timeout is only an upper bound. The lock is released
						// straight after acquiring, so its effect is the wake-up that acquiring
						// triggers.
						wakeLock.acquire(2000);
						wakeLock.release();
					}
					catch (Exception e)
					{
						Timber.d(e);
					}
				}
			}.start();
		}
		catch (Exception e)
		{
		}

		// Start the activity too
		try
		{
			KioskBrowser.setActivityLaunching();
			Intent intent = new Intent(context, WakeUpActivity.class);
			// FLAG_ACTIVITY_NEW_TASK is required because the context passed in need not be an
			// Activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);

			// Reached only if startActivity did not throw; a failed start also skips the restart.
			if (restart)
			{
				restartApplication(context);
			}
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/**
	 * Re-arms all timed work. Each step cancels its own earlier alarms first, so calling this
	 * again after a settings change creates no duplicates, and schedules that are now disabled end
	 * up cancelled.
	 */
	public static void scheduleAlarms(Context context)
	{
		setupKRScheduledPolling(context);
		setWakeUpAlarmDay(context);
		setSleepAlarmDay(context);
		setRebootAlarmDay(context);
		setAppRestartAlarm(context);
	}

	/**
	 * KR Polling Method
	 */
	public static void setupKRScheduledPolling(Context context)
	{
		// Kill any existing alarms before we set any up so that we don't end up
		// with duplicates or incorrect frequencies if required interval has
		// changed.
		cancelKRScheduledPolling(context);

		// Starts the worker-based polling alongside the alarm set below, so KR polling runs
		// through both KRPollingWorker and KRPollingAlarmReceiver.
		KRPollingWorker.start(context);

		// The receiver class and request code 100 used below must match cancelKRScheduledPolling,
		// or the cancel would miss this alarm.
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}

		PendingIntent pendingIntent = null;

		Intent pollingIntent = new Intent(context, KRPollingAlarmReceiver.class);
		try
		{
			// Get a PendingIntent for use with alarm scheduling
			pendingIntent = PendingIntent.getBroadcast(context, 100, pollingIntent, flag);
			// Used to schedule our repeat polling using the ALARM_SERVICE
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// Inexact waking alarm every 7 minutes, first firing after 1 minute
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 60000, 420000, pendingIntent);
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/*
	 * Cancels the scheduled KR polling alarm.
	 */
	public static void cancelKRScheduledPolling(Context context)
	{
		// Without FLAG_NO_CREATE, getBroadcast returns a matching PendingIntent or creates a new
		// one, so pendingIntent is non-null here. A newly created one is cancelled right away.
		int flag = 0;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = null;

		Intent pollingIntent = new Intent(context, KRPollingAlarmReceiver.class);
		try
		{
			// Get a PendingIntent for use with alarm scheduling
			pendingIntent = PendingIntent.getBroadcast(context, 100, pollingIntent, flag);

			// Cancels any current schedule
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel(); // To be sure cancel the individual
									// pendingIntent too.
		}
		catch (Exception e)
		{
			Timber.d(e);
		}

	}

	/**
	 * Cancels all wake alarms, then re-creates one per configured weekday only when scheduled
	 * wake-up is enabled.
	 */
	public static void setWakeUpAlarmDay(Context context)
	{
		// Ensure any existing alarms cancelled before new alarm setup
		cancelWakeUpAlarm(context);

		// wake up alarm start
		if (PreferencesHelper.getInstance().scheduledWakeUpEnabled())
		{
			// maps day of week to distinct PendingIntent
			scheduleSleepWakeRebootDay(context.getApplicationContext(), WAKE);
		}
	}

	/**
	 * SleepTicker is stopped on every call and restarted only when sleep scheduling is enabled, so
	 * disabling sleep also stops the ticker.
	 */
	public static void setSleepAlarmDay(Context context)
	{
		// Ensure any existing alarms cancelled before new alarm setup
		cancelSleepAlarm(context);
		SleepTicker.stop();

		// sleep alarm start
		if (PreferencesHelper.getInstance().scheduledSleepEnabled())
		{
			Context appContext = context.getApplicationContext();
			// maps day of week to distinct PendingIntent
			scheduleSleepWakeRebootDay(appContext, SLEEP);

			// Start the sleep ticker
			SleepTicker.start(appContext);
		}
	}

	/**
	 * Cancels every reboot alarm, then re-creates the per-weekday reboot alarms only when
	 * scheduled reboot is enabled.
	 */
	public static void setRebootAlarmDay(Context context)
	{
		// Ensure any existing alarms cancelled before new alarm setup
		cancelRebootAlarm(context);

		// Reboot alarm start
		if (PreferencesHelper.getInstance().scheduledRebootEnabled())
		{
			// maps day of week to distinct PendingIntent
			scheduleSleepWakeRebootDay(context.getApplicationContext(), REBOOT);
		}
	}

	/**
	 * Uses the single time from getAppRestartTime; scheduleAppRestart does nothing if that time is
	 * null.
	 */
	public static void setAppRestartAlarm(Context context)
	{
		// Ensure any existing alarms cancelled before new alarm setup
		cancelAppRestartAlarm(context);

		// App restart alarm start
		if (PreferencesHelper.getInstance().scheduledAppRestartEnabled())
		{
			scheduleAppRestart(PreferencesHelper.getInstance().getAppRestartTime(), context.getApplicationContext());
		}
	}

	/*
	 * Schedules an alarm for each day of the week (1 to 7) that has a time set,
	 * using the day as the PendingIntent request code.
	 */
	public static void scheduleSleepWakeRebootDay(Context context, int type)
	{
		// Day numbers 1 to 7 are passed to getSleepWakeRebootTimeDay and reused as request codes.
		// This gives up to seven separate PendingIntents per receiver class, which the cancel
		// methods sweep with the same codes.
		PreferencesHelper pref = PreferencesHelper.getInstance();

		for (int day = 1; day <= 7; day++)
		{

			// create a dateTime for the scheduled day
			Calendar dateTime = pref.getSleepWakeRebootTimeDay(type, day);
			// A null Calendar means no time is set for that day, and no alarm is created for it.
			if (dateTime != null)
			{
				// next seven days
				long milliseconds = dateTime.getTimeInMillis();

				// we need to schedule the time for the following week if the
				// current time has passed the field.
				if (dateTime.getTimeInMillis() <= Calendar.getInstance().getTimeInMillis())
				{
					// A time that is not strictly in the future is pushed a full week ahead, not
					// one day, because each alarm serves a single weekday. Example: a Calendar at
					// 08:00 checked at 09:00 of the same date fires 7 × 86400000 = 604800000 ms
					// after that 08:00.
					milliseconds = dateTime.getTimeInMillis() + (AlarmManager.INTERVAL_DAY * 7);
				}

				Timber.d("Day = " + day + " milliseconds = " + milliseconds + " Type = " + type);

				// FLAG_UPDATE_CURRENT keeps an existing PendingIntent for the same receiver and
				// day and refreshes its intent data.
				int flag = PendingIntent.FLAG_UPDATE_CURRENT;
				if (Build.VERSION.SDK_INT >= 23)
				{ // Android 6.0
					flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
				}

				PendingIntent pendingIntent = null;

				try
				{
					Intent intent;
					// Any type other than WAKE or SLEEP, including REBOOT, falls through to
					// RebootAlarmReceiver.
					if (type == WAKE)
					{
						intent = new Intent(context, WakeUpAlarmReceiver.class);
					}
					else if (type == SLEEP)
					{
						intent = new Intent(context, SleepAlarmReceiver.class);
					}
					else
					{
						intent = new Intent(context, RebootAlarmReceiver.class);
					}

					pendingIntent = PendingIntent.getBroadcast(context, day, intent, flag);
					// RTC_WAKEUP wakes the device at the wall-clock time; scheduleAlarm chooses
					// exact or inexact delivery by API level.
					scheduleAlarm(context, AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent);
				}
				catch (Exception e)
				{
					Timber.d(e);
				}
			}
		}
	}

	/**
	 * A null dateTime skips scheduling. A time at or before now moves one day ahead: for example,
	 * 03:00 checked at 10:00 the same day becomes 03:00 plus 86400000 ms.
	 */
	public static void scheduleAppRestart(Calendar dateTime, Context context)
	{
		if (dateTime != null)
		{
			Calendar now = Calendar.getInstance();

			long milliseconds = dateTime.getTimeInMillis();

			// we need to schedule the time for the following day if the time
			// occurs in the past
			if (dateTime.getTimeInMillis() <= now.getTimeInMillis())
			{
				milliseconds = dateTime.getTimeInMillis() + (AlarmManager.INTERVAL_DAY * 1);
			}

			int flag = PendingIntent.FLAG_UPDATE_CURRENT;
			if (Build.VERSION.SDK_INT >= 23)
			{ // Android 6.0
				flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
			}

			PendingIntent pendingIntent = null;

			try
			{
				Intent intent = new Intent(context, AppRestartAlarmReceiver.class);
				// Request code 100 with AppRestartAlarmReceiver matches cancelAppRestartAlarm, so
				// only one app-restart alarm exists at a time.
				pendingIntent = PendingIntent.getBroadcast(context, 100, intent, flag);

				scheduleAlarm(context, AlarmManager.RTC_WAKEUP, milliseconds, pendingIntent);
			}
			catch (Exception e)
			{
				Timber.d(e);
			}
		}
	}

	/**
	 * Returns true if this device allows exact alarms. On API 31+ it depends on
	 * AlarmManager.canScheduleExactAlarms(); on older versions it always returns true.
	 */
	public static boolean canScheduleExact(Context context)
	{
		// Below API 31 there is no exact-alarm permission check, so exact scheduling is reported
		// as allowed.
		if (Build.VERSION.SDK_INT < 31) return true;
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		return alarmManager.canScheduleExactAlarms();
	}

	/**
	 * Schedules a one-shot alarm at triggerAtMillis:
	 *   API {@literal <} 23:        setExact
	 *   API 23 to 30:    setExactAndAllowWhileIdle
	 *   API 31+ with exact alarms allowed: setExactAndAllowWhileIdle
	 *   API 31+ without exact alarms:      setAndAllowWhileIdle (inexact)
	 */
	public static void scheduleAlarm(Context context, int alarmType, long triggerAtMillis, PendingIntent pendingIntent)
	{
		AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Used only in the log line below; the API 31+ branch calls canScheduleExactAlarms again.
		boolean exactAllowed = Build.VERSION.SDK_INT < 31 || mgr.canScheduleExactAlarms();
		// Logs the trigger in local time plus the minutes until it fires. For example, a trigger
		// 90000 ms away prints in=1.5min.
		Timber.d("scheduleAlarm sdk=%d exact=%b alarmType=%d tz=%s trigger=%d (%s) in=%.1fmin",
				Build.VERSION.SDK_INT,
				exactAllowed,
				alarmType,
				TimeZone.getDefault().getID(),
				triggerAtMillis,
				new SimpleDateFormat("EEE dd MMM HH:mm:ss.SSS", Locale.UK).format(new Date(triggerAtMillis)),
				(triggerAtMillis - System.currentTimeMillis()) / 60000.0);
		if (Build.VERSION.SDK_INT < 23)
		{
			mgr.setExact(alarmType, triggerAtMillis, pendingIntent);
		}
		else if (Build.VERSION.SDK_INT <= 30)
		{
			// API 23 to 30: always exact and allowed while idle.
			mgr.setExactAndAllowWhileIdle(alarmType, triggerAtMillis, pendingIntent);
		}
		else
		{
			// API 31+: exact only when exact alarms are allowed.
			if (mgr.canScheduleExactAlarms())
			{
				mgr.setExactAndAllowWhileIdle(alarmType, triggerAtMillis, pendingIntent);
			}
			else
			{
				// Inexact fallback: the system may deliver the alarm later than triggerAtMillis,
				// but it still fires while the device is idle.
				mgr.setAndAllowWhileIdle(alarmType, triggerAtMillis, pendingIntent);
			}
		}
	}

	/**
	 * Cancels the seven per-day wake PendingIntents (request codes 1 to 7) and also the one with
	 * code 100, covering every request code this class uses for WakeUpAlarmReceiver.
	 */
	public static void cancelWakeUpAlarm(Context context)
	{
		try
		{
			// Without FLAG_NO_CREATE, getBroadcast creates a PendingIntent when none matches, so
			// the cancel calls below never receive null.
			int flag = 0;
			if (Build.VERSION.SDK_INT >= 23)
			{ // Android 6.0
				flag = PendingIntent.FLAG_IMMUTABLE;
			}
			// Our intent needs to use flag to find the PendingIntent
			for (int day = 1; day <= 7; day++)
			{
				PendingIntent pendingIntent = null;

				Intent intent = new Intent(context.getApplicationContext(), WakeUpAlarmReceiver.class);
				pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), day, intent, flag);
				AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				// Cancelling the PendingIntent itself, not only the alarm, stops a later
				// getBroadcast from handing back the old instance.
				pendingIntent.cancel();
			}
			// Also cancel the alarm with request code 100
			Intent intent = new Intent(context.getApplicationContext(), WakeUpAlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 100, intent, flag);
			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/**
	 * Same sweep as cancelWakeUpAlarm, for SleepAlarmReceiver. An exception partway through leaves
	 * the remaining days and code 100 uncancelled.
	 */
	public static void cancelSleepAlarm(Context context)
	{
		int flag = 0;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_IMMUTABLE;
		}
		try
		{
			// Our intent needs to use flag to find the PendingIntent
			for (int day = 1; day <= 7; day++)
			{
				PendingIntent pendingIntent = null;

				Intent intent = new Intent(context.getApplicationContext(), SleepAlarmReceiver.class);
				pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), day, intent, flag);
				AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
			}

			// Also cancel the alarm with request code 100
			Intent intent = new Intent(context.getApplicationContext(), SleepAlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 100, intent, flag);
			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		catch (Exception e)
		{
			Timber.d(e);
		}

	}

	/**
	 * Same sweep over days 1 to 7 and code 100, for RebootAlarmReceiver, with the same
	 * partial-failure behaviour.
	 */
	public static void cancelRebootAlarm(Context context)
	{
		// Our intent needs to use flag to find the PendingIntent
		try
		{
			int flag = 0;
			if (Build.VERSION.SDK_INT >= 23)
			{ // Android 6.0
				flag = PendingIntent.FLAG_IMMUTABLE;
			}

			for (int day = 1; day <= 7; day++)
			{

				Intent intent = new Intent(context.getApplicationContext(), RebootAlarmReceiver.class);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), day, intent, flag);
				AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
				alarmManager.cancel(pendingIntent);
				pendingIntent.cancel();
			}
			// Also cancel the alarm with request code 100
			Intent intent = new Intent(context.getApplicationContext(), RebootAlarmReceiver.class);
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 100, intent, flag);
			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		catch (Exception e)
		{
			Timber.d(e);
		}

	}

	/**
	 * Only request code 100 is cancelled for AppRestartAlarmReceiver, matching the single code
	 * scheduleAppRestart uses.
	 */
	public static void cancelAppRestartAlarm(Context context)
	{
		// Our intent needs to use flag to find the PendingIntent
		try
		{
			Intent intent = new Intent(context.getApplicationContext(), AppRestartAlarmReceiver.class);
			int flag = 0;
			if (Build.VERSION.SDK_INT >= 23)
			{ // Android 6.0
				flag = PendingIntent.FLAG_IMMUTABLE;
			}
			PendingIntent pendingIntent = PendingIntent.getBroadcast(context.getApplicationContext(), 100, intent, flag);
			AlarmManager alarmManager = (AlarmManager) context.getApplicationContext().getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel();
		}
		catch (Exception e)
		{
			Timber.d(e);
		}

	}

	/**
	 * Repeats SetDefaultLauncherAlarmReceiver roughly every five minutes of elapsed time.
	 * ELAPSED_REALTIME does not wake the device, so checks pause while it sleeps and a due one
	 * arrives on wake. The first firing comes one interval from now, not immediately.
	 */
	public static void setupScheduledLauncherCheck(Context context)
	{
		// Kill any existing alarms before we set any up so that we don't end up
		// with duplicates or incorrect frequencies if required interval has
		// changed.
		cancelScheduledLauncherCheck(context);

		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}

		PendingIntent pendingIntent = null;

		// 5 × 60 × 1000 = 300000 ms, used as both the first delay and the repeat interval.
		int defaultLauncherCheckInterval = (5 * 60 * 1000); // 5 Minutes

		Intent launcherCheckIntent = new Intent(context, SetDefaultLauncherAlarmReceiver.class);

		try
		{
			// Get a PendingIntent for use with alarm scheduling
			pendingIntent = PendingIntent.getBroadcast(context, 100, launcherCheckIntent, flag);

			// Used to schedule our repeat polling using the ALARM_SERVICE
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// Inexact, non-waking repeating alarm
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + defaultLauncherCheckInterval, defaultLauncherCheckInterval, pendingIntent);
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/*
	 * Cancels the scheduled default launcher check.
	 */
	private static void cancelScheduledLauncherCheck(Context context)
	{
		// Must use the same receiver class and request code 100 as setupScheduledLauncherCheck so
		// the lookup finds its PendingIntent.
		int flag = 0;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = null;

		Intent launcherCheckIntent = new Intent(context, SetDefaultLauncherAlarmReceiver.class);
		try
		{
			// Get a PendingIntent for use with alarm scheduling
			pendingIntent = PendingIntent.getBroadcast(context, 100, launcherCheckIntent, flag);

			// Cancels any current schedule
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel(); // To be sure cancel the individual
									// pendingIntent too.
		}
		catch (Exception e)
		{
			Timber.d(e);
		}

	}

	/**
	 * Fires KRPollingAlarmReceiver at once instead of waiting for the repeating alarm.
	 * FLAG_ONE_SHOT lets this PendingIntent be sent only one time.
	 */
	public static void beginInstantKRPolling(Context context)
	{
		// Execute the polling intent immediately
		int flag = PendingIntent.FLAG_ONE_SHOT;

		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE;
		}

		try
		{
			PendingIntent pendingIntent = null;

			Intent pollingIntent = new Intent(context, KRPollingAlarmReceiver.class);
			pendingIntent = PendingIntent.getBroadcast(context, 100, pollingIntent, flag);

			// send throws CanceledException if the PendingIntent has been cancelled; the catch
			// only logs it.
			pendingIntent.send();
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/**
	 * Repeats AutomaticConfigPollingAlarmReceiver at the configured interval. The first firing is
	 * immediate because the trigger time is elapsedRealtime() itself. Example: a frequency of 15
	 * gives 15 × 60 × 1000 = 900000 ms between polls.
	 */
	public static void setupAutomaticConfigPolling(Context context)
	{
		// Kill any existing alarms before we set any up so that we don't end up
		// with duplicates or incorrect frequencies if required interval has
		// changed.
		cancelAutomaticConfigPolling(context);

		int flag = PendingIntent.FLAG_UPDATE_CURRENT;

		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
		}

		PendingIntent pendingIntent = null;

		Intent pollingIntent = new Intent(context, AutomaticConfigPollingAlarmReceiver.class);
		try
		{
			// Get a PendingIntent for use with alarm scheduling
			pendingIntent = PendingIntent.getBroadcast(context, 100, pollingIntent, flag);

			// Used to schedule our repeat polling using the ALARM_SERVICE
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

			// Configured frequency in minutes.
			int frequency = PreferencesHelper.getInstance().getAutomaticConfigDownloadFrequency();

			// Change minutes to milliseconds.
			int pollingInterval = frequency * 60 * 1000;

			// Set to wake and inexact alarm
			alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), pollingInterval, pendingIntent);
		}
		catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/*
	 * Cancels the automatic configuration polling alarm.
	 */
	public static void cancelAutomaticConfigPolling(Context context)
	{
		// Must match setupAutomaticConfigPolling's receiver class and request code 100 so the
		// lookup below finds that PendingIntent.
		PendingIntent pendingIntent = null;

		int flag = 0;
		if (Build.VERSION.SDK_INT >= 23)
		{ // Android 6.0
			flag = PendingIntent.FLAG_IMMUTABLE;
		}

		Intent pollingIntent = new Intent(context, AutomaticConfigPollingAlarmReceiver.class);
		try
		{
			// Get a PendingIntent for use with alarm scheduling
			pendingIntent = PendingIntent.getBroadcast(context, 100, pollingIntent, flag);

			// Cancels any current schedule
			AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			pendingIntent.cancel(); // To be sure cancel the individual
									// pendingIntent too.
		}
		catch (Exception e)
		{
			Timber.d(e);
		}

	}

	/**
	 * Scans every application visible to getInstalledApplications for an exact, case-sensitive
	 * package-name match. On API 30+, package visibility rules can hide packages from this list,
	 * and then the result is false.
	 */
	public static Boolean isPackageInstalled(Context context, String packageName)
	{
		List<ApplicationInfo> packages;
		PackageManager pm;
		pm = context.getPackageManager();
		packages = pm.getInstalledApplications(0);
		for (ApplicationInfo packageInfo : packages)
		{
			if (packageInfo.packageName.equals(packageName))
				return true;
		}
		return false;
	}

	/**
	 * Checks whether the screen is on: true if any display is in a state
	 * other than Display.STATE_OFF.
	 * 
	 * @return To return as a Boolean depending on whether the screen is On or
	 *         Off.
	 */
	public static Boolean isScreenOn(Context context)
	{
		// Starts false and becomes true if any display reports a state other than STATE_OFF, so
		// doze or unknown states count as on. If the display query throws, false is returned.
		Boolean isOn = false;

		try
		{
			DisplayManager displayManager = ((DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE));
			for (Display display : displayManager.getDisplays())
			{
				if (display.getState() != Display.STATE_OFF)
				{
					isOn = true;
				}
			}
		}
		catch (Exception e)
		{
			Timber.d(e);
		}

		return isOn;
	}

	/**
	 * Briefly enables fakehome, starts a HOME intent, then disables fakehome again. If a default
	 * home activity already resolves to something other than a resolver, KioskActivity is also
	 * started 500 ms later. Does nothing when Misc.isRunningChromeOS returns true.
	 */
	public static void makePreferred(final Context context)
	{
		// Terminate if we are on ChromeOS
		if (Misc.isRunningChromeOS())
		{
			return;
		}

		// Runs first so KioskActivity is enabled when the HOME intent is resolved and started
		// below.
		checkLauncherEnabled(context);

		// Toast alert on these brands telling the user the launcher is switched programmatically.
		if (Build.BRAND != null)
		{
			// The brand is lower-cased before the substring checks, so any casing matches. The
			// toast is shown on the calling context.
			if ((Build.BRAND.toLowerCase().contains("huawei")) || (Build.BRAND.toLowerCase().contains("honor")) || (Build.BRAND.toLowerCase().contains("xiaomi")))
			{
				Toast.makeText(context, R.string.programmatic_launcher_switch, Toast.LENGTH_LONG).show();
			}
		}

		// Launch kiosk application to reset preferred Activity
		PackageManager packageManager = context.getPackageManager();
		ComponentName componentName = new ComponentName(context, fakehome.class);
		// DONT_KILL_APP keeps this process alive while the component state changes.
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

		final Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try
		{
			final ResolveInfo resolveInfo = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			String activityClass = resolveInfo.activityInfo.name;
			// A class name containing "resolver" is taken to mean no default home is set, so
			// KioskActivity is not launched. A null resolveInfo throws and is only logged.
			if ((activityClass != null) && !activityClass.toLowerCase().contains("resolver"))
			{
				// A default home activity is set, so also start the main kiosk Activity.
				launchKioskActivity();
			}
		} catch (Exception e) {
			Timber.d(e);
		}

		// Start the fake home screen
		try
		{
			// Started whether or not a default was found. The disable step that follows runs as
			// soon as this call returns, not after the home activity appears.
			context.startActivity(intent);
		}
		catch (Exception e)
		{
			Timber.d(e);
		}

		// Disables fake home screen
		packageManager.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so callers must be on a thread that has
	 * one, such as the main thread. The start runs 500 ms later through the application context.
	 */
	private static void launchKioskActivity()
	{
		// Run on UI Thread
		new Handler().postDelayed(() -> {

			// Start KioskActivity
			Intent intent = new Intent(KioskBrowser.getInstance().getApplicationContext(), KioskActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			KioskBrowser.getInstance().getApplicationContext().startActivity(intent);

		}, 500);
	}

	/**
	 * Explicit enabled or disabled states set through setComponentEnabledSetting take priority.
	 * Any other state, including DEFAULT, falls through to the manifest's enabled attribute read
	 * with getActivityInfo, so componentClass must be an activity or the result is false.
	 */
	public static boolean isComponentEnabled(Context context, Class<?> componentClass)
	{
		try
		{
			ComponentName componentName = new ComponentName(context, componentClass);
			PackageManager pm = context.getPackageManager();

			int state = pm.getComponentEnabledSetting(componentName);

			// If explicitly enabled → true
			if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED)
			{
				return true;
			}

			// If explicitly disabled → false
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED)
			{
				return false;
			}

			// Default behaviour: check manifest enabled attribute
			try
			{
				android.content.pm.ActivityInfo info = pm.getActivityInfo(componentName, 0);
				return info.enabled;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Timber.w(e, "Component not found in manifest: %s", componentName.flattenToShortString());
				return false;
			}
		}
		catch (Exception e)
		{
			Timber.e(e, "Failed to check component state");
			return false;
		}
	}

	/**
	 * Enables KioskActivity only when isComponentEnabled reports it as not enabled; failures to
	 * change the state are ignored without logging.
	 */
	public static void checkLauncherEnabled(Context context)
	{
		boolean enabled = isComponentEnabled(context, KioskActivity.class);

		Timber.d("Launcher enabled: %s", enabled);

		if (!enabled)
		{
			try
			{
				ComponentName componentName = new ComponentName(context, KioskActivity.class);

				PackageManager pm = context.getPackageManager();

				pm.setComponentEnabledSetting(componentName, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
			}
			catch (Exception e)
			{
			}
		}
	}

	/**
	 * Broadcasts the intent to the receivers registered for it in manifests.
	 * Nothing is sent if no such receiver is found.
	 */
	public static void broadcastIntent(Context context, Intent intent)
	{
		// isReceiverRegistered and sendImplicitBroadcast each query receivers, so matching is
		// resolved twice. An empty result means nothing is sent.
		try
		{
			// Only broadcast if the receiver is registered in manifest.
			if(isReceiverRegistered(context, intent)) sendImplicitBroadcast(context, intent);
		} catch (Exception e)
		{
			Timber.d(e);
		}
	}

	/**
	 * Returns true when queryBroadcastReceivers finds at least one manifest receiver for the
	 * intent in any visible package; any exception yields false.
	 */
	public static boolean isReceiverRegistered(Context context, Intent intent)
	{
		try
		{
			PackageManager packageManager = context.getPackageManager();
			List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
			if (!receivers.isEmpty())
			{
				return true;
			}
		} catch (Exception e)
		{
		}

		return false;
	}

	/**
	 * Sends the intent explicitly to each receiver the package manager
	 * finds for it, by setting the component on a copy per receiver.
	 */
	private static void sendImplicitBroadcast(Context context, Intent intent)
	{
		// Each copy gets an explicit component, which API 26+ needs for most implicit broadcasts
		// to reach manifest receivers. FLAG_INCLUDE_STOPPED_PACKAGES lets stopped apps receive it
		// as well.
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);

		for (ResolveInfo resolveInfo : receivers)
		{
			Intent send = new Intent(intent);
			send.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
			if (intent.getExtras() != null) send.putExtras(intent.getExtras());
			// The component is built from each match's package and class name, so two matching
			// receivers mean two separate sendBroadcast calls.
			ComponentName componentName = new ComponentName(resolveInfo.activityInfo.applicationInfo.packageName, resolveInfo.activityInfo.name);
			send.setComponent(componentName);
			context.sendBroadcast(send);
		}
	}
}
