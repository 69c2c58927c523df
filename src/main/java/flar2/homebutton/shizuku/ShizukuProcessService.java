/*
 * Does the stub's work inside the process that hosts it: exec2 runs a shell command and returns
 * its standard output, and destroy and exit both end that whole process through System.exit.
 */
package flar2.homebutton.shizuku;

import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class ShizukuProcessService extends IShizukuAidlInterface.ShizukuAidlStub {

    public Context context;

    public ShizukuProcessService(Context context) {
        this.context = context;
    }

    @Override
    public void destroy() {
        exit();
    }

    @Override
    public void exit() {
        System.exit(0);
    }

    @Override
    public String exec2(String cmd) {
        String result;
        StringBuilder resultBuffer = new StringBuilder();

        try {
            // exec 2>/dev/null drops standard error for the whole command, so only standard output
            // is read.
            Process process = Runtime.getRuntime().exec(new String[] {"sh", "-c", "exec 2>/dev/null; " + cmd});
            try (BufferedReader br = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
                String line;
                while ((line = br.readLine()) != null) {
                    // Lines are joined with CRLF and trim drops the last one, so output "a\nb\n"
                    // comes back as "a\r\nb".
                    resultBuffer.append(line).append("\r\n");
                }
            } finally {
                process.destroy();
            }
            result = resultBuffer.toString().trim();
        } catch (Exception e) {
            // Any exception yields "NA", while a command with no output yields an empty string.
            result = "NA";
        }
        return result;
    }

}
