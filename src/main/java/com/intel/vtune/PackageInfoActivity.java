/*
 * Answers a one-shot query written to cmd.txt in this app's data directory and writes the answer
 * to out.txt beside it. onCreate reads the first whitespace-separated token. The word all dumps
 * the name, label, debuggable flag and system flag of every installed application; any other token
 * is taken as a package name, and that package's first listed activity is written. Both methods
 * build the same output path and replace the file's contents. A missing or empty command file only
 * logs, and no output is written.
 */
package com.intel.vtune;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.util.List;
import java.util.Scanner;

public class PackageInfoActivity extends Activity {

    private static final String CMD_FILE = "/cmd.txt";
    private static final String OUT_FILE = "/out.txt";
    private static final String CMD_LIST_ALL = "all";

    private static final String COM_INTEL_VTUNE = "com.intel.vtune";

    /**
     * Writes activities[0] of the package, or the text null when the package has no activities or
     * is not installed, because println of a null String prints null.
     */
    protected void getLaunchActivityForPackage(String targetPackageName) {
        String targetActivityName = null;
        final PackageManager packageManager = getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(targetPackageName, PackageManager.GET_ACTIVITIES);
            if (packageInfo.activities == null) {
                Log.d(COM_INTEL_VTUNE, "activity = null");
            } else {
                targetActivityName = packageInfo.activities[0].name;
                Log.d(COM_INTEL_VTUNE, "activity = " + targetActivityName);
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // The path is the data directory plus /data/ plus this package name, e.g.
        // /data/data/com.intel.vtune/out.txt.
        final String outputFileName = Environment.getDataDirectory().getPath() +
                "/data/" + getPackageName() + OUT_FILE;
        try {
            PrintWriter pw = new PrintWriter(outputFileName);
            pw.println(targetActivityName);
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    protected void getInfoForAllPackages() {

        final String outputFileName = Environment.getDataDirectory().getPath() +
                "/data/" + getPackageName() + OUT_FILE;
        final PackageManager pm = getPackageManager();
        List<ApplicationInfo> packages = null;

        try {
            packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
            PrintWriter pw = new PrintWriter(outputFileName);
            for (ApplicationInfo packageInfo: packages) {
                final String packageName = packageInfo.packageName;
                final String appName = pm.getApplicationLabel(packageInfo).toString();
                // The flag bits are tested with a mask, so other bits set in flags do not affect
                // either result.
                final boolean isDebuggable = ((packageInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
                final boolean isSystem = ((packageInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
                Log.d(COM_INTEL_VTUNE, "Package name: " + packageName);
                Log.d(COM_INTEL_VTUNE, "App name: " + appName);
                Log.d(COM_INTEL_VTUNE, "Debuggable: " + isDebuggable);
                Log.d(COM_INTEL_VTUNE, "System: " + isSystem);
                // The added newline plus println leave a blank line after each field, so each
                // application takes eight lines.
                pw.println("Package name: " + packageName + "\n");
                pw.println("App name: " + appName + "\n");
                pw.println("Debuggable: " + isDebuggable + "\n");
                pw.println("System: " + isSystem + "\n");
            }
            pw.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final String cmdFileName = Environment.getDataDirectory().getPath() +
                "/data/" + getPackageName() + CMD_FILE;
        Log.d(COM_INTEL_VTUNE, cmdFileName);

        File cmdFile = new File(cmdFileName);
        try {
            // Scanner.next returns only the first token; e.g. a file whose first line is
            // com.example.app extra yields com.example.app, and the rest is ignored.
            Scanner fin = new Scanner(cmdFile);
            if (fin.hasNext()) {
                final String targetPackageName = fin.next();
                fin.close();
                // The comparison is exact and case-sensitive, so ALL is treated as a package name.
                if (targetPackageName.equals(CMD_LIST_ALL)) {
                    Log.d(COM_INTEL_VTUNE, "Get info for all packages.");
                    getInfoForAllPackages();
                } else {
                    Log.d(COM_INTEL_VTUNE, "Target package: " + targetPackageName);
                    getLaunchActivityForPackage(targetPackageName);
                }
            } else {
                Log.d(COM_INTEL_VTUNE, cmdFileName + " is empty.");
                fin.close();
            }
        } catch (FileNotFoundException e1) {
            e1.printStackTrace();
        }
    }
}
