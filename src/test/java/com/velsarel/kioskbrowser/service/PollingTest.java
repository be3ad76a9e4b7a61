/*
 * The old remote poll: PollingAlarmReceiver -> PollingService heartbeat to the stand-in, and the
 * upload of recorded sessions, session events and device events to the emulator's tables.
 */
package com.velsarel.kioskbrowser.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.afollestad.inquiry.Inquiry;
import com.microsoft.azure.storage.table.CloudTable;
import com.microsoft.azure.storage.table.DynamicTableEntity;
import com.microsoft.azure.storage.table.TableOperation;
import com.microsoft.azure.storage.table.TableQuery;
import com.velsarel.kioskbrowser.TestSupport;
import com.velsarel.kioskbrowser.KioskActivity;
import com.velsarel.kioskbrowser.azure.Event.DeviceEvent;
import com.velsarel.kioskbrowser.azure.Event.DeviceEventSource;
import com.velsarel.kioskbrowser.azure.Event.DeviceEventType;
import com.velsarel.kioskbrowser.azure.RemoteCommunication;
import com.velsarel.kioskbrowser.azure.Session.KioskSession;
import com.velsarel.kioskbrowser.azure.Session.KioskSessionEvent;
import com.velsarel.kioskbrowser.helper.AsyncDeviceEventUpload;
import com.velsarel.kioskbrowser.helper.AsyncSessionUpload;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.net.URI;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import kioskserver.KioskServer;

@RunWith(RobolectricTestRunner.class)
public class PollingTest {
    /**
     * Milliseconds in a day: 24 × 3600 × 1000 = 86,400,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private KioskServer server;
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The pairing state the polling code reads; pairedDevice fills it before each test.
     */
    private final SharedPreferences remote = app.getSharedPreferences("RemoteV2", 0);
    /**
     * AsyncTask work is queued here and runs only when runAll is called, so each test decides when
     * uploads happen and can assert after they finish.
     */
    private final PausedExecutorService background = new PausedExecutorService();
    // the partition of this test's rows in the shared emulator tables
    private final String device = UUID.randomUUID().toString();

    @Before
    public void pairedDevice() throws Exception {
        TestSupport.freshProcess();
        // This static outlives a single test in the same class loader, so it is zeroed to keep an
        // earlier test's value from affecting this one's heartbeat.
        RemoteCommunication.LAST_SUCCESSFUL_CONNECTION_STATUS_UPDATE = 0;
        ShadowPausedAsyncTask.overrideExecutor(background);
        server = new KioskServer(folder.getRoot().toPath());
        // Port 8086 is the one the hand-written table URLs in the second test point at.
        server.start(8086);
        // The random device UID becomes the partition key that rowKeys filters on, which keeps
        // this test's rows apart from rows other tests left in the shared tables.
        remote.edit().putBoolean("paired", true).putString("device_uid", device).putString("company_key", "company-1")
                .putInt("profile_revision", 1).putBoolean("sentGCMTokenToServer", true).commit();
        // The local database the kiosk records into; its instance name matches the one
        // KioskActivity and local() use.
        Inquiry.newInstance(app, "kioskbrowser").instanceName(KioskActivity.INQUIRY_INSTANCE).build();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The alarm fires a while after the last one; returns the service it started. */
    private Intent alarm() {
        // Each call moves the clock ten minutes forward, so two alarms in one test are ten minutes
        // apart.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
        app.sendBroadcast(new Intent(app, PollingAlarmReceiver.class));
        ShadowLooper.idleMainLooper();
        // Drains the queue of started services, skipping any other service, and returns the first
        // PollingService intent; it returns null if none was started.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (started.getComponent().getClassName().equals(PollingService.class.getName())) return started;
        }
        return null;
    }

    private static <T> T[] local(Class<T> table) {
        // Inquiry's all() gives null, not an empty array, when the table is empty; the assertNull
        // checks and keys() rely on this.
        return Inquiry.get(KioskActivity.INQUIRY_INSTANCE).select(table).all();
    }

    private List<String> rowKeys(String sas) throws Exception {
        List<String> keys = new ArrayList<>();
        // Only rows in this test's partition are read, so rows other tests left in the shared
        // emulator tables are not counted.
        TableQuery<DynamicTableEntity> query = TableQuery.from(DynamicTableEntity.class).where(
                TableQuery.generateFilterCondition("PartitionKey", TableQuery.QueryComparisons.EQUAL, device));
        // The SAS URL carries both the table address and its access signature, so CloudTable needs
        // no separate credentials.
        for (DynamicTableEntity row : new CloudTable(new URI(sas)).execute(query)) keys.add(row.getRowKey());
        return keys;
    }

    private static String key(Object row) {
        // Reads the private uniquerowkey field by reflection; the same value is the row key in the
        // remote tables, which lets local and uploaded rows be matched.
        return ReflectionHelpers.getField(row, "uniquerowkey");
    }

    private static List<String> keys(Object[] rows) {
        List<String> keys = new ArrayList<>();
        // A null array from local() yields an empty list.
        if (rows != null) for (Object row : rows) keys.add(key(row));
        return keys;
    }

    /** A session as the old kiosk recorded it: a complete one was cleared when it got all its events. */
    private static KioskSession session(Boolean complete, Date started) {
        // The fifth constructor argument is a date only when complete is TRUE; false and null both
        // leave it null.
        KioskSession session = new KioskSession(UUID.randomUUID().toString(), UUID.randomUUID().toString(), started, new Date(),
                Boolean.TRUE.equals(complete) ? new Date() : null);
        // complete stays a Boolean so that null, an unmarked session, can be recorded, as the
        // third test does.
        session.setComplete(complete);
        return session;
    }

    private static <T> void record(Class<T> table, T... rows) {
        Inquiry.get(KioskActivity.INQUIRY_INSTANCE).insert(table).values(rows).run();
    }

    @Test
    public void pollSendsTheHeartbeatAndUploadsWhatWasRecorded() throws Exception {
        Robolectric.buildActivity(KioskActivity.class).setup();
        Intent poll = alarm();
        // The alarm's intent is passed straight to onHandleIntent so the poll runs on the test
        // thread, while the uploads it starts wait in background until runAll.
        Robolectric.buildService(PollingService.class, poll).create().get().onHandleIntent(poll);
        background.runAll();
        List<String> heartbeats = server.received("/api/Heartbeat");
        assertEquals(1, heartbeats.size());
        // Each fact is checked as a substring of the heartbeat body; for battery, charging,
        // screenon and infocus the values vary, so only the names followed by = are checked.
        for (String fact : new String[]{"identifier=" + device, "companykey=company-1", "battery=", "charging=", "screenon=", "infocus="})
            assertTrue(fact, heartbeats.get(0).contains(fact));
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        // The heartbeat answer supplied the SAS URLs; port 10002 is Azurite's table endpoint, so
        // later uploads go to the emulator rather than to the server on 8086.
        assertTrue(prefs.getDeviceEventSAS().startsWith("http://localhost:10002/"));

        // One device event, one complete session and one of its events are recorded after the
        // first poll, so only the second poll can upload them.
        KioskActivity.insertDeviceEvent(DeviceEventType.WAKE_DEVICE, DeviceEventSource.DEVICE);
        KioskSession session = session(true, new Date());
        KioskSessionEvent event = new KioskSessionEvent(session.getSession(), UUID.randomUUID().toString(), "http://localhost/", new Date());
        record(KioskSession.class, session);
        record(KioskSessionEvent.class, event);
        String deviceEventKey = key(local(DeviceEvent.class)[0]);
        // The second alarm, ten minutes later, starts the uploads; its returned intent is not
        // needed, because the background executor runs the upload tasks.
        alarm();
        background.runAll();
        assertEquals(List.of(deviceEventKey), rowKeys(prefs.getDeviceEventSAS()));
        assertEquals(List.of(key(session)), rowKeys(prefs.getDeviceSessionSAS()));
        assertEquals(List.of(key(event)), rowKeys(prefs.getDeviceSessionEventSAS()));
        // Every uploaded kind is removed locally once its upload has succeeded.
        assertNull(local(DeviceEvent.class));
        assertNull(local(KioskSession.class));
        assertNull(local(KioskSessionEvent.class));
    }

    @Test
    public void nothingRecordedSendsNothingAndDeviceEventsLeaveOnlyOnceTheServerHasThem() throws Exception {
        // table URLs at the stand-in, which keeps every call and answers a table call with 404
        String standIn = "http://localhost:8086/deviceevent?sv=2018-03-28&sp=raud&sig=none";
        // With nothing recorded, neither upload calls the server, even with a URL that would
        // answer 404.
        new AsyncDeviceEventUpload().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, standIn, device);
        new AsyncSessionUpload().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, standIn, standIn, device);
        background.runAll();
        assertEquals(List.of(), server.received("/deviceevent"));

        // A connection status update stores the SAS URLs that are read next, as the heartbeat did
        // in the first test.
        PollingService.UpdateDeviceConnStatus(app, true);
        String sas = PreferencesHelper.getInstance().getDeviceEventSAS();
        KioskActivity.insertDeviceEvent(DeviceEventType.SCREEN_ON, DeviceEventSource.DEVICE);
        DeviceEvent sentBefore = local(DeviceEvent.class)[0];
        // The SCREEN_ON row goes straight into the table under this device's partition, so the
        // upload finds it already present.
        sentBefore.setPartitionKey(device);
        new CloudTable(new URI(sas)).execute(TableOperation.insert(sentBefore));
        KioskActivity.insertDeviceEvent(DeviceEventType.SCREEN_OFF, DeviceEventSource.DEVICE);
        new AsyncDeviceEventUpload().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, sas, device);
        background.runAll();
        // Both local rows leave, including the one the table already held, and the table ends with
        // two rows rather than the upload failing on the duplicate.
        assertNull(local(DeviceEvent.class));
        assertEquals(2, rowKeys(sas).size());

        KioskActivity.insertDeviceEvent(DeviceEventType.SCREEN_ON, DeviceEventSource.DEVICE);
        new AsyncDeviceEventUpload().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, standIn, device);
        background.runAll();
        // The table URL points at the server on 8086, which answers 404, so exactly one call is
        // made and the event stays locally, because it leaves only once the server has it.
        assertEquals(1, server.received("/deviceevent").size());
        assertEquals(1, local(DeviceEvent.class).length);
    }

    @Test
    public void sessionsLeaveOnceUploadedOrStaleAndSessionEventsOnlyOnceUploaded() throws Exception {
        PollingService.UpdateDeviceConnStatus(app, true);
        PreferencesHelper prefs = PreferencesHelper.getInstance();
        // 16 × DAY is 1,382,400,000 ms before now, old enough for an incomplete session to count
        // as stale.
        Date sixteenDaysAgo = new Date(System.currentTimeMillis() - 16 * DAY);
        // done is complete and from today, stale is incomplete and 16 days old, open is incomplete
        // and from today, and unmarked has a null flag and is 16 days old.
        KioskSession done = session(true, new Date()), stale = session(false, sixteenDaysAgo), open = session(false, new Date()),
                unmarked = session(null, sixteenDaysAgo);
        record(KioskSession.class, done, stale, open, unmarked);
        KioskSessionEvent sent = new KioskSessionEvent(done.getSession(), UUID.randomUUID().toString(), "http://localhost/a", new Date()),
                sentBefore = new KioskSessionEvent(done.getSession(), UUID.randomUUID().toString(), "http://localhost/b", new Date());
        sentBefore.setPartitionKey(device);
        new CloudTable(new URI(prefs.getDeviceSessionEventSAS())).execute(TableOperation.insert(sentBefore));
        record(KioskSessionEvent.class, sent, sentBefore);

        new AsyncSessionUpload().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, prefs.getDeviceSessionSAS(), prefs.getDeviceSessionEventSAS(), device);
        background.runAll();
        // Only done is uploaded. stale leaves without being uploaded, while unmarked, just as old,
        // stays, so age removes only sessions marked incomplete.
        assertEquals(List.of(key(done)), rowKeys(prefs.getDeviceSessionSAS()));
        assertEquals(List.of(key(open), key(unmarked)), keys(local(KioskSession.class)));
        // an event the table already holds leaves too
        assertNull(local(KioskSessionEvent.class));
        // Two rows: sentBefore, inserted directly earlier, and sent, uploaded now.
        assertEquals(2, rowKeys(prefs.getDeviceSessionEventSAS()).size());
    }
}
