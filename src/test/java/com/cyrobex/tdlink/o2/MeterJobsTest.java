/*
 * Runs the app's meter jobs end to end under Robolectric against a simulated meter, and checks the
 * results in broadcasts, shared preferences, static fields, files, notifications and the
 * web-service stub. On the raw-GATT stack, connectMeter lets MeterConnectionService's own timer
 * open a GATT client. GattMeter then takes over that client's shadow callback: every command the
 * app writes is queued and answered by FakeMeter through pump, and every frame the test sends
 * reaches the app as a characteristic-changed notification. The SDK paths use
 * AndroidBluetoothConnection instead, whose meter side is reached through getMeter and
 * notifyFromMeter. Most app state is static, so setUp and tearDown both run resetStatics, and
 * tearDown also stops the connection timer and finishes any MainActivity a test started.
 */
package com.cyrobex.tdlink.o2;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrobex.tdlink.o2.constant.PreferenceKey;
import com.cyrobex.tdlink.o2.constant.TDLinkConst;
import com.cyrobex.tdlink.o2.constant.TDLinkEnum;
import com.cyrobex.tdlink.o2.dao.MedicalRecordDao;
import com.cyrobex.tdlink.o2.fragment.DataFragment;
import com.cyrobex.tdlink.o2.fragment.SearchMeterDialog;
import com.cyrobex.tdlink.o2.fragment.SettingMainFragment;
import com.cyrobex.tdlink.o2.model.MedicalRecord;
import com.cyrobex.tdlink.o2.receiver.AlarmManagerReceiver;
import com.cyrobex.tdlink.o2.receiver.MeterConnectReceiver;
import com.cyrobex.tdlink.o2.service.KeepBleService;
import com.cyrobex.tdlink.o2.service.MeterConnectionService;
import com.cyrobex.tdlink.o2.util.BLEValueUtils;
import com.cyrobex.tdlink.o2.util.BluetoothUtils;
import com.cyrobex.tdlink.o2.util.DbHelper;
import com.cyrobex.tdlink.o2.util.SharePreferencesUtils;
import com.cyrobex.tdlink.o2.vo.MeterCommandVO;
import com.cyrobex.tdlink.o2.vo.RRunitVO;
import com.cyrobex.tdlink.o2.vo.SpO2DebugVO;
import com.cyrobex.tdlink.o2.view.LabelledImageButton;
import com.taidoc.pclinklibrary.connection.AndroidBluetoothConnection;
import com.taidoc.pclinklibrary.connection.FakeMeter;
import com.taidoc.pclinklibrary.connection.util.ConnectionManager;
import com.taidoc.pclinklibrary.meter.service.MeterCmdService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import webstub.WebServiceStub;

import static com.cyrobex.tdlink.o2.AppHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Meter jobs run through the app's own classes against a fake meter: the raw-GATT stack
 * (MeterConnectionService fed through its own GATT callback) and the vendor-SDK path (the SDK
 * stand-in's connection, whose device side is its FakeMeter).
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MeterJobsTest {
    /**
     * The single meter address used throughout: the adapter's remote device, the paired-meter
     * preference in setUp, and the GATT address checked in scanAndPairThenConnect.
     */
    private static final String MAC = "00:11:22:33:AA:BB";
    /**
     * Action of the per-reading broadcast that broadcasts() filters on; it is matched exactly, so
     * every count check depends on this string.
     */
    private static final String MEASURING = "com.taidoc.tdlink.po.MEASURING";

    /**
     * Set in setUp for each test; used for preferences, system services and the shadow's broadcast
     * and started-service history.
     */
    private Application app;
    /**
     * The remote device for MAC, named in setUp; some tests rename it or set its name to null.
     */
    private BluetoothDevice device;

    /**
     * The meter end of one GATT link: it stands between the shadow gatt and
     * MeterConnectionService's callback, keeps each command the app writes, answers it with the
     * FakeMeter's reply frame and sends notifications into the app's callback.
     */
    private static class GattMeter extends BluetoothGattCallback {
        /**
         * The app's own client for this link, the one MeterConnectionService left in
         * mReTryConnectGatt; every forwarded callback is reported against it.
         */
        final BluetoothGatt gatt;
        /**
         * Read from the shadow before the constructor replaces it, so the app's callback still
         * receives each event this class passes on.
         */
        final BluetoothGattCallback appCallback;
        /**
         * The only characteristic offered to the app; it has notify and write-without-response, so
         * the app can both enable notifications on it and write commands to it.
         */
        final BluetoothGattCharacteristic chr;
        /**
         * A new FakeMeter for each link; connectMeter copies only firmwareVersion and batteryMv
         * into it, and every other setting stays at its default.
         */
        final FakeMeter meter = new FakeMeter();
        /**
         * Commands the app has written that pump has not answered yet, oldest first.
         */
        final Deque<byte[]> written = new ArrayDeque<>();
        /**
         * Every answered command as hex text, in order; tests clear it to compare one stretch of
         * traffic.
         */
        final List<String> commands = new ArrayList<>();

        GattMeter(BluetoothGatt gatt) {
            this.gatt = gatt;
            // The order matters: the app's callback is read first, then the service is made
            // discoverable, then this object is installed as the shadow's callback, so discovery
            // and write events from the shadow pass through here before reaching the app.
            appCallback = shadowOf(gatt).getGattCallback();
            BluetoothGattService svc = new BluetoothGattService(BluetoothUtils.UUID_S_EXTRA,
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            chr = new BluetoothGattCharacteristic(BluetoothUtils.UUID_S_EXTRA_C,
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                    BluetoothGattCharacteristic.PERMISSION_WRITE);
            // The standard client characteristic configuration descriptor, which the app writes to
            // turn on notifications; onDescriptorWrite hands that write's result back to the app.
            chr.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE | BluetoothGattDescriptor.PERMISSION_READ));
            svc.addCharacteristic(chr);
            shadowOf(gatt).addDiscoverableService(svc);
            shadowOf(gatt).setGattCallback(this);
        }

        /** The link comes up; the app discovers services, enables notifications and starts setup. */
        void connect() {
            // Calls the callback directly instead of going through the shadow, so the app sees a
            // connected link at once, on the test thread.
            onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        }

        /** Answers every command written so far, and the ones those answers lead to. */
        void pump() {
            // Loops until the queue is empty, because send calls into the app synchronously and
            // the app may write its next command before send returns. That command lands in
            // written and is answered in the same pump call. Traffic caused later, for example by
            // onStartCommand, needs another pump.
            while (!written.isEmpty()) {
                byte[] cmd = written.poll();
                int[] ints = new int[cmd.length];
                for (int i = 0; i < cmd.length; i++) {
                    // Masking maps Java's signed bytes to 0–255, the form FakeMeter.answer takes;
                    // without it a byte such as 0xA3 would arrive as -93.
                    ints[i] = cmd[i] & 0xFF;
                }
                // The code, and for monitor switch / config also the value: "4700", "3A02", "33".
                commands.add(ints[1] == 0x47 || ints[1] == 0x3A
                        ? String.format("%02X%02X", ints[1], ints[2]) : String.format("%02X", ints[1]));
                // A null reply means FakeMeter does not answer that command, so nothing is sent
                // and the loop moves on to the next queued write.
                int[] reply = meter.answer(ints);
                if (reply != null) {
                    send(reply);
                }
            }
        }

        /** One notification carrying these frames back to back. */
        void send(int[]... frames) {
            // The buffer size assumes every frame has the first frame's length. Every frame sent
            // here comes from FakeMeter.frame and is 8 bytes long, the length frameParsingRules
            // copies, so a 0x60 frame plus a 0x64 frame make a 16-byte notification.
            byte[] value = new byte[frames.length * frames[0].length];
            int n = 0;
            for (int[] f : frames) {
                for (int b : f) {
                    value[n++] = (byte) b;
                }
            }
            sendRaw(value);
        }

        void sendRaw(byte[] value) {
            // The value goes on the shared characteristic before the callback runs, because the
            // app reads the notification bytes from it.
            chr.setValue(value);
            // Runs synchronously, so when sendRaw returns the app has already parsed the frames
            // and sent its broadcasts; the tests assert straight after send for this reason.
            appCallback.onCharacteristicChanged(gatt, chr);
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            // Only the callbacks overridden here reach the app; each one passes its arguments
            // through unchanged.
            appCallback.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            appCallback.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            appCallback.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            // The bytes are cloned so the queued command stays intact even if the characteristic's
            // value changes with a later write. They are queued before the app hears the write
            // completed, because its handler may write the next command at once, and that command
            // must queue behind this one.
            written.add(c.getValue().clone());
            appCallback.onCharacteristicWrite(g, c, status);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt g, int rssi, int status) {
            appCallback.onReadRemoteRssi(g, rssi, status);
        }
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Grants both Bluetooth runtime permissions that the SDK 35 configuration checks, before
        // the app scans or connects.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The app finds the adapter on; without this, scanning and connecting would not start.
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(MAC);
        shadowOf(device).setName("O2 meter");
        // Marks MAC as the meter paired in slot 0, the one the service's timer looks for;
        // scanAndPairThenConnect clears it to start unpaired.
        SharePreferencesUtils.setValueToSharedPreferences(app, "BLE_PAIRED_METER_ADDR_0", MAC);
        // Clears earlier log lines so measurementServiceReadsMeter sees only its own SPO2 entries.
        ShadowLog.clear();
        resetStatics();
    }

    @After
    public void tearDown() throws Exception {
        // The timer has its own thread; cancelling it first keeps a late tick from touching the
        // fields that resetStatics clears next.
        if (MeterConnectionService.mTimer != null) {
            MeterConnectionService.mTimer.cancel();
        }
        resetStatics();
        // mainController is set only by startMainSignedIn, so it is null in tests that never open
        // MainActivity.
        AppHost.finish(mainController);
    }

    private ActivityController<MainActivity> mainController;

    /** A signed-in user on the app's first page (the sleep page), with the web-service stand-in. */
    private MainActivity startMainSignedIn() throws Exception {
        // The web-service stub starts and providers are installed before sign-in and before the
        // activity is built, because sign-in and the page's uploads go to them.
        WebServiceStub.start();
        AppHost.installProviders();
        AppHost.signIn("user@example.com");
        PreferenceKey.BLE_ShowHelp_Type = 1;
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the work the activity posted during setup, so the first page's fragments exist when
        // callers look them up by tag.
        shadowOf(Looper.getMainLooper()).idle();
        return mainController.get();
    }

    /** Signs in, then opens Settings and its meter pairing page. */
    private MeterPreferenceDialog openPairingPage() throws Exception {
        MainActivity main = startMainSignedIn();
        // Each click is followed by idle because fragment transactions run on the main looper; a
        // lookup by tag before that would find nothing.
        main.findViewById(R.id.btn_setting).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        SettingMainFragment settings = (SettingMainFragment) main.getSupportFragmentManager().findFragmentByTag(SettingMainFragment.TAG);
        settings.getView().findViewById(R.id.btn_pair_meter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Returns null if the pairing page did not open; callers assert it is not null.
        return (MeterPreferenceDialog) settings.getChildFragmentManager().findFragmentByTag("FRAGMENT_SETTING_METER");
    }

    /**
     * The services and constants keep their state in static fields, which the runner does not
     * reset between test methods. Every test therefore starts from these values, and tests that
     * need another mode or config set it themselves.
     */
    private static void resetStatics() {
        MeterConnectionService.mMeterConnectGatt = null;
        MeterConnectionService.mReTryConnectGatt = null;
        MeterConnectionService.mBluetoothStateReceiver = null;
        MeterConnectionService.mScreenStateReceiver = null;
        MeterConnectionService.mTimer = null;
        MeterConnectionService.mTimerTask = null;
        MeterConnectionService.sendDataCmd = null;
        MeterConnectionService.isConnectSendCmdFlag = false;
        MeterConnectionService.isMeterConnectSendFlag = false;
        MeterConnectionService.isTimerRunFlag = false;
        MeterConnectionService.isAlarmStart = false;
        MeterConnectionService.alarm_count = 0;
        MeterConnectionService.alarm_clock_sec = 0;
        MeterConnectionService.trigger_count = 0;
        MeterConnectionService.alarmPlayer = null;
        MeterConnectionService.sleepModeTestStart = false;
        MeterConnectionService.otherModeTestStart = false;
        MeterConnectionService.sleepModeTestAry = null;
        MeterConnectionService.RR_IntervalAry = null;
        MeterConnectionService.prev_rrdraw = 0;
        MeterConnectionService.meanBHR = 0;
        MeterConnectionService.saveRecordFlag = false;
        // An empty string, not null, matching the start state the service code reads.
        MeterConnectionService.SerialNumberStr = "";
        // Clears the waveform state through the service's own call, the same one the legacy-stack
        // test uses before each waveform check.
        MeterConnectionService.waveReset();
        // The start mode: with DEBUG_MODE the connect setup writes "3A02", and frameParsingRules
        // then finds config 0x02. Sleep tests switch to SLEEP_MODE explicitly.
        TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.DEBUG_MODE;
        TDLinkConst.projectNo = null;
        TDLinkConst.firmwareVersion = 0;
        TDLinkConst.Battery_Level = 0;
        TDLinkConst.connDeviceAddress = "";
        TDLinkConst.saveDeviceAddress = "";
        TDLinkConst.isConnectWait = false;
        TDLinkConst.isScanAddr = false;
        TDLinkConst.remote_lastUpDt = null;
        // The start config; only the commands the app writes during a test move it, for example to
        // 0x02 in debug setup or back to 0x04 for a sleep recording.
        BLEValueUtils.monitorConfig = 0x04;
        BLEValueUtils.SpO2_Point_Count = 0;
        MeasurementService.rx49ReadStart = false;
        MonitorMeterConnectionService.serviceMeterConnection = null;
        MonitorMeterConnectionService.sleepModeTestStart = false;
        MonitorMeterConnectionService.sleepModeTestAry = null;
    }


    /**
     * The service's own connection timer (first tick 0.5 s after onCreate) finds the paired meter
     * and opens a GATT link to it; the timer is then stopped so no further tick runs beside the
     * test, and the meter answers from here on.
     */
    private GattMeter connectMeter(FakeMeter meterSetup) throws InterruptedException {
        // Precondition: the service must already be created, because creating it is what starts
        // mTimer.
        assertNotNull("onCreate started the connection timer", MeterConnectionService.mTimer);
        // The timer ticks on a real thread that main-looper idling cannot advance. So this loop
        // polls wall time in 20 ms steps, for up to 5 s, until the client exists and
        // isMeterConnectSendFlag is set. If time runs out, the loop just ends and the
        // assertNotNull below fails.
        long end = System.currentTimeMillis() + 5000;
        while ((MeterConnectionService.mReTryConnectGatt == null || !MeterConnectionService.isMeterConnectSendFlag)
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Cancelling stops further ticks but not one already running; the 100 ms sleep lets such a
        // tick finish, and idle then runs whatever it posted to the main thread.
        MeterConnectionService.mTimer.cancel();
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        BluetoothGatt gatt = MeterConnectionService.mReTryConnectGatt;
        assertNotNull("the timer's check connects to the paired meter", gatt);
        GattMeter link = new GattMeter(gatt);
        // null keeps FakeMeter's defaults; otherwise only firmware and battery are copied, so the
        // 2500 mV meter in lowSpO2AlarmAndBatteryAlert differs from the default in battery alone.
        if (meterSetup != null) {
            link.meter.firmwareVersion = meterSetup.firmwareVersion;
            link.meter.batteryMv = meterSetup.batteryMv;
        }
        // Registers the device as connected on the GATT server profile before the link comes up,
        // so BluetoothManager reports it as connected if the app asks during setup.
        shadowOf((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE))
                .addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
        // connect makes the app discover services, enable notifications and begin setup; pump then
        // answers until the app stops writing, so identification is complete when this method
        // returns.
        link.connect();
        link.pump();
        return link;
    }

    /**
     * Scans every broadcast sent since the test began and keeps the matching ones in send order.
     * The history only grows, so tests take a size first and compare counts after it.
     */
    private List<Intent> broadcasts(String action) {
        List<Intent> result = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                result.add(i);
            }
        }
        return result;
    }

    private static int[] spo2Frame(int spo2, int piTenths, int pulse) {
        // PI is passed in tenths, so 12 is broadcast as "1.2"; the final byte is the same for
        // every reading frame built here.
        return FakeMeter.frame(0x61, spo2, piTenths, pulse, 0x03);
    }

    // Job: connect & identify a meter (date, serial, project code, firmware, monitor start).
    @Test
    public void connectAndIdentify() throws Exception {
        // Created but never started; create alone starts the connection timer that connectMeter
        // waits for.
        MeterConnectionService mcs = Robolectric.buildService(MeterConnectionService.class).create().get();
        GattMeter link = connectMeter(null);

        // Exactly one MeterConnectAction broadcast for the one connection.
        assertEquals(1, broadcasts("MeterConnectAction").size());
        // After setup, the client opened by the retry becomes the service's connected client.
        assertSame(link.gatt, MeterConnectionService.mMeterConnectGatt);
        // The full setup order is compared, so any added, dropped or reordered command fails the
        // test; "3A02" is the debug-mode config write.
        assertEquals(Arrays.asList("4700", "33", "28", "27", "24", "29", "4700", "3A02", "472F"),
                link.commands);
        // The project code, firmware and serial come from FakeMeter's default answers to the setup
        // commands above.
        assertEquals("3261", TDLinkConst.projectNo);
        assertEquals(8, TDLinkConst.firmwareVersion);
        assertEquals("123456789abcdef0", SharePreferencesUtils.getValueFromSharedPreferences(app, "Serial_Number", ""));
        assertEquals(0x2F, link.meter.monitorSwitch);
        // The flag is set while setup commands are being exchanged; cleared means the last answer
        // was handled.
        assertFalse("setup finished", MeterConnectionService.isConnectSendCmdFlag);

        // The user starts a sleep recording: the app switches mode and restarts the meter, now
        // reading the battery first.
        TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;
        // Called directly on the instance that owns the link, with startId 2. The SendStartCMD
        // extra makes the service restart the meter in the mode now selected.
        mcs.onStartCommand(new Intent(app, MeterConnectionService.class).putExtra("SendStartCMD", true), 0, 2);
        // Cleared so that only the restart's commands are compared.
        link.commands.clear();
        link.pump();
        assertEquals(Arrays.asList("4700", "46", "3A04", "478F"), link.commands);
        // 3088 is FakeMeter's default battery, above the alert level, so no BatteryAlert follows;
        // compare 2500 in lowSpO2AlarmAndBatteryAlert, which raises one.
        assertEquals(3088, TDLinkConst.Battery_Level);
        assertEquals(0, broadcasts("BatteryAlert").size());
        // Back to 0x04 because the restart wrote "3A04".
        assertEquals(0x04, BLEValueUtils.monitorConfig);
    }

    // Job: live reading; each 0x61 frame becomes a MEASURING broadcast for the data screen.
    @Test
    public void liveReading() throws Exception {
        Robolectric.buildService(MeterConnectionService.class).create();
        GattMeter link = connectMeter(null);
        // The service sets this during the connect, before any reading arrives.
        assertTrue(MeterConnectionService.saveRecordFlag);

        // Each send finishes parsing before it returns, so both broadcasts exist when the list is
        // read.
        link.send(spo2Frame(97, 12, 72));
        link.send(spo2Frame(96, 14, 74));

        List<Intent> m = broadcasts(MEASURING);
        assertEquals(2, m.size());
        // Values are sent as strings; the PI of 12 tenths becomes "1.2".
        assertEquals("97", m.get(0).getStringExtra("MEASUREMENT_SPO2"));
        assertEquals("72", m.get(0).getStringExtra("MEASUREMENT_HR"));
        assertEquals("1.2", m.get(0).getStringExtra("MEASUREMENT_PI"));
        // Empty because no sleep recording is running; sleep tests expect a clock such as
        // "00:04:00".
        assertEquals("", m.get(0).getStringExtra("MEASUREMENT_SLEEP_TIME"));
        assertEquals("96", m.get(1).getStringExtra("MEASUREMENT_SPO2"));
        assertEquals("1.3", m.get(1).getStringExtra("MEASUREMENT_PI")); // average of 1.2 and 1.4

        // An all-zero reading is shown as "--" in all three fields rather than as 0.
        link.send(spo2Frame(0, 0, 0)); // finger out
        Intent last = broadcasts(MEASURING).get(2);
        assertEquals("--", last.getStringExtra("MEASUREMENT_SPO2"));
        assertEquals("--", last.getStringExtra("MEASUREMENT_HR"));
        assertEquals("--", last.getStringExtra("MEASUREMENT_PI"));
    }

    // Job: low-SpO2 sleep alarm, and the low-battery alert before a sleep recording.
    @Test
    public void lowSpO2AlarmAndBatteryAlert() throws Exception {
        // Stored before the service is created, so the connect treats the recording as already
        // running and resumes it.
        SharePreferencesUtils.setValueToSharedPreferences(app, "SLEEP_MODE_TEST_START", true);
        // A free member (MEMBER_TYPE 0, as the web service answers) with the alarm switched on.
        SharePreferencesUtils.setValueToSharedPreferences(app, "alarmEnable", true);
        // Sleep mode is selected up front; with the recording flag above, the connect goes
        // straight to the sleep config.
        TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;

        MeterConnectionService mcs = Robolectric.buildService(MeterConnectionService.class).create().get();
        FakeMeter weak = new FakeMeter();
        weak.batteryMv = 2500; // below TDLinkConst.BAT_SLEEP_TH
        GattMeter link = connectMeter(weak);
        // A persisted sleep recording resumes with the config command alone.
        assertEquals(Arrays.asList("3A04", "478F"), link.commands);

        // Restarting the meter for the recording reads the battery: too low, alert.
        mcs.onStartCommand(new Intent(app, MeterConnectionService.class).putExtra("SendStartCMD", true), 0, 2);
        // Answers the restart, which reads the battery and finds 2500 mV.
        link.pump();
        assertEquals(2500, TDLinkConst.Battery_Level);
        // One alert for the one low reading of the battery.
        assertEquals(1, broadcasts("BatteryAlert").size());

        // The low-SpO2 alarm is a member feature: readings below the limit (90) for longer than
        // alarmSpo2Duration (10) raise none for a free member.
        for (int i = 0; i < 15; i++) {
            link.send(spo2Frame(88, 12, 70));
        }
        // Neither the static alarm flag nor any broadcast extra shows an alarm.
        assertFalse(MeterConnectionService.isAlarmStart);
        for (Intent i : broadcasts(MEASURING)) {
            assertFalse(i.hasExtra("MEASUREMENT_SLEEP_ALARM"));
        }
        // The sleep recording counts one second per reading.
        assertEquals(15L, SharePreferencesUtils.getValueFromSharedPreferences(app, "SLEEP_MODE_TEST_COUNT", 0L));
    }

    // Job: frame parsing rules of a notification.
    @Test
    public void frameParsingRules() throws Exception {
        // The instance is kept because the test later restarts the meter in sleep mode through it.
        MeterConnectionService mcs = Robolectric.buildService(MeterConnectionService.class).create().get();
        GattMeter link = connectMeter(null);
        // The connect may already have broadcast, so only broadcasts after this count are checked.
        int before = broadcasts(MEASURING).size();

        // Noise, a good frame, a frame with a bad checksum, a good frame, a short tail.
        int[] good1 = spo2Frame(97, 12, 72);
        // Flips the lowest bit of byte 7, the checksum byte that appendOneByteCheckSumToCmd adds,
        // so the frame is dropped even though its other bytes are valid.
        int[] bad = spo2Frame(60, 12, 72);
        bad[7] ^= 0x01;
        int[] good2 = spo2Frame(98, 12, 73);
        // Layout of the 32 bytes: 3 bytes of noise, then three 8-byte frames at offsets 3, 11 and
        // 19, then a lone byte at 27 with bytes 28 to 31 left at zero.
        byte[] value = new byte[3 + 24 + 5];
        // The noise includes 0x51 then 0x61, which look like the start of a reading frame; the
        // expected result shows the parser recovers and still takes good1.
        value[0] = 0x12;
        value[1] = 0x51;
        value[2] = 0x61;
        for (int i = 0; i < 8; i++) {
            value[3 + i] = (byte) good1[i];
            value[11 + i] = (byte) bad[i];
            value[19 + i] = (byte) good2[i];
        }
        // A start byte with no valid frame after it; it produces no broadcast and no error.
        value[27] = 0x51;
        link.sendRaw(value);
        List<Intent> m = broadcasts(MEASURING);
        // Exactly two new broadcasts: good1 and good2. The noise, the bad frame and the tail add
        // nothing.
        assertEquals(before + 2, m.size());
        assertEquals("97", m.get(before).getStringExtra("MEASUREMENT_SPO2"));
        assertEquals("98", m.get(before + 1).getStringExtra("MEASUREMENT_SPO2"));

        // Waveform in the debug mode the app set up (config 0x02, layout 2): each 0x60 frame is
        // two points, 0x64 frames are ignored.
        assertEquals(0x02, BLEValueUtils.monitorConfig);
        link.send(FakeMeter.frame(0x60, 0x45, 0x73, 0x34, 0x52));
        // One 0x60 frame adds two waveform points, so the count goes from 0 to 2; the lines below
        // pin their values and the wave index.
        assertEquals(2, BLEValueUtils.SpO2_Point_Count);
        assertEquals(0x234, BLEValueUtils.SpO2_IR_AC[0]);
        assertEquals(0x345, BLEValueUtils.SpO2_IR_AC[1]);
        assertEquals(5, BLEValueUtils.WaveIndex[0]);
        link.send(FakeMeter.frame(0x64, 0x45, 0x73, 0x34, 0x52));
        // In layout 2 a 0x64 frame is skipped, so the count stays at 2.
        assertEquals(2, BLEValueUtils.SpO2_Point_Count);

        // Sleep mode with firmware 8 sets config 0x04 (layout 4): a 0x60 + 0x64 pair in one
        // notification is two points; a 0x60 alone does not move the index.
        TDLinkConst.selectMode = TDLinkEnum.MeasurementMode.SLEEP_MODE;
        // A restart in sleep mode on firmware 8; pump answers it, and the app writes "3A04".
        mcs.onStartCommand(new Intent(app, MeterConnectionService.class).putExtra("SendStartCMD", true), 0, 2);
        link.pump();
        assertEquals(0x04, BLEValueUtils.monitorConfig);
        link.send(FakeMeter.frame(0x60, 0x46, 0x73, 0x35, 0x52), FakeMeter.frame(0x64, 0x47, 0x73, 0x36, 0x52));
        // Two frames in one notification add two points, moving the count from 2 to 4, so the new
        // values sit at indices 2 and 3.
        assertEquals(4, BLEValueUtils.SpO2_Point_Count);
        assertEquals(0x235, BLEValueUtils.SpO2_IR_AC[2]);
        assertEquals(0x346, BLEValueUtils.SpO2_IR_AC[3]);
        // In layout 4 the 0x64 frame fills the R array at the same index as the IR point from the
        // 0x60 frame.
        assertEquals(0x236, BLEValueUtils.SpO2_R_AC[2]);
        link.send(FakeMeter.frame(0x60, 0x46, 0x73, 0x35, 0x52));
        // Without its 0x64 partner, the 0x60 frame adds no point in layout 4.
        assertEquals(4, BLEValueUtils.SpO2_Point_Count);

        // RR intervals (HRV test running): both far above the reference 80 are replaced by it.
        MeterConnectionService.otherModeTestStart = true;
        MeterConnectionService.sleepModeTestAry = new ArrayList<SpO2DebugVO>();
        MeterConnectionService.RR_IntervalAry = new ArrayList<RRunitVO>();
        MeterConnectionService.prev_rrdraw = 80;
        link.send(FakeMeter.frame(0x61, 150, 160, 90, 0x80 | 60));
        // Plausible intervals pass unchanged.
        link.send(FakeMeter.frame(0x61, 100, 102, 90, 0x80 | 60));
        // Each RR frame adds two entries: 150 and 160 are replaced by 80, while 100 and 102 are
        // kept as they came.
        List<RRunitVO> rr = MeterConnectionService.RR_IntervalAry;
        assertEquals(4, rr.size());
        assertEquals(80, rr.get(0).getRR());
        assertEquals(80, rr.get(1).getRR());
        assertEquals(100, rr.get(2).getRR());
        assertEquals(102, rr.get(3).getRR());
        // One getRR broadcast for each of the two RR frames.
        assertEquals(2, broadcasts("com.taidoc.tdlink.po.getRR").size());
        // The reference moved on to 100, so 200 and 210 are outliers against it.
        link.send(FakeMeter.frame(0x61, 200, 210, 90, 0x80 | 60));
        // Checks the replacement against the new reference: 200 and 210 both become 100.
        assertEquals(100, rr.get(4).getRR());
        assertEquals(100, rr.get(5).getRR());
    }

    // The command checksum the app appends is the one its frame validation expects.
    @Test
    public void meterCmdChecksum() {
        // Eight templates from MeterCommandVO plus one literal, whose byte 2 is 10*32+9 = 329 and
        // does not fit in a byte.
        int[][] templates = {MeterCommandVO.cmdRequestProjectCode, MeterCommandVO.cmdRequestRecordNumber,
                MeterCommandVO.cmdRequestSerialNumber1, MeterCommandVO.cmdRequestSerialNumber2,
                MeterCommandVO.cmdgetRequestFirmwareVersionCMD, MeterCommandVO.cmdRequestBatStatus,
                MeterCommandVO.cmdSetMonitorSWStop, MeterCommandVO.cmdSetBLEStatus,
                {0x51, 0x33, 10 * 32 + 9, 49, 30, 22, 0xA3}}; // 9 October: byte 2 above 255
        for (int[] t : templates) {
            // Each 7-int template comes back with an eighth int, the checksum.
            int[] cmd = MeterCmdService.appendOneByteCheckSumToCmd(t);
            assertEquals(8, cmd.length);
            // Converted to bytes as they would go on the air; 329 becomes 0x49 here, so the
            // checksum must agree with the validator after truncation.
            byte[] bytes = new byte[8];
            for (int i = 0; i < 8; i++) {
                bytes[i] = (byte) cmd[i];
            }
            // The validator recomputes over the first 7 bytes, and its result must equal the
            // appended byte.
            assertEquals(BLEValueUtils.calculateCheckSum(bytes, 7), bytes[7]);
        }
        // Fixed expected values pin the checksum itself, not just the agreement between the two
        // methods.
        assertEquals(0x3B, MeterCmdService.appendOneByteCheckSumToCmd(MeterCommandVO.cmdSetMonitorSWStop)[7]);
        assertEquals(0xCA, MeterCmdService.appendOneByteCheckSumToCmd(new int[]{0x51, 0x47, 0x8F, 0, 0, 0, 0xA3})[7]);
    }

    // Job: the vendor-SDK path; MeasurementService reads a measurement from the meter over the
    // SDK connection.
    @Test
    public void measurementServiceReadsMeter() throws Exception {
        // A start before any connection was set ends at once and does not block the next one.
        ServiceController<MeasurementService> unset = Robolectric.buildService(MeasurementService.class).create();
        // No connection was ever set, so startMeasurement must end on its own; within 300 ms its
        // thread flag is already false, and the next start is not blocked.
        unset.get().startMeasurement();
        Thread.sleep(300);
        assertFalse(MeasurementService.sMeasurementThreadStarted);
        // Destroyed so that only the second service is left running.
        unset.destroy();

        MeasurementService ms = Robolectric.buildService(MeasurementService.class).create().get();
        // The connection posts to the main looper's handler; its meter is set to read SpO2 95 and
        // pulse 66.
        AndroidBluetoothConnection conn = ConnectionManager.createAndroidBluetoothConnection(new Handler(Looper.getMainLooper()));
        conn.getMeter().spo2 = 95;
        conn.getMeter().pulse = 66;
        ms.setMeterConnection(conn);
        ms.setBLEMode(true);
        ms.setMeterMACAddress(MAC);
        // Set before startMeasurement, which reads on its own thread.
        MeasurementService.rx49ReadStart = true;

        ms.startMeasurement();
        long end = System.currentTimeMillis() + 5000;
        // That thread runs in real time, so the loop polls for the first SPO2 log line for up to 5
        // s.
        while (ShadowLog.getLogsForTag("SPO2").isEmpty() && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // After the turn-off, the loop waits for the thread flag to clear, so the thread has ended
        // before the asserts run.
        MeasurementService.turnOffMeasurement(1);
        end = System.currentTimeMillis() + 5000;
        while (MeasurementService.sMeasurementThreadStarted && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        // Delivers what the thread posted to the main looper, including the MEASURING broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        // The log line is SpO2 and pulse joined by a colon.
        assertEquals("95:66", ShadowLog.getLogsForTag("SPO2").get(0).msg);
        assertTrue(conn.isConnected());
        java.util.Calendar now = java.util.Calendar.getInstance();
        int month = now.get(java.util.Calendar.MONTH) + 1;
        // Byte 0 is month*32 + day, cut to 8 bits. From month 8 on, month*32 is at least 256, so
        // its top bit is lost: month 10, day 9 gives 329, which becomes 73.
        assertEquals("meter clock set", (month * 32 + now.get(java.util.Calendar.DAY_OF_MONTH)) & 0xFF, conn.getMeter().clock[0]);
        // The lost bit is carried in byte 1, as (year − 2000) doubled plus 1 for months above 7.
        assertEquals((now.get(java.util.Calendar.YEAR) - 2000) * 2 + (month > 7 ? 1 : 0), conn.getMeter().clock[1]);
        assertEquals(1, broadcasts(MEASURING).size());
        // One broadcast, carrying the same "95:66" text as the log.
        assertEquals("95:66", broadcasts(MEASURING).get(0).getStringExtra(MeasurementService.MEASUREMENT_RECORDS));
        // The thread has ended after the turn-off.
        assertFalse(MeasurementService.sMeasurementThreadStarted);
    }

    // Job (legacy SDK stack): MonitorMeterConnectionService finds the paired meter in a scan,
    // links up over the SDK connection, starts the meter and passes on its readings; a
    // MeterStartAction then lets ReadDataTask read the meter's data.
    @Test
    public void monitorServiceConnectsAndReadDataTaskReadsMeter() throws Exception {
        // startCommand makes the service create its SDK connection and keep it in the static
        // serviceMeterConnection.
        MonitorMeterConnectionService svc = Robolectric.buildService(MonitorMeterConnectionService.class).create().startCommand(0, 1).get();
        final AndroidBluetoothConnection conn = MonitorMeterConnectionService.serviceMeterConnection;
        assertNotNull(conn);

        // Delivers a scan result for the paired device, at RSSI -50, to every callback the service
        // registered.
        for (ScanCallback cb : shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks()) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        // The link does not come up inside onScanResult, so the test waits for the broadcast.
        waitFor(() -> !broadcasts("MeterConnectAction").isEmpty());
        assertEquals(1, broadcasts("MeterConnectAction").size());
        assertEquals(MAC, TDLinkConst.connDeviceAddress);
        assertTrue(conn.isConnected());
        // The bring attempt's thread ends once its lookup is done.
        java.lang.reflect.Field bring = MonitorMeterConnectionService.class.getDeclaredField("mV4BringThread");
        bring.setAccessible(true);
        waitFor(() -> bring.get(svc) != null);
        ((Thread) bring.get(svc)).join(2000);
        assertFalse(((Thread) bring.get(svc)).isAlive());

        // 1.7 s after the link the service stops and configures the meter (debug mode).
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(3088, TDLinkConst.Battery_Level);
        assertEquals(0x02, conn.getMeter().monitorConfig);
        assertEquals(0x2F, conn.getMeter().monitorSwitch);

        // realtimeFrame is FakeMeter's default reading, broadcast as 97, 72 and 1.2.
        conn.notifyFromMeter(conn.getMeter().realtimeFrame());
        shadowOf(Looper.getMainLooper()).idle();
        List<Intent> m = broadcasts(MEASURING);
        assertEquals(1, m.size());
        assertEquals("97", m.get(0).getStringExtra("MEASUREMENT_SPO2"));
        assertEquals("72", m.get(0).getStringExtra("MEASUREMENT_HR"));
        assertEquals("1.2", m.get(0).getStringExtra("MEASUREMENT_PI"));
        // The broadcast is limited to the app's own package.
        assertEquals(app.getPackageName(), m.get(0).getPackage());

        // Waveform bytes of 0x80 and above: a realtime sample (layout 1), then an R pair (layout 4).
        MonitorMeterConnectionService.waveReset();
        BLEValueUtils.monitorConfig = 0x01;
        conn.notifyFromMeter(FakeMeter.frame(0x60, 0x85, 0x93, 0xF4, 0xA2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x385, BLEValueUtils.SpO2_IR_AC[0]);
        // The realtime value 9 is the high nibble of 0x93, the byte whose low nibble gives the 3
        // in IR 0x385.
        assertEquals(9, BLEValueUtils.mode_realtime[0]);
        assertEquals(0x2F4, BLEValueUtils.SpO2_R_AC[0]);
        MonitorMeterConnectionService.waveReset();
        BLEValueUtils.monitorConfig = 0x04;
        conn.notifyFromMeter(FakeMeter.frame(0x64, 0x85, 0x93, 0xF4, 0xA2));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0x2F4, BLEValueUtils.SpO2_R_AC[0]);
        // In layout 4 one 0x64 frame fills two R points, 0x2F4 and 0x385, from the same bytes that
        // gave IR and R in layout 1.
        assertEquals(0x385, BLEValueUtils.SpO2_R_AC[1]);
        // Sleep mode: an R-R packet before any reading starts the record list.
        MonitorMeterConnectionService.sleepModeTestStart = true;
        conn.notifyFromMeter(FakeMeter.frame(0x61, 100, 102, 90, 0x80 | 60));
        shadowOf(Looper.getMainLooper()).idle();
        // The first RR frame creates the record list with one entry, even though no reading came
        // before it.
        assertEquals(1, MonitorMeterConnectionService.sleepModeTestAry.size());
        // The library reports a link made by listen mode; no activity was given to the service.
        java.lang.reflect.Field handler = MonitorMeterConnectionService.class.getDeclaredField("mMeterConnectionHandler");
        handler.setAccessible(true);
        ((Handler) handler.get(svc)).obtainMessage(1, 4, 0).sendToTarget();
        // Lets the handler process the message before the broadcast below.
        shadowOf(Looper.getMainLooper()).idle();

        // Addressed to the app's package so its receiver picks it up.
        app.sendBroadcast(new Intent(MeterConnectReceiver.MeterStartAction).setPackage(app.getPackageName()));
        // The record number is written last, so its key appearing means the read has finished.
        waitFor(() -> SharePreferencesUtils.checkSharedPreferencesKey(app, "BLE_RCODER_NUMBER"));
        assertEquals(MAC, TDLinkConst.saveDeviceAddress);
        // 2 records, with serial, project and firmware read in the same pass.
        assertEquals(2, SharePreferencesUtils.getValueFromSharedPreferences(app, "BLE_RCODER_NUMBER", -1));
        assertEquals("123456789abcdef0", SharePreferencesUtils.getValueFromSharedPreferences(app, "Serial_Number", ""));
        assertEquals("3261", TDLinkConst.projectNo);
        assertEquals(8, TDLinkConst.firmwareVersion);
    }

    // The legacy stack's scan retry loop: it scans again after Bluetooth is switched off and on,
    // and it ends with the service.
    @Test
    public void monitorServiceScanLoopFollowsBluetoothAndService() throws Exception {
        // A static flag, reset in finally so later tests do not inherit it.
        MainActivity.sOnResume = true;
        try {
            ServiceController<MonitorMeterConnectionService> svc = Robolectric.buildService(MonitorMeterConnectionService.class).create().startCommand(0, 1);
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            // startCommand begins scanning at once.
            assertTrue(TDLinkConst.isScanAddr);
            shadowOf(adapter).setEnabled(false);
            // With the adapter off, 2 s of looper time are enough for the loop to stop scanning.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
            assertFalse(TDLinkConst.isScanAddr);
            shadowOf(adapter).setEnabled(true);
            // Turning the adapter on alone is not enough; the state-change broadcast is what makes
            // the service scan again.
            app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_ON));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(TDLinkConst.isScanAddr);

            // Destroying the service removes its scan callback.
            svc.destroy();
            assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
            // 6 s of looper time pass and no retry registers a scan again.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6000));
            assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().isEmpty());
        } finally {
            MainActivity.sOnResume = false;
        }
    }

    // BLEService: a scan given a period ends after it; each connect closes the previous GATT client.
    @Test
    public void bleServiceScanPeriodAndConnect() {
        BLEService ble = new BLEService(app);
        // The scan is given a 10000 ms period.
        ble.DeviceScan(info -> { }, 10000);
        android.bluetooth.le.BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        assertFalse(shadowOf(scanner).getScanCallbacks().isEmpty());
        // Advancing the looper by exactly that period stops the scan.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10000));
        assertTrue(shadowOf(scanner).getScanCallbacks().isEmpty());

        ble.connect(MAC);
        // Two connects to the same address create two clients; the first is closed by the time the
        // second exists.
        ble.connect(MAC);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        assertEquals(2, gatts.size());
        assertTrue(shadowOf(gatts.get(0)).isClosed());
    }

    // Job: the sleep page shows the live reading and keeps one single-point record per
    // connection, which also goes to the server.
    @Test
    public void dataPageShowsLiveReadingAndSavesOneRecord() throws Exception {
        MainActivity main = startMainSignedIn();
        String userId = SharePreferencesUtils.getValueFromSharedPreferences(app, "USER_ID", "").toString();
        // The sleep page is the first page, found under its tag.
        DataFragment page = (DataFragment) main.getSupportFragmentManager().findFragmentByTag("DataFragment");
        assertNotNull(page);

        Robolectric.buildService(MeterConnectionService.class).create();
        GattMeter link = connectMeter(null);
        // Lets the page take the connect broadcast.
        shadowOf(Looper.getMainLooper()).idle();

        link.send(spo2Frame(97, 12, 72));
        shadowOf(Looper.getMainLooper()).idle();
        // Each reading appears in the page's three text fields once the looper has delivered the
        // broadcast.
        assertEquals("97", ((TextView) page.getView().findViewById(R.id.tv_value)).getText().toString());
        assertEquals("72", ((TextView) page.getView().findViewById(R.id.tv_hr)).getText().toString());
        assertEquals("1.2", ((TextView) page.getView().findViewById(R.id.tv_pi)).getText().toString());

        link.send(spo2Frame(96, 14, 74));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("96", ((TextView) page.getView().findViewById(R.id.tv_value)).getText().toString());

        // Reads back the stored records of measure type "7".
        List<MedicalRecord> saved = new MedicalRecordDao(DbHelper.getDbHelper(app).openDb())
                .findMedicalRecordByMeasureType("7", false, -1);
        // Two readings but a single record, holding the first reading: 97, 72 and 1.2.
        assertEquals(1, saved.size());
        assertEquals(97, saved.get(0).getValue1(), 0);
        assertEquals(72, saved.get(0).getValue3(), 0);
        assertEquals(1.2, saved.get(0).getValue4(), 1e-9);
        // The upload finishes off the test thread, so the test waits for the stub's count.
        waitFor(() -> WebServiceStub.singleO2Count(userId) == 1);
        assertEquals(1, WebServiceStub.singleO2Count(userId));
    }

    // Job: keep-alive during a sleep recording; the alarm tick re-arms itself and restarts the
    // meter service, the reminder alarm shows a notification, and KeepBleService restarts the
    // meter service through its StrongService binder.
    @Test
    public void keepAliveDuringSleepRecording() throws Exception {
        // A recording running with the app in the background is the case the alarm tick handles.
        SharePreferencesUtils.setValueToSharedPreferences(app, "SLEEP_MODE_TEST_START", true);
        SharePreferencesUtils.setValueToSharedPreferences(app, "ISBecameBackground", true);
        AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);

        // The receiver is called directly instead of waiting for an alarm to fire.
        new AlarmManagerReceiver().onReceive(app, new Intent(app, AlarmManagerReceiver.class).setAction("com.alarm.action"));
        ShadowAlarmManager.ScheduledAlarm next = shadowOf(am).getNextScheduledAlarm();
        assertNotNull("next tick armed", next);
        // The next tick is an elapsed-realtime wakeup alarm with the same action, so the ticks
        // keep going.
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, next.getType());
        assertEquals("com.alarm.action", shadowOf(next.operation).getSavedIntent().getAction());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification 0 appears because no meter has connected in this test.
        assertNotNull("status notification while disconnected", shadowOf(nm).getNotification(0));
        assertEquals("com.cyrobex.tdlink.o2", shadowOf(nm).getNotification(0).getChannelId());
        // The tick also starts MeterConnectionService.
        Intent started = shadowOf(app).getNextStartedService();
        assertNotNull(started);
        assertEquals(MeterConnectionService.class.getName(), started.getComponent().getClassName());

        new AlarmManagerReceiver().onReceive(app, new Intent(app, AlarmManagerReceiver.class).setAction("com.alarm.sleep"));
        // The sleep reminder uses id 2 and its own channel, separate from the status notification.
        Notification reminder = shadowOf(nm).getNotification(2);
        assertNotNull(reminder);
        assertEquals("channel_sleep", reminder.getChannelId());

        KeepBleService keep = Robolectric.buildService(KeepBleService.class).create().get();
        // Creating KeepBleService starts the meter service.
        started = shadowOf(app).getNextStartedService();
        assertNotNull("KeepBleService starts the meter service", started);
        assertEquals(MeterConnectionService.class.getName(), started.getComponent().getClassName());
        IBinder binder = keep.onBind(new Intent(app, KeepBleService.class));
        // The binder is itself the StrongService, and asBinder returns the same object.
        StrongService strong = (StrongService) binder;
        assertSame(binder, strong.asBinder());
        // stopService stops MeterConnectionService, which shows up as the next stopped service.
        strong.stopService();
        assertEquals(MeterConnectionService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // The meter service going down mid-recording posts the same status notification.
        nm.cancelAll();
        Robolectric.buildService(MeterConnectionService.class).create().destroy();
        assertEquals("com.cyrobex.tdlink.o2", shadowOf(nm).getNotification(0).getChannelId());
    }

    // Job: scan for and pair a meter from the settings, then the service connects to it.
    @Test
    public void scanAndPairThenConnect() throws Exception {
        // Removes the pairing so the page opens with no meter.
        SharePreferencesUtils.setValueToSharedPreferences(app, "BLE_PAIRED_METER_ADDR_0", null);
        shadowOf(device).setName("CYROBEX PO200");
        MeterPreferenceDialog pairing = openPairingPage();
        assertNotNull(pairing);

        // The callbacks are copied now, because the scan may stop and empty the shadow's list
        // later.
        pairing.getView().findViewById(R.id.btn_search).performClick();
        List<ScanCallback> scans = new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getScanCallbacks());
        assertFalse("search started a scan", scans.isEmpty());
        shadowOf(Looper.getMainLooper()).idle();
        for (ScanCallback cb : scans) {
            cb.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(device, null, -50, 0));
        }
        // The scan reads the name; by the time the page takes the report it reads null.
        shadowOf(Looper.getMainLooper()).runOneTask();
        shadowOf(device).setName(null);
        // 1.1 s lets the page collect results and show the list dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));

        SearchMeterDialog found = (SearchMeterDialog) pairing.getParentFragmentManager().findFragmentByTag(SearchMeterDialog.TAG);
        assertNotNull("found meters are offered", found);
        ListView list = found.getView().findViewById(R.id.lv_content);
        BaseAdapter rows = (BaseAdapter) list.getAdapter();
        // The device appears once, under the name read during the scan.
        assertEquals(1, rows.getCount());
        android.view.View row = rows.getView(0, null, list);
        assertEquals("CYROBEX PO200", ((TextView) row.findViewById(R.id.tv_sleep_title)).getText().toString());
        // The row's button picks this meter for the save below.
        row.findViewById(R.id.btn_del).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        // Leaving asks to save; yes stores the meter and starts the meter service.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the save the positive button triggered.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MAC, SharePreferencesUtils.getValueFromSharedPreferences(app, "BLE_PAIRED_METER_ADDR_0", ""));
        assertEquals("CYROBEX PO200", SharePreferencesUtils.getValueFromSharedPreferences(app, "BLE_PAIRED_METER_NAME_0", ""));
        // The flag is set when pairing completes; the service clears it when it handles the new
        // pairing.
        assertTrue(TDLinkConst.isPairDeviceComplete);
        Intent start = null;
        // The loop drains the started-service queue and keeps the last start of
        // MeterConnectionService.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (MeterConnectionService.class.getName().equals(i.getComponent().getClassName())) {
                start = i;
            }
        }
        assertNotNull("meter service started", start);

        // The service checks the new pairing at once and connects.
        Robolectric.buildService(MeterConnectionService.class, start).create().startCommand(0, 1);
        // Cancelled at once, so only startCommand's own check made the connection and no timer
        // tick runs.
        MeterConnectionService.mTimer.cancel();
        // The service consumed the flag when it checked the new pairing.
        assertFalse(TDLinkConst.isPairDeviceComplete);
        BluetoothGatt gatt = MeterConnectionService.mReTryConnectGatt;
        assertNotNull(gatt);
        assertEquals(MAC, gatt.getDevice().getAddress());
        GattMeter link = new GattMeter(gatt);
        link.connect();
        link.pump();
        // The app runs the same identification as with a meter paired in setUp.
        assertEquals(1, broadcasts("MeterConnectAction").size());
        assertEquals("3261", TDLinkConst.projectNo);
    }

    // Job: the pairing page's search. Stopped by the button or by the app going to the background,
    // its scan stays off; back again, the search restarts and a removal not yet saved is kept.
    @Test
    public void pairingSearchStopsAndUnsavedEditsOutliveBackground() throws Exception {
        // Gives the slot-0 meter a name, with MAC from setUp as its address.
        SharePreferencesUtils.setValueToSharedPreferences(app, "BLE_PAIRED_METER_NAME_0", "O2 meter");
        MeterPreferenceDialog pairing = openPairingPage();
        org.robolectric.shadows.ShadowBluetoothLeScanner scanner = shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner());
        // With a meter already paired, the page starts searching on open.
        assertFalse("a paired meter starts the search", scanner.getScanCallbacks().isEmpty());

        android.view.View search = pairing.getView().findViewById(R.id.btn_search);
        search.performClick(); // stop, nothing found, a polling pass queued
        // 3 s let the queued polling pass run; no scan is started again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(scanner.getScanCallbacks().isEmpty());

        ListView list = pairing.getView().findViewById(R.id.lv_content);
        // Removes row 0, then starts the search again and sends the app to the background.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btn_del).performClick();
        search.performClick();
        mainController.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // The background stop turns the scan off.
        assertTrue("no scan while in the background", scanner.getScanCallbacks().isEmpty());
        mainController.start().resume();
        assertFalse("the search starts again", scanner.getScanCallbacks().isEmpty());
        // The removal was not saved and still holds after coming back.
        assertEquals(0, list.getAdapter().getCount());

        // Back ends the search, back again asks to save the removal.
        pairing.getView().findViewById(R.id.btn_back).performClick();
        // The first back ends the search; the second finds the unsaved removal and asks to save
        // it.
        pairing.getView().findViewById(R.id.btn_back).performClick();
        assertEquals(app.getString(R.string.saveandleave), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    // Job: overnight sleep recording; every 240 readings the recording is backed up to a file.
    @Test
    public void sleepRecordingIsBackedUpEvery240Readings() throws Exception {
        // Both recording flags are stored before the service starts, so the connect selects
        // SLEEP_MODE.
        SharePreferencesUtils.setValueToSharedPreferences(app, "SLEEP_MODE_TEST_START", true);
        SharePreferencesUtils.setValueToSharedPreferences(app, "MEASURE_TEST_START", true);
        Robolectric.buildService(MeterConnectionService.class).create();
        GattMeter link = connectMeter(null);
        assertEquals(TDLinkEnum.MeasurementMode.SLEEP_MODE, TDLinkConst.selectMode);

        // The backup file is created only at the 240th reading.
        java.io.File backup = new java.io.File(app.getExternalFilesDir(null), "Spo2File/spo2_backup.txt");
        // 239 readings, plus one RR frame whenever i is a multiple of 10: i = 0, 10, …, 230 gives
        // 24 RR frames.
        for (int i = 0; i < 239; i++) {
            link.send(spo2Frame(96, 12, 70));
            if (i % 10 == 0) {
                link.send(FakeMeter.frame(0x61, 100, 102, 90, 0x80 | 60));
            }
        }
        assertFalse(backup.exists());
        // Each reading and each RR frame adds one entry: 239 + 24 = 263.
        assertEquals(239 + 24, MeterConnectionService.sleepModeTestAry.size());
        // The 240th reading writes the backup and empties the list.
        link.send(spo2Frame(96, 12, 70));
        assertTrue("backup written at 240 s", backup.exists());
        assertTrue(backup.length() > 0);
        assertEquals(0, MeterConnectionService.sleepModeTestAry.size());
        assertEquals(240L, SharePreferencesUtils.getValueFromSharedPreferences(app, "SLEEP_MODE_TEST_COUNT", 0L));
        Intent last = broadcasts(MEASURING).get(broadcasts(MEASURING).size() - 1);
        // The clock is the reading count: 240 s shows as "00:04:00".
        assertEquals("00:04:00", last.getStringExtra("MEASUREMENT_SLEEP_TIME"));
    }

    // Job: sleep recording from the sleep page; start, readings, a note and stop write the S file
    // (with the W waveform and N note files), upload them and open the report.
    @Test
    public void sleepRecordingStartStopWritesAndUploadsFiles() throws Exception {
        MainActivity main = startMainSignedIn();
        String userId = SharePreferencesUtils.getValueFromSharedPreferences(app, "USER_ID", "").toString();
        DataFragment page = (DataFragment) main.getSupportFragmentManager().findFragmentByTag("DataFragment");
        // Built directly, so start requests from the page are only recorded and are passed to this
        // instance by hand.
        MeterConnectionService mcs = Robolectric.buildService(MeterConnectionService.class).create().get();
        GattMeter link = connectMeter(null);
        android.view.View startStop = page.getView().findViewById(R.id.ib_import);

        // Start sets the recording flag and switches the button to "Stop".
        startStop.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue((Boolean) SharePreferencesUtils.getValueFromSharedPreferences(app, "SLEEP_MODE_TEST_START", false));
        assertEquals("Stop", ((LabelledImageButton) startStop).getWord());
        // Passes on only the starts that carry SendStartCMD; the others are dropped.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (i.getBooleanExtra("SendStartCMD", false)) {
                mcs.onStartCommand(i, 0, 2); // the page restarts the meter in sleep mode
            }
        }
        link.pump();
        // Sleep config 0x04 after the restart.
        assertEquals(0x04, BLEValueUtils.monitorConfig);

        // Two readings and one RR frame; these become the three lines of the S file.
        link.send(spo2Frame(97, 12, 72));
        link.send(spo2Frame(96, 14, 74));
        link.send(FakeMeter.frame(0x61, 100, 102, 90, 0x80 | 60));

        // The page's 1 s recording clock (a java.util.Timer) keeps the waveform from minute 2 to
        // minute 4; it is moved on to those minutes instead of waiting for them.
        java.lang.reflect.Field clock = DataFragment.class.getDeclaredField("recordedSec");
        clock.setAccessible(true);
        clock.setInt(page, 119);
        waitFor(() -> MeterConnectionService.isSavePPG);
        // Two 0x60 and 0x64 pairs are sent while the waveform is being saved.
        link.send(FakeMeter.frame(0x60, 0x46, 0x73, 0x35, 0x52), FakeMeter.frame(0x64, 0x47, 0x73, 0x36, 0x52));
        link.send(FakeMeter.frame(0x60, 0x10, 0x71, 0x20, 0x71), FakeMeter.frame(0x64, 0x11, 0x71, 0x21, 0x71));
        java.io.File dir = new java.io.File(app.getExternalFilesDir(null), "Spo2File");
        // At 239 the next tick reaches 240, which ends the waveform window and writes
        // ppg_backup.txt.
        clock.setInt(page, 239);
        waitFor(() -> new java.io.File(dir, "ppg_backup.txt").exists());

        ((TextView) page.getView().findViewById(R.id.edit_sleep)).setText("slept well\nwoke once");
        // The S file is named from START_Record_TIME to the minute.
        long lastReading = (Long) SharePreferencesUtils.getValueFromSharedPreferences(app, "START_Record_TIME", 0L);
        String sName = "S" + new java.text.SimpleDateFormat("yyyyMMddHHmm").format(new java.util.Date(lastReading)) + ".txt";
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the button is off for 3 s
        // The button is enabled again after its 3 s off period, so the click below stops the
        // recording.
        assertTrue(startStop.isEnabled());
        startStop.performClick();
        assertFalse((Boolean) SharePreferencesUtils.getValueFromSharedPreferences(app, "SLEEP_MODE_TEST_START", true));
        assertEquals("Start", ((LabelledImageButton) startStop).getWord());

        java.io.File sFile = new java.io.File(dir, sName);
        List<String> lines = java.nio.file.Files.readAllLines(sFile.toPath());
        // One line per reading or RR frame, in the order sent, with an index first and a number of
        // up to six digits last.
        assertEquals(3, lines.size());
        // Readings carry SpO2, pulse and PI in tenths; the RR line carries 100, 102, 90 and the 60
        // from 0x80 | 60.
        assertTrue(lines.get(0), lines.get(0).matches("0, 3, 0, 97, 72, 12, 0, 0, 0, 0, 0, \\d{1,6}"));
        assertTrue(lines.get(1), lines.get(1).matches("1, 3, 0, 96, 74, 14, 0, 0, 0, 0, 0, \\d{1,6}"));
        assertTrue(lines.get(2), lines.get(2).matches("2, 0, 0, 0, 0, 0, 1, 100, 102, 90, 60, \\d{1,6}"));
        String note = new String(java.nio.file.Files.readAllBytes(new java.io.File(dir, "N" + sName).toPath()), "UTF-8");
        // The note's line break is written as CRLF.
        assertTrue(note, note.endsWith("\r\nslept well\r\nwoke once"));

        // The uploads run off the test thread, so the test waits until both W and N files reach
        // the stub.
        waitFor(() -> WebServiceStub.storedFile(userId, "W" + sName) != null
                && WebServiceStub.storedFile(userId, "N" + sName) != null);
        // 565 and 838 are 0x235 and 0x346, and 288 and 272 are 0x120 and 0x110: the IR values of
        // the two 0x60 frames, in decimal.
        assertEquals(Arrays.asList("565", "838", "288", "272"),
                java.nio.file.Files.readAllLines(new java.io.File(dir, "W" + sName).toPath()));
        // The uploaded S file is byte for byte the local one.
        assertTrue(Arrays.equals(java.nio.file.Files.readAllBytes(sFile.toPath()), WebServiceStub.storedFile(userId, sName)));
        // The sync list gets an entry that starts with the S file name.
        waitFor(() -> WebServiceStub.syncList(userId).stream().anyMatch(l -> l.startsWith(sName)));
        assertTrue(WebServiceStub.syncList(userId).stream().anyMatch(l -> l.startsWith(sName)));

        org.robolectric.shadows.ShadowActivity.IntentForResult report = null;
        // Drains the started activities and keeps the ReportAct one, if any.
        for (org.robolectric.shadows.ShadowActivity.IntentForResult r; (r = shadowOf(main).getNextStartedActivityForResult()) != null; ) {
            if (r.intent.getComponent() != null && ReportAct.class.getName().equals(r.intent.getComponent().getClassName())) {
                report = r;
            }
        }
        assertNotNull("the report opens after the upload", report);
        assertEquals(9, report.requestCode);
        // Request code 9; the file name is passed without ".txt".
        assertEquals(sName.substring(0, sName.indexOf('.')), report.intent.getStringExtra("sleep_file_name"));
    }
}
