/*
 * Reads the monitor's logcat stream line by line and turns it into events for
 * AppContext.lineListener. Input-reader lines become "703" press and release events, and
 * window-manager lines become "999" events. Elmyra lines are reduced to a direction keyword or the
 * trigger text, and in any other mode each line is forwarded unchanged. When the stream ends or
 * reading throws, the thread closes its reader, stops the monitor and assigns a new LogcatMonitor
 * to AppContext.monitor, which starts a new thread. It shares the stopped, reader and scanner
 * fields with its LogcatMonitor.
 */
package app;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Scanner;

public final class LogcatReaderThread extends Thread {
    public final LogcatMonitor owner;

    public LogcatReaderThread(LogcatMonitor logcatMonitor) {
        this.owner = logcatMonitor;
    }

    @Override
    public final void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_FOREGROUND);

        LogcatMonitor monitor = this.owner;
        // The check just below can therefore only fail if stop runs on another thread in between.
        monitor.stopped = false;
        try {
            try {
                if (!monitor.stopped) {
                    if (monitor.input != null) {
                        String state = "";
                        String line;
                        if (AppContext.inputReaderMode) {
                            monitor.reader = new BufferedReader(new InputStreamReader(monitor.input));
                            // lastEventTime and fresh persist across lines. fresh is set by an
                            // "Input event(" line and stays set across non-matching lines, because
                            // continue skips the reset at the bottom of the loop.
                            long lastEventTime = 0L;
                            boolean fresh = false;
                            boolean pressed = false;
                            while ((line = monitor.reader.readLine()) != null) {
                                try {
                                    if (line.contains("Input event(")) {
                                        int indexOf = line.indexOf("=");
                                        // The state is the single character after the first '=' on
                                        // the event line.
                                        state = line.substring(indexOf + 1, indexOf + 2);
                                        // Events closer than 60 ms to the previous one are ignored.
                                        fresh = System.currentTimeMillis() - lastEventTime >= 60L;
                                        lastEventTime = System.currentTimeMillis();
                                    }
                                    // Only an intercept line with result -1 that follows a fresh
                                    // event is acted on. Every other line loops back without
                                    // clearing fresh.
                                    if (!fresh || !(line.contains("interceptKeyTi s_result = -1")
                                            || line.contains("interceptKeyTi s_result=-1")
                                            || line.contains("interceptKeyTi interceptKeyResult=-1"))) {
                                        continue;
                                    }
                                    // A release is reported only after a reported press. Example:
                                    // states 1 then 0 emit "703 1" then "703 0", while a lone 0
                                    // emits nothing.
                                    if (state.equals("0") && pressed) {
                                        AppContext.lineListener.onLine("703 " + state);
                                        pressed = false;
                                    } else if (!state.equals("1")) {
                                        pressed = false;
                                    } else {
                                        try {
                                            AppContext.lineListener.onLine("703 " + state);
                                        } catch (Exception ignored) {
                                        }
                                        pressed = true;
                                    }
                                } catch (Exception ignored) {
                                }
                                // Reached only after a line passed the filter, so each fresh event
                                // triggers at most one action.
                                fresh = false;
                            }
                        } else if (AppContext.windowManagerMode) {
                            monitor.reader = new BufferedReader(new InputStreamReader(monitor.input));
                            boolean pressed = false;
                            while ((line = monitor.reader.readLine()) != null) {
                                try {
                                    if (line.contains("interceptKeyTq keycode=165")) {
                                        int indexOf = line.indexOf("down=");
                                        // The state is the letter after "down=", "t" or "f"; lines
                                        // without the keycode are skipped.
                                        state = line.substring(indexOf + 5, indexOf + 6);
                                    } else {
                                        continue;
                                    }
                                    // As in the input-reader branch, a release is sent only after
                                    // a press. Every "t" line sends "999 1", so a repeated down
                                    // line sends it again.
                                    if (state.equals("f") && pressed) {
                                        AppContext.lineListener.onLine("999 0");
                                        pressed = false;
                                    } else if (state.equals("t")) {
                                        pressed = true;
                                        AppContext.lineListener.onLine("999 1");
                                    } else {
                                        pressed = false;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else if (AppContext.elmyraMode) {
                            monitor.reader = new BufferedReader(new InputStreamReader(monitor.input));
                            while ((line = monitor.reader.readLine()) != null) {
                                try {
                                    // Checks run in this order, so a line containing several
                                    // keywords forwards only the first match among EAST, WEST,
                                    // NORTH, SOUTH and the trigger text.
                                    if (line.contains("EAST")) {
                                        AppContext.lineListener.onLine("EAST");
                                    } else if (line.contains("WEST")) {
                                        AppContext.lineListener.onLine("WEST");
                                    } else if (line.contains("NORTH")) {
                                        AppContext.lineListener.onLine("NORTH");
                                    } else if (line.contains("SOUTH")) {
                                        AppContext.lineListener.onLine("SOUTH");
                                    } else if (line.contains("Triggering LaunchOpa")) {
                                        AppContext.lineListener.onLine("Triggering LaunchOpa");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } else {
                            // This loop also stops early once stopped is set, which the other
                            // loops do not check.
                            for (monitor.scanner = new Scanner(monitor.input); !monitor.stopped && monitor.scanner.hasNextLine(); ) {
                                try {
                                    String line2 = monitor.scanner.nextLine();
                                    AppContext.lineListener.onLine(line2);
                                } catch (Exception ignored) {
                                }
                            }
                        }
                    }
                    // Reached when the stream ends. stop closes the input and destroys the process
                    // before the restart below.
                    monitor.stop();
                }
            } catch (Exception e) {
                // An exception while reading stops the monitor, and control then still falls
                // through to the restart below.
                monitor.stop();
            } catch (Throwable t) {
                // For throwables that are not exceptions, the same cleanup and restart run here,
                // and the throwable is then rethrown, skipping the code after this try.
                try {
                    if (monitor.reader != null) {
                        monitor.reader.close();
                    }
                    if (monitor.scanner != null) {
                        monitor.scanner.close();
                    }
                    monitor.stop();
                    AppContext.monitor = new LogcatMonitor();
                } catch (Exception ignored) {
                }
                throw t;
            }

            // The stream has ended: release it and start a new monitor.
            if (monitor.reader != null) {
                monitor.reader.close();
            }

            if (monitor.scanner != null) {
                monitor.scanner.close();
            }

            monitor.stop();
            // The new monitor starts its own process and thread, so this thread can end while
            // monitoring continues.
            AppContext.monitor = new LogcatMonitor();
        } catch (Exception e) {
        }
        // These closes and the stop below act on the old monitor, not the one now held in
        // AppContext.monitor; any failure in them is caught.
        try {
            if (monitor.reader != null) {
                monitor.reader.close();
            }
            if (monitor.scanner != null) {
                monitor.scanner.close();
            }
        } catch (Exception e) {
        }
        monitor.stop();
    }
}
