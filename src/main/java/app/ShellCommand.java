package app;

import java.io.BufferedReader;
import java.io.InputStreamReader;

/**
 * Shell commands for the service: run() through the root shell (su), runShell() as the app.
 * Each returns the command's output; without su the output is empty.
 */
public class ShellCommand {

    public static String run(String command) {
        return exec("su", command);
    }

    public static String runShell(String command) {
        return exec("sh", command);
    }

    static String exec(String shell, String command) {
        StringBuilder out = new StringBuilder();
        Process process = null;
        try {
            process = new ProcessBuilder(shell, "-c", command).redirectErrorStream(true).start();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    out.append(line).append('\n');
                }
            }
            process.waitFor();
        } catch (Exception ignored) {
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        return out.toString();
    }
}
