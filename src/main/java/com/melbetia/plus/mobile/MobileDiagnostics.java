/*
 * Saves a report of the most recent uncaught crash to a file in the app's private files directory
 * and can later copy it to the clipboard. install() replaces the process-wide default handler and
 * then passes each crash on to the handler it replaced. copy() reads the same file name back,
 * capped in length, and reports the outcome with a toast.
 */
package com.melbetia.plus.mobile;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

final class MobileDiagnostics {
    static void install(Context context) {
        // Captured before the replacement is set, so the new handler can pass the crash on to it.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        File file = new File(context.getFilesDir(), "last-mobile-crash.txt");
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // FileWriter without append truncates the file, so only the latest crash is kept.
            try (PrintWriter out = new PrintWriter(new FileWriter(file))) {
                out.println("Melbetia+ Mobile 1.12.0 / Android " + Build.VERSION.RELEASE);
                out.println(Build.MANUFACTURER + " " + Build.MODEL);
                Throwable current = error;
                int depth = 0;
                // Writes up to 8 throwables from the cause chain, with up to 40 frames each. The
                // check lines++ >= 40 is false for the counts 0 to 39, so 40 frames are printed
                // and the loop stops at the 41st.
                while (current != null && depth < 8) {
                    out.println(current.getClass().getName());
                    int lines = 0;
                    for (StackTraceElement frame : current.getStackTrace()) {
                        if (lines++ >= 40) {
                            break;
                        }
                        out.println("  at " + frame);
                    }
                    current = current.getCause();
                    depth++;
                }
            } catch (IOException ignored) {
            }
            // Without a previous handler the process is killed, so it does not keep running after
            // an uncaught exception.
            if (previous != null) {
                previous.uncaughtException(thread, error);
            } else {
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    static void copy(Context context) {
        File file = new File(context.getFilesDir(), "last-mobile-crash.txt");
        // A missing file means no crash has been written to this path.
        if (!file.exists()) {
            Toast.makeText(context, "No crash report recorded by this version", Toast.LENGTH_LONG).show();
            return;
        }
        try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
            StringBuilder text = new StringBuilder();
            String line;
            // The length is checked before each append, so the result can pass 24000 by one line.
            // At 23990 characters, a further 50-character line gives 24041 characters, and reading
            // then stops.
            while ((line = reader.readLine()) != null && text.length() < 24000) {
                text.append(line).append('\n');
            }
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboard.setPrimaryClip(ClipData.newPlainText("Melbetia crash report", text.toString()));
            Toast.makeText(context, "Crash report copied", Toast.LENGTH_LONG).show();
        } catch (IOException e) {
            Toast.makeText(context, "Could not read the crash report", Toast.LENGTH_LONG).show();
        }
    }
}
