/*
 * Runs logcat as a child process to capture the device log, spots crash stack traces that pass
 * through this app's package, and turns captured lines into a plain-text report that is written to
 * external storage or handed to an email app. collectLog fills whatever list it is given, and
 * collect fills the shared mLastLogs list. saveLog, sendLog and the no-argument getReportText read
 * that list, so collect must run before them for the report to hold any log lines. A report is a
 * header (space for a description, plus phone, CPU and process info) followed by the app version,
 * the current date-time and the log lines. SharedPreferences store which crash lines have already
 * been seen: hasForceCloseHappened marks them, while checkPrevForceClose only reads them.
 */
package org.opencv.samples.mirroredcamera;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LogCollector {
    public static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private static final String LOG_TAG = LogCollector.class.getSimpleName();

    private Context mContext;
    private String sDefaultFormat = "threadtime";
    private ArrayList<String> mLastLogs;
    private String mPackageName;
    private Pattern mPattern;
    private SharedPreferences mPrefs;

    public LogCollector(Context pContext) {
        mContext = pContext;
        mPackageName = mContext.getPackageName();

        // Matches an AndroidRuntime error line whose "at" frame starts with this package. Dots in
        // the package name are escaped so they match only a literal dot. Group 1 captures
        // everything before "E/", which in "time" format is the line's timestamp prefix, so it
        // serves as a per-crash key in mPrefs.
        String stackTracePattern = String.format("(.*)E\\/AndroidRuntime\\(\\s*\\d+\\)\\:\\s*at\\s%s.*", mPackageName.replace(".", "\\."));

        mPattern = Pattern.compile(stackTracePattern);
        mPrefs = mContext.getSharedPreferences("LogCollector", Context.MODE_PRIVATE);
        mLastLogs = new ArrayList<String>();
    }

    /**
     * Clears result first, so a failed or empty run never leaves earlier lines behind. It then
     * runs "logcat -d -v format [-b buffer] [specs...]". The -d flag makes logcat dump the current
     * log and exit, so the readLine loop reaches end of stream and returns. If reading throws,
     * result keeps the lines read so far.
     */
    private void collectLog(List<String> result, String format, String buffer, String[] filterSpecs) {

        result.clear();

        ArrayList<String> command = new ArrayList<>();

        if (format == null) {
            format = sDefaultFormat;
        }
        command.add("-v");
        command.add(format);
        if (buffer != null) {
            command.add("-b");
            command.add(buffer);    // alternate log buffer
        }
        if (filterSpecs != null) {
            for (String filterSpec : filterSpecs) {
                command.add(filterSpec);        // filter specs
            }
        }

        BufferedReader bufferedReader;
        String stringLine = "";
        Process process = null;
        try {
            ArrayList<String> commandLine = new ArrayList<>();
            commandLine.add("logcat");
            commandLine.add("-d");
            commandLine.addAll(command);

            // The array form passes each argument to logcat as-is, so a filter spec like "*:V" is
            // not split or expanded by a shell.
            process = Runtime.getRuntime().exec(commandLine.toArray(new String[0]));
            bufferedReader = new BufferedReader(
                    new InputStreamReader(process.getInputStream()));

            while ((stringLine = bufferedReader.readLine()) != null) {
                result.add(stringLine);
            }
        } catch (IOException pE) {
            Log.e(LOG_TAG, String.format("collectAndSendLog failed - format:%s, buffer:%s, filterSpecs:%s", format, buffer, filterSpecs), pE);
        } finally {
            // destroy also closes the process's streams, which the reader wraps.
            if (process != null) process.destroy();
        }
    }

    /**
     * Tries to grant the log-reading permission through su, and continues even if that fails. It
     * then captures every priority ("*:V") in long format and writes the result to a "_monitor"
     * file, which saveLogToFile replaces on each call.
     */
    public void monitor() {
        ArrayList<String> logs = new ArrayList<>();
        String[] filterSpecs = {"*:V"};

        try {
            // The single-string exec splits on whitespace, so "su" is started with "pm", "grant",
            // the package and the permission as its arguments.
            Runtime.getRuntime().exec("su pm grant " + "com.mosaic.facecorrectordonateedition" + " android.permission.READ_LOGS");
        } catch (IOException e) {
            Log.e(LOG_TAG, ("pm grant " + "com.mosaic.facecorrectordonateedition" + " android.permission.READ_LOGS"), e);
        }

        collectLog(logs, "long", null, filterSpecs);
        saveLogToFile("com.mosaic.facecorrectordonateedition" + "_monitor.txt", logs);

    }

    /**
     * Writes nothing when data is empty. Any exception while writing is caught here and the method
     * simply returns.
     */
    public void saveLogToFile(String FileName, ArrayList<String> data) {

        if (data.size() > 0) {
            StringBuilder buffer = new StringBuilder();
            try {
                final File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + FileName);

                if (!logFile.getParentFile().exists()) {
                    // create the folders if they don't exist
                    logFile.getParentFile().mkdirs();
                }
                // Deleting first means the branch below always runs, so the file is recreated with
                // a fresh header (using an empty preface) on every call, rather than appended to.
                if (logFile.exists())
                    logFile.delete();

                if (!logFile.exists()) {
                    // file doesn't exists, so create
                    logFile.createNewFile();
                    buffer.append(getReportHeader(""));
                }


                buffer.append(getReportText(data));

                //BufferedWriter for performance, true to set append to file flag
                FileWriter fileWriter = new FileWriter(logFile, true);
                BufferedWriter buf = new BufferedWriter(fileWriter);
                buf.write(buffer.toString());
                buf.flush();
                buf.close();
                fileWriter.close();

            } catch (Exception e) {
            }
        }

    }

    /**
     * Scans only error-priority lines in "time" format. Each matching line whose key is not yet
     * stored sets the result to true and is stored with commit, which writes synchronously.
     * Because the loop does not stop at the first hit, every new crash line is marked, and a
     * second call over the same log returns false.
     */
    public boolean hasForceCloseHappened() {
        String[] filterSpecs = {"*:E"};

        List<String> logs = new ArrayList<>();

        collectLog(logs, "time", null, filterSpecs);
        if (logs.size() > 0) {
            boolean result = false;
            for (String data : logs) {
                Matcher match = mPattern.matcher(data);
                if (match.matches()) {

                    boolean handled = mPrefs.getBoolean(match.group(1), false);
                    if (!handled) {
                        result = true;
                        mPrefs.edit().putBoolean(match.group(1), true).commit();
                    }
                }
            }
            return result;
        } else {
            return false;
        }
    }

    /**
     * Runs the same scan as hasForceCloseHappened but never writes preferences, so calling it does
     * not consume the pending crashes.
     */
    public boolean checkPrevForceClose() {
        String[] filterSpecs = {"*:E"};

        List<String> logs = new ArrayList<>();

        collectLog(logs, "time", null, filterSpecs);
        if (logs.size() > 0) {
            boolean result = false;
            for (String data : logs) {
                Matcher match = mPattern.matcher(data);
                if (match.matches()) {

                    boolean handled = mPrefs.getBoolean(match.group(1), false);
                    if (!handled) {
                        result = true;
                    }
                }
            }
            return result;
        } else {
            return false;
        }
    }


    private String collectPIDAppNames() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);

        // get a list of running app processes
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();

        // collect the information about
        // each process
        String Result = "Process Info:\n";
        // Appends one "pid<TAB>name" line per running process.
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            try {
                // get the PID
                Result += String.valueOf(process.pid) + "\t";
                // get the process name
                Result += process.processName + "\n";

            } catch (Exception ex)
            {

            }

        }
        return Result;
    }


    private String collectPhoneInfo() {
        String Result = "Phone Info:\n";

        // Lists the build fields one per line, e.g. "SDK_INT:" followed by the device's API level.
        Result += String.format("BRAND:%s\nDEVICE:%s\nBOARD:%s\nDISPLAY:%s\nMODEL:%s\nPRODUCT:%s\nRELEASE:%s\nSDK_INT:%s\n", Build.BRAND, Build.DEVICE, Build.BOARD, Build.DISPLAY, Build.MODEL, Build.PRODUCT, Build.VERSION.RELEASE, android.os.Build.VERSION.SDK_INT);

        return Result;

    }

    private String collectCPUInfo() {
        String Result = "CPU Info:\n";


        try {
            // Reads /proc/cpuinfo through cat in chunks of up to 1024 bytes, decoding each chunk
            // with the default charset. If the process cannot start or reading fails, only the
            // "CPU Info:" heading is returned.
            String[] DATA = {"cat", "/proc/cpuinfo"};
            ProcessBuilder processBuilder = new ProcessBuilder(DATA);
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                Result += new String(buffer, 0, read);
            }
            inputStream.close();
            process.destroy();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return Result;

    }

    /**
     * Uses the default "threadtime" format, the default buffer and no filter. Returns true when at
     * least one line was captured.
     */
    public boolean collect() {
        collectLog(mLastLogs, null, null, null);

        if (mLastLogs.size() > 0)
            return true;

        return false;
    }

    private String getReportHeader(String pPreface) {

        StringBuilder preface = new StringBuilder(pPreface).append(LINE_SEPARATOR);
        // After the preface comes a prompt, followed by five empty lines that leave room for the
        // user to describe the problem.
        preface.append(LINE_SEPARATOR).append("What problem?");

        // blank space for the user's description
        preface.append(LINE_SEPARATOR);
        preface.append(LINE_SEPARATOR);
        preface.append(LINE_SEPARATOR);
        preface.append(LINE_SEPARATOR);
        preface.append(LINE_SEPARATOR);


        preface.append(LINE_SEPARATOR).append(collectPhoneInfo());
        preface.append(LINE_SEPARATOR).append(collectCPUInfo()).append(LINE_SEPARATOR);
        preface.append(LINE_SEPARATOR).append(collectPIDAppNames()).append(LINE_SEPARATOR).append(LINE_SEPARATOR);

        return preface.toString();
    }

    private String getReportPrevSessionsText() {
        // Reads the same file that saveLog appends to. Lines are rejoined with '\n' rather than
        // LINE_SEPARATOR. The method returns "" when the file is absent, which sendLog uses to
        // decide whether to build a fresh header.
        final File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "com.mosaic.facecorrectordonateedition" + "_log.txt");

        if (logFile.exists()) {
            StringBuilder text = new StringBuilder();

            try (BufferedReader br = new BufferedReader(new FileReader(logFile))) {
                String line;

                while ((line = br.readLine()) != null) {
                    text.append(line);
                    text.append('\n');
                }
            } catch (IOException e) {
            }

            return text.toString();
        }

        return "";
    }

    private String getReportText() {
        return getReportText(mLastLogs);
    }

    /**
     * The version line is skipped if the package lookup fails. Each log line is preceded by a
     * separator, so the output ends without a trailing newline.
     */
    private String getReportText(ArrayList<String> pLastlogs) {
        StringBuilder result = new StringBuilder().append(LINE_SEPARATOR).append(LINE_SEPARATOR);
        try {
            PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            result.append(pi.versionName).append(LINE_SEPARATOR);
        } catch (PackageManager.NameNotFoundException e) {
        }

        result.append(DateFormat.getDateTimeInstance().format(new Date())).append(LINE_SEPARATOR).append(LINE_SEPARATOR);

        result.append("Logs:").append(LINE_SEPARATOR);
        if (pLastlogs.size() > 0) {
            for (String data : pLastlogs) {
                result.append(LINE_SEPARATOR).append(data);
            }
        }

        return result.toString();
    }

    public void sendLog(String pReceiver, String pSubject, String pPreface) {
        final Uri data = Uri.parse("mailto:" + pReceiver);

        StringBuilder text = new StringBuilder();
        // Saved report text takes precedence. The preface only appears in a newly built header,
        // which happens when no saved log file exists (or it reads as empty). The current
        // mLastLogs section is appended in both cases.
        String report = getReportPrevSessionsText();
        if (report.length() == 0) {
            report = getReportHeader(pPreface);
        }

        text.append(report);
        text.append(getReportText());

        String newText = text.toString();

        // ACTION_SENDTO with a mailto URI is handled by email apps. If nothing can handle it,
        // startActivity throws ActivityNotFoundException.
        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, data);

        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, pSubject);

        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, newText);

        mContext.startActivity(emailIntent);

    }

    /**
     * Does nothing when collect has not yet captured any lines. The header, including the preface,
     * is written only when this call creates the file; later calls add just another version, date
     * and log section.
     */
    public void saveLog(String pPreface) {

        if (mLastLogs.size() > 0) {
            StringBuilder buffer = new StringBuilder();
            try {
                final File logFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + "com.mosaic.facecorrectordonateedition" + "_log.txt");

                if (!logFile.getParentFile().exists()) {
                    // create the folders if they don't exist
                    logFile.getParentFile().mkdirs();
                }

                if (!logFile.exists()) {
                    // file doesn't exists, so create
                    logFile.createNewFile();
                    buffer.append(getReportHeader(pPreface));
                }

                buffer.append(getReportText());

                //BufferedWriter for performance, true to set append to file flag
                FileWriter fileWriter = new FileWriter(logFile, true);
                BufferedWriter buf = new BufferedWriter(fileWriter);
                buf.write(buffer.toString());
                buf.flush();
                buf.close();
                fileWriter.close();

            } catch (Exception e) {
            }

        }
    }


}
