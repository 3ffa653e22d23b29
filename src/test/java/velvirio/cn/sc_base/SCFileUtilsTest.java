/*
 * Checks that copying onto an existing file with the final flag false returns false and leaves the
 * destination holding "old".
 */
package velvirio.cn.sc_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SCFileUtilsTest {

    /**
     * JUnit creates a fresh directory before each test and deletes it afterward, so the files
     * never leak between runs.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void copyWithoutOverrideKeepsAnExistingDestination() throws Exception {
        File src = folder.newFile("src.txt");
        Files.write(src.toPath(), "new".getBytes(StandardCharsets.UTF_8));
        File dst = folder.newFile("dst.txt");
        Files.write(dst.toPath(), "old".getBytes(StandardCharsets.UTF_8));

        // Directory plus the name "dst.txt" points at the file written above.
        assertFalse(SCFileUtils.copyFile(null, src.getPath(), folder.getRoot().getPath(), "dst.txt", false));
        assertEquals("old", new String(Files.readAllBytes(dst.toPath()), StandardCharsets.UTF_8));
    }
}
