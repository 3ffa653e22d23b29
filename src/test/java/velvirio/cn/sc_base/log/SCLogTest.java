/*
 * Runs SCLog with real log files under Robolectric. One test uses a config whose package matches
 * this test at level 3 and checks that info lines reach the file with the caller's class name
 * while debug lines do not; the other checks that applying a daily config deletes a file older
 * than the 7-day retention period and keeps a newer one. Each config gets its own directory
 * through a nanoTime suffix, and waitFor polls because the file work completes later.
 */
package velvirio.cn.sc_base.log;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class SCLogTest {

    /**
     * One day in milliseconds, a long so multiples such as 9 days cannot overflow int.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    private static LogConfig.Builder builder(String dir) {
        return new LogConfig.Builder()
                .setContext(RuntimeEnvironment.getApplication())
                .setDirectory(dir + System.nanoTime());
    }

    private static boolean waitFor(java.util.concurrent.Callable<Boolean> condition) throws Exception {
        // tasks of earlier tests may wait on the main looper ahead of ours in AsyncTask's serial queue
        for (int i = 0; i < 100 && !condition.call(); i++) {
            org.robolectric.shadows.ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        // The final call reports the condition even when it became true during the last round.
        return condition.call();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    // SCLog names the caller's caller on the JVM (one stack frame fewer than on Android), so log from here
    private static void logDebugThenInfo() {
        SCLog.d("T", "debug-line");
        SCLog.i("T", "info-line %d", 7);
    }

    @Test
    public void fileGetsOnlyLevelsUpToTheSetLevelInTheMatchingPackageConfig() throws Exception {
        LogConfig config = builder("level").setPackageName(getClass().getPackage().getName()).build();
        SCLog.initLogConfig(config);
        // At level 3 info reaches the file while debug is dropped, as the asserts below show.
        SCLog.setLogLevel(3);
        logDebugThenInfo();

        assertTrue(waitFor(() -> config.getLogFile() != null && read(config.getLogFile()).contains("INFO: info-line 7")));
        assertFalse(read(config.getLogFile()).contains("debug-line"));
        // The file line names the calling class, which is why the logging helper lives in this
        // class.
        assertTrue(read(config.getLogFile()).contains("SCLogTest."));
    }

    @Test
    public void dailyLogsOlderThanTheRetentionPeriodAreDeleted() throws Exception {
        LogConfig config = builder("retention").setPackageName("none.of.these").setDaily(true)
                .setFileNamePrefix("ret").setRetentionPeriodDay(7).build();
        SimpleDateFormat day = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        File dir = config.getLogDirFile();
        // Nine days old, beyond the 7-day retention period.
        File old = new File(dir, "ret_" + day.format(new Date(System.currentTimeMillis() - 9 * DAY)) + ".log");
        // Six days old, still within the period.
        File recent = new File(dir, "ret_" + day.format(new Date(System.currentTimeMillis() - 6 * DAY)) + ".log");
        assertTrue(old.createNewFile() && recent.createNewFile());

        // Applying the config alone triggers the clean-up; no log call is made.
        SCLog.initLogConfig(config);

        assertTrue(waitFor(() -> !old.exists()));
        assertTrue(recent.exists());
    }
}
