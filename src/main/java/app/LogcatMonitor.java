/*
 * Starts a logcat process filtered to the tags the current mode watches, and hands its output
 * stream to a LogcatReaderThread for parsing. The command is picked from AppContext and
 * DeviceUtils flags in a fixed priority order, and root mode runs it through su. stop shuts down
 * the stream, the thread and the process. It is called when startup fails and by the reader thread
 * when the stream ends, after which the reader installs a fresh monitor, so monitoring restarts
 * itself.
 */
package app;

import android.os.Build;

import java.io.BufferedReader;
import java.io.InputStream;
import java.util.Scanner;

public final class LogcatMonitor {
    /**
     * reader and scanner are set by the reader thread according to the mode, so that thread can
     * close whichever one it opened.
     */
    public BufferedReader reader;
    public Scanner scanner;
    /**
     * Set by stop and cleared by the reader thread when it starts; the plain Scanner loop checks
     * it before each line.
     */
    public boolean stopped;
    public LogcatReaderThread thread;
    public Process process;
    public InputStream input;

    public LogcatMonitor() {
        // When disabled, no thread or process is created and the constructor goes straight to
        // stop.
        if (!AppContext.disabled) {
            this.thread = new LogcatReaderThread(this);
            try {
                // Root mode only covers the two elmyra cases; when neither applies, no process is
                // started.
                if (AppContext.rootMode) {
                    if (AppContext.elmyraMode) {
                        // -s limits output to the named tags, and -T with a count starts from only
                        // that many recent lines, so older entries are not replayed.
                        this.process = new ProcessBuilder(
                                "su",
                                "-c",
                                "logcat",
                                "-s",
                                "Elmyra/ElmyraService",
                                "-s",
                                "OSLO",
                                "-T",
                                "1")
                                .redirectErrorStream(true)
                                .start();
                    } else if (DeviceUtils.usesElmyraService()) {
                        this.process = new ProcessBuilder(
                                "su",
                                "-c",
                                "logcat",
                                "-s",
                                "Elmyra/ElmyraService",
                                "-T",
                                "1")
                                .redirectErrorStream(true)
                                .start();
                    }
                } else if (AppContext.inputReaderMode) {
                    // A tag with the :D suffix is shown at debug level and above.
                    this.process = new ProcessBuilder("logcat", "-s",
                            "InputReader:D",
                            "WindowManager:D",
                            "-T",
                            "1")
                            .redirectErrorStream(true)
                            .start();
                } else if (AppContext.windowManagerMode) {
                    this.process = new ProcessBuilder(
                            "logcat",
                            "-s",
                            "WindowManager:D",
                            "-T",
                            "1")
                            .redirectErrorStream(true)
                            .start();
                } else if (DeviceUtils.usesExternalKeyBox()) {
                    // Device names containing SM-N960 get their own tag filter.
                    if (Build.DEVICE.contains("SM-N960")) {
                        this.process = new ProcessBuilder(
                                "logcat",
                                "-s",
                                "BCL@CoreSvc",
                                "-T",
                                "0")
                                .redirectErrorStream(true)
                                .start();
                    } else {
                        this.process = new ProcessBuilder(
                                "logcat",
                                "-s",
                                "ExternalKeyBox",
                                "-T",
                                "0")
                                .redirectErrorStream(true)
                                .start();
                    }
                } else if (AppContext.elmyraMode) {
                    this.process = new ProcessBuilder(
                            "logcat",
                            "-s",
                            "Elmyra/ElmyraService",
                            "-s",
                            "OSLO",
                            "-T",
                            "0")
                            .redirectErrorStream(true)
                            .start();
                } else if (DeviceUtils.usesElmyraService()) {
                    this.process = new ProcessBuilder(
                            "logcat",
                            "-s",
                            "Elmyra/ElmyraService",
                            "-T",
                            "0")
                            .redirectErrorStream(true)
                            .start();
                }
                // redirectErrorStream merged stderr into this stream. If no branch above started a
                // process, process is still null, this line throws, and the catch leads to stop().
                this.input = this.process.getInputStream();
                // The thread starts only after input is set, because run reads that field straight
                // away.
                this.thread.start();
                return;
            } catch (Exception e) {
            }
        }
        this.stop();
    }

    public final void stop() {
        // Each step has its own try, so one failure does not skip the steps after it. When the
        // monitor is disabled, for example, thread is null and only the isAlive call throws.
        Thread thread = this.thread;
        try {
            if (this.input != null) {
                this.input.close();
            }
        } catch (Exception e) {
        }
        try {
            if (thread.isAlive()) {
                thread.interrupt();
            }
        } catch (Exception e) {
        }
        try {
            if (this.process != null) {
                this.process.destroy();
            }
        } catch (Exception e) {
        }
        this.stopped = true;
    }
}
