/*
 * Drives crash reporting end to end under Robolectric. Each test writes fake lines as the device
 * log, then either opens the alignment screen or calls LogCollector directly. It then checks the
 * dialogs, mail intent, toast and saved files that follow. AsyncTasks run inline on the calling
 * thread, so collection is done once the looper has been idled. The log is deleted after each
 * test, so a crash line written in one test cannot open a report in the next.
 */
package org.opencv.samples.mirroredcamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The crash report on the alignment screen, and LogCollector's other calls. */
@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    /**
     * System.getenv returns null when LOGCAT_FILE is unset, and new File(null) throws a
     * NullPointerException, so the class cannot initialise without that variable.
     */
    private static final File LOG = new File(System.getenv("LOGCAT_FILE"));
    /**
     * An info line from another process. It must never count as a crash, and the monitor test uses
     * it to check ordering.
     */
    private static final String INFO = "12-16 10:00:00.000 I/ActivityManager(  512): Start proc";

    @Before
    public void runTasksInline() {
        // Runs each AsyncTask on the calling thread, so work the screen posts finishes without a
        // background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void clearLog() {
        // Removing the log after each test keeps one test's crash from showing a report in the
        // next.
        LOG.delete();
    }

    private static void deviceLog(String... lines) throws Exception {
        // Overwrites the whole file rather than appending, and ends the last line with a newline.
        // For example, deviceLog(INFO, crash(t)) leaves exactly two complete lines.
        Files.write(LOG.toPath(), String.join("\n", lines).concat("\n").getBytes(StandardCharsets.UTF_8));
    }

    private static String crash(String time) {
        // An AndroidRuntime error line whose stack frame is in this app's package. The time
        // argument makes each crash distinct, so a later crash can be told from an earlier one.
        return "12-16 " + time + " E/AndroidRuntime( 1234): \tat org.opencv.samples.mirroredcamera.MainActivity.onCreate(MainActivity.java:42)";
    }

    /** Opens the alignment screen on a fresh dialog record. */
    private static FotoResultActivity open() {
        // Clears the record of shown dialogs, so getLatestAlertDialog returns null unless this
        // screen opened a report.
        ShadowAlertDialog.reset();
        return Robolectric.buildActivity(FotoResultActivity.class).setup().get();
    }

    /** Answers Yes on the report dialog and returns the list of what to do with the log. */
    private static AlertDialog collect(FotoResultActivity foto) {
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // 100 ms of looper time lets the inline collection finish and the next dialog appear.
        Screens.idle(100);
        // The progress dialog must be the last managed dialog shown. The AlertDialog returned
        // afterwards is the action list that follows it.
        assertEquals(FotoResultActivity.DIALOG_PROGRESS_COLLECTING_LOG, (int) shadowOf(foto).getLastShownDialogId());
        assertTrue(shadowOf(foto).getDialogById(FotoResultActivity.DIALOG_PROGRESS_COLLECTING_LOG) instanceof android.app.ProgressDialog);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String read(String name) throws Exception {
        return new String(Files.readAllBytes(Screens.file(name).toPath()), StandardCharsets.UTF_8);
    }

    private static String saved() throws Exception {
        return read("com.mosaic.facecorrectordonateedition_log.txt");
    }

    @Test
    public void unhandledCrashBringsReportThatIsSentSavedOrCancelled() throws Exception {
        deviceLog(INFO, crash("10:00:01.000"));
        FotoResultActivity foto = open();
        AlertDialog report = ShadowAlertDialog.getLatestAlertDialog();
        // The report message starts with the crash string resource; more text may follow it.
        assertTrue(shadowOf(report).getMessage().toString().startsWith(foto.getString(R.string.logcollector_crashed)));
        AlertDialog actions = collect(foto);
        assertEquals("Send", shadowOf(actions).getItems()[0].toString());
        // Item 0 sends by mail. The intent carries a mailto address, a fixed subject, and a body
        // holding the prompt header and the crash line.
        shadowOf(actions).clickOnItem(0);
        Intent mail = shadowOf(foto).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:support@mail.example", mail.getDataString());
        assertEquals("Face Control Error Log", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("What problem?"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains(crash("10:00:01.000")));

        // Reopening with the same log shows no report, so a crash once sent no longer triggers
        // one.
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        for (String time : new String[] { "10:00:02.000", "10:00:03.000" }) {
            deviceLog(INFO, crash(time));
            // Item 1 saves to a file. The expected toast is the resource with its placeholder
            // filled in with the package name.
            shadowOf(collect(open())).clickOnItem(1);
            assertEquals(foto.getString(R.string.logcollector_file_stored).replace("${applicationId}",
                    "org.opencv.samples.mirroredcamera"), ShadowToast.getTextOfLatestToast());
            assertTrue(saved().contains(crash(time)));
        }
        // After two saves the header appears only once in the saved file.
        assertEquals(saved().indexOf("What problem?"), saved().lastIndexOf("What problem?"));

        deviceLog(INFO, crash("10:00:04.000"));
        String before = saved();
        FotoResultActivity cancelled = open();
        // Item 2 cancels: nothing is started and the saved file keeps its earlier content.
        shadowOf(collect(cancelled)).clickOnItem(2);
        assertNull(shadowOf(cancelled).getNextStartedActivity());
        assertEquals(before, saved());
    }

    @Test
    public void logEmptyByTheTimeOfYesShowsFailure() throws Exception {
        deviceLog(crash("10:00:01.000"));
        FotoResultActivity foto = open();
        // The log is removed after the report appears but before Yes. Collection then finds
        // nothing, and the failure dialog is shown instead of the action list.
        LOG.delete();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Screens.idle(100);
        assertEquals(FotoResultActivity.DIALOG_FAILED_TO_COLLECT_LOGS, (int) shadowOf(foto).getLastShownDialogId());
    }

    @Test
    public void noCrashInTheLogShowsNoReport() throws Exception {
        // An AndroidRuntime line whose frame is outside this app's package does not count as a
        // crash.
        deviceLog(INFO, "12-16 10:00:01.000 E/AndroidRuntime( 1234): \tat com.other.App.run(App.java:1)");
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void monitorWritesWholeLogAfterHeader() throws Exception {
        deviceLog(INFO, crash("10:00:01.000"));
        new LogCollector(RuntimeEnvironment.getApplication()).monitor();
        String monitor = read("com.mosaic.facecorrectordonateedition_monitor.txt");
        // The header comes before the first log line and the crash line is kept, so the monitor
        // file holds the whole log after its header.
        assertTrue(monitor.indexOf("What problem?") < monitor.indexOf(INFO));
        assertTrue(monitor.contains(crash("10:00:01.000")));
    }

    @Test
    public void checkPrevForceCloseLeavesCrashUnhandled() throws Exception {
        LogCollector collector = new LogCollector(RuntimeEnvironment.getApplication());
        // With no log file present, no crash is found.
        assertFalse(collector.checkPrevForceClose());
        deviceLog(INFO, crash("10:00:01.000"));
        // Checking twice still reports the crash, so checkPrevForceClose alone does not mark it
        // handled. hasForceCloseHappened does, and afterwards both calls return false for the same
        // log.
        assertTrue(collector.checkPrevForceClose());
        assertTrue(collector.checkPrevForceClose());
        assertTrue(collector.hasForceCloseHappened());
        assertFalse(collector.checkPrevForceClose());
        assertFalse(collector.hasForceCloseHappened());
    }
}
