/*
 * Automatic configuration: the poll that downloads a configuration from a URL and applies it by
 * PreferenceType's rules, and the export of the current configuration as JSON.
 */
package com.velsarel.kioskbrowser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import androidx.core.app.EnqueuedWork;

import androidx.preference.PreferenceManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.velsarel.kioskbrowser.TestSupport;
import com.velsarel.kioskbrowser.Kiosk;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.helper.ConfigSharedPreferences;
import com.velsarel.kioskbrowser.helper.StorageHelper;
import com.velsarel.kioskbrowser.receiver.AutomaticConfigPollingAlarmReceiver;

import com.velsarel.kioskbrowser.bus.InternalEvent;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import kioskserver.KioskServer;

/**
 * EnqueuedWork shadows the work queue: enqueued service work is kept, so the tests read it with
 * pending, discard it with clear and run it with run, which returns how many items ran.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = EnqueuedWork.class)
public class AutomaticConfigPollingTest {
    // A 1x1 PNG
    static final String PNG = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private KioskServer server;
    private Path files;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The default shared preferences are the store the poll writes and the export reads.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @Before
    public void startServer() throws Exception {
        // A new application for each test, but static state stays: the settings helper starts anew.
        TestSupport.freshProcess();
        files = folder.getRoot().toPath().resolve("files");
        Files.createDirectories(files);
        // The server is rooted at the temporary folder, so a file under files/ is served at the
        // path /files/ on port 8086, the port the configuration URL names.
        server = new KioskServer(folder.getRoot().toPath());
        server.start(8086);
        // Given without a scheme; the polls below still reach the server with it.
        prefs.edit().putString("automatic_config_url", "localhost:8086/files/config.json").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Serves the configuration and runs one poll as the alarm starts it. */
    private void poll(String json) throws Exception {
        Files.write(files.resolve("config.json"), json.getBytes(StandardCharsets.UTF_8));
        // The broadcast is delivered on the main looper, so it must be idled before the receiver
        // has enqueued the poll.
        app.sendBroadcast(new Intent(app, AutomaticConfigPollingAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(1, EnqueuedWork.run(AutomaticConfigPollingIntentService.class));
    }

    /** The configuration JSON handed to the upload by an export. */
    private JsonObject export(boolean excludePasswords) {
        // Nothing is sent here: the JSON is enqueued as the "config" extra of service work, and
        // clearing the queue keeps it out of later runs.
        ConfigSharedPreferences.uploadJsonFile(prefs, excludePasswords, app);
        List<Intent> upload = EnqueuedWork.pending(AutomaticConfigPollingIntentService.class);
        EnqueuedWork.clear();
        assertEquals(1, upload.size());
        return JsonParser.parseString(upload.get(0).getStringExtra("config")).getAsJsonObject();
    }

    @Test
    public void alarmPollAppliesTheServedConfigurationReloadsTheKioskAndExportsIt() throws Exception {
        // One file holds a URL, a title, a boolean, an orientation, a number, a comma list, a key
        // no setting has and a base64 data URI icon.
        Files.write(files.resolve("config.json"), ("{\"kiosk_url\":\"http://localhost:8086/files/page.html\","
                + "\"custom_app_title\":\"Lobby\",\"lock_rotation\":true,\"rotation\":\"reverse landscape\","
                + "\"idle_timeout\":30,\"visible_apps\":\"com.a, com.b\",\"no_such_setting\":\"x\","
                + "\"custom_icon_base64\":\"data:image/png;base64," + PNG + "\"}").getBytes(StandardCharsets.UTF_8));
        // setup runs create, start and resume; the kiosk arms the polling alarm during them.
        ActivityController<KioskActivity> controller = Robolectric.buildActivity(KioskActivity.class).setup();
        KioskActivity kiosk = controller.get();
        // The kiosk armed the polling alarm at start; some time later it fires.
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        ShadowAlarmManager.ScheduledAlarm pollAlarm = null;
        // Other alarms may be scheduled too, so the one whose saved intent targets the polling
        // receiver is picked out; if several match, the last wins.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && AutomaticConfigPollingAlarmReceiver.class.getName().equals(
                    shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()))
                pollAlarm = alarm;
        }
        // Runs main-looper work posted up to two seconds after start before the alarm fires.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        alarms.fireAlarm(pollAlarm);
        ShadowLooper.idleMainLooper();
        assertEquals(1, EnqueuedWork.run(AutomaticConfigPollingIntentService.class));

        // The JSON number 30 is stored as the text "30", while the key's type, read back in the
        // export below, is a number.
        assertEquals("30", prefs.getString("idle_timeout", null));
        // The text "com.a, com.b" is split at the comma and trimmed into a string set of two
        // entries.
        assertEquals(Set.of("com.a", "com.b"), prefs.getStringSet("visible_apps", null));
        // A key unknown to the type map is not stored.
        assertFalse(prefs.contains("no_such_setting"));
        // The data URI is decoded and written as customicon.png in the root storage folder.
        assertTrue(new File(StorageHelper.getKioskStorageDirectory(app, StorageHelper.ROOTDIR), "customicon.png").length() > 0);
        // INTERNAL_PUSH_RELOAD_UI reached the kiosk: it reloads with the new settings.
        assertEquals("Lobby", kiosk.getTitle().toString());
        // The value "reverse landscape" is carried through to the activity's requested
        // orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE, kiosk.getRequestedOrientation());
        assertEquals("http://localhost:8086/files/page.html", Kiosk.page(kiosk).getLastLoadedUrl());
        controller.pause().stop().destroy();

        // The current configuration exported as JSON for the upload: the values keep their types.
        JsonObject config = export(false);
        assertEquals("http://localhost:8086/files/page.html", config.get("kiosk_url").getAsString());
        // The stored text "30" goes out as the number 30, and lock_rotation as a boolean, by each
        // key's type.
        assertEquals(new JsonPrimitive(30), config.get("idle_timeout"));
        assertEquals(new JsonPrimitive(true), config.get("lock_rotation"));
        // Compared as a set, since the export joins the entries with commas in no fixed order.
        assertEquals(Set.of("com.a", "com.b"), Set.of(config.get("visible_apps").getAsString().split(",")));

        // The upload reaches the configuration store (the HTTPS stand-in, where the test's hosts
        // file points blobstore.example) and is announced.
        server.startHttps(443);
        Uploads uploads = new Uploads();
        // Registered before the upload runs and unregistered right after, so only this upload's
        // events are caught.
        EventBus.getDefault().register(uploads);
        ConfigSharedPreferences.uploadJsonFile(prefs, false, app);
        assertEquals(1, EnqueuedWork.run(AutomaticConfigPollingIntentService.class));
        EventBus.getDefault().unregister(uploads);
        // The event's Message carries the name under which the upload was stored, used for the
        // request path below.
        assertEquals(InternalEvent.TYPE_JSON_UPLOAD_SUCCESS, uploads.type);
        // The body is looked for among all requests received at /jsonconfig/name.json, with a
        // space after the colon as the upload formats it.
        assertTrue(server.received("/jsonconfig/" + uploads.name + ".json").stream()
                .anyMatch(body -> body != null && body.contains("\"custom_app_title\": \"Lobby\"")));
    }

    public static class Uploads {
        String type;
        String name;

        @Subscribe
        public void on(InternalEvent event) {
            // Each event overwrites both fields, so they hold the last event posted.
            type = event.Type;
            name = event.Message;
        }
    }

    @Test
    public void textWithAFixedFormIsStoredOnlyInThatForm() throws Exception {
        poll("{\"app_restart_time\":\"7:05\",\"device_sleep_time\":\"23:59\",\"device_wake_time\":\"\","
                + "\"rotation\":\"PORTRAIT\",\"serial_number_source\":\"RIL_SERIAL_NUMBER\",\"custom_screensaver_type\":\"Video\","
                + "\"user_agent\":\"desktop\",\"cache_mode\":\"LOAD_NO_CACHE\",\"theme\":\"Teal\"}");
        // Every value of the first poll is in an accepted form, so all nine are stored.
        assertFixedFormsStored();

        // Values outside each rule leave the stored ones as they are.
        poll("{\"app_restart_time\":\"24:00\",\"device_sleep_time\":\"7:5\",\"device_wake_time\":\"noon\","
                + "\"rotation\":\"sideways\",\"serial_number_source\":\"ril_serial_number\",\"custom_screensaver_type\":\"slideshow\","
                + "\"user_agent\":\"tablet\",\"cache_mode\":\"NO_CACHE\",\"theme\":\"black\"}");
        // Every value of the second poll is rejected: 24:00 has an hour past 23, 7:5 has a
        // one-digit minute, noon is no time, and ril_serial_number differs from the stored value
        // only in case; so the first poll's values remain.
        assertFixedFormsStored();
    }

    private void assertFixedFormsStored() {
        assertEquals("7:05", prefs.getString("app_restart_time", null));
        assertEquals("23:59", prefs.getString("device_sleep_time", null));
        // An empty text is accepted for a time and stored as such.
        assertEquals("", prefs.getString("device_wake_time", null));
        // "PORTRAIT" was matched regardless of case and stored in the listed form "Portrait".
        assertEquals("Portrait", prefs.getString("rotation", null));
        assertEquals("RIL_SERIAL_NUMBER", prefs.getString("serial_number_source", null));
        assertEquals("Video", prefs.getString("custom_screensaver_type", null));
        assertEquals("desktop", prefs.getString("user_agent", null));
        assertEquals("LOAD_NO_CACHE", prefs.getString("cache_mode", null));
        assertEquals("Teal", prefs.getString("theme", null));
    }

    @Test
    public void valuesMustHaveTheirKeysTypeAndNullClearsOnlyText() throws Exception {
        // Values are seeded first, so a rejected or null value can be told apart from a missing
        // one.
        prefs.edit().putString("custom_app_title", "Old").putString("rotation", "Landscape").putString("multitap_count", "5")
                .putBoolean("fullscreen_mode", false).putString("kiosk_url", "http://old.example/")
                .putStringSet("visible_apps", Set.of("com.x")).commit();
        poll("{\"fullscreen_mode\":\"true\",\"keep_screen_on\":true,\"idle_timeout\":\"30\",\"screensaver_timeout\":2.5,"
                + "\"kiosk_url\":5,\"custom_app_title\":null,\"rotation\":null,\"multitap_count\":null,\"visible_apps\":null}");
        // The text "true" is refused for a boolean key, so the stored false stays.
        assertFalse(prefs.getBoolean("fullscreen_mode", true));
        assertTrue(prefs.getBoolean("keep_screen_on", false));
        // The text "30" is refused for a number key, and nothing was stored before, so the key
        // stays absent.
        assertFalse(prefs.contains("idle_timeout"));
        // The decimal 2.5 is accepted and stored as the text "2.5".
        assertEquals("2.5", prefs.getString("screensaver_timeout", null));
        // The number 5 is refused for a text key, so the old URL stays.
        assertEquals("http://old.example/", prefs.getString("kiosk_url", null));
        // A null for a nullable text key stores the empty string rather than removing the key.
        assertEquals("", prefs.getString("custom_app_title", null));
        // rotation is not nullable, so its null is ignored and "Landscape" stays, as is the case
        // for multitap_count.
        assertEquals("Landscape", prefs.getString("rotation", null));
        assertEquals("5", prefs.getString("multitap_count", null));
        // A null for the nullable set stores an empty set, not a removal.
        assertEquals(Set.of(), prefs.getStringSet("visible_apps", null));
    }

    @Test
    public void exportLeavesOutTheConfigurationUrlAndPasswordsWhenAskedAndKeepsDecimals() {
        prefs.edit().putString("settings_password", "1234").putString("screensaver_timeout", "2.5")
                .putString("crashCount", "3").commit();
        JsonObject withPasswords = export(false);
        assertEquals("1234", withPasswords.get("settings_password").getAsString());
        // The configuration URL set in startServer is in the preferences, yet it is left out.
        assertFalse(withPasswords.has("automatic_config_url"));
        assertFalse(withPasswords.has("crashCount"));
        // The stored text "2.5" is exported as the number 2.5, not cut to 2.
        assertEquals(2.5, withPasswords.get("screensaver_timeout").getAsDouble(), 0);
        // With excludePasswords set, the password is dropped.
        assertFalse(export(true).has("settings_password"));
    }
}
