/*
 * Checks that ACache entries expire after their save time in seconds: a 1-second entry reads back
 * at once but is null after 1.1 s. A 60-second entry outlives that, is found again through a
 * second ACache.get on the same directory, and is gone once removed.
 */
package velvirio.sc_network.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ACacheTest {

    @Test
    public void entryIsGoneOnceItsSaveTimeHasPassed() throws Exception {
        File dir = Files.createTempDirectory("acache").toFile();
        ACache cache = ACache.get(dir);
        cache.put("short", "a", 1);
        cache.put("long", "b", 60);
        assertEquals("a", cache.getAsObject("short"));

        // 1100 ms is just past the 1-second save time of "short" and far inside the 60 seconds of
        // "long".
        Thread.sleep(1100);
        assertNull(cache.getAsObject("short"));
        assertEquals("b", ACache.get(dir).getAsObject("long"));
        cache.remove("long");
        assertNull(cache.getAsObject("long"));
    }
}
