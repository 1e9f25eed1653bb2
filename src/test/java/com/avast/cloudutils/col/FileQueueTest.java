package com.avast.cloudutils.col;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileQueueTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Oldest first; a requeued element comes back first; an element taken but not acknowledged is back after a
     * restart, an acknowledged one or one taken without acknowledgement is not; new elements follow the old.
     */
    @Test
    public void orderAcknowledgeAndRestart() throws Exception {
        File dir = tmp.newFolder("queue");
        FileQueue queue = new FileQueue(dir.getPath());
        for (String data : new String[]{"a", "b", "c", "d"}) {
            queue.put(data.getBytes("UTF-8"));
        }
        FileQueue.Element a = queue.poll(true);
        assertEquals("a", text(a));
        a.acknowledge(true);
        a = queue.poll(true);
        assertEquals("a", text(a));
        a.acknowledge(false);
        assertEquals("b", text(queue.poll(true)));
        assertEquals("c", text(queue.poll(false)));
        assertEquals(1, queue.size());

        FileQueue restarted = new FileQueue(dir.getPath());
        restarted.put("e".getBytes("UTF-8"));
        assertEquals("b", text(restarted.poll(false)));
        assertEquals("d", text(restarted.poll(false)));
        assertEquals("e", text(restarted.poll(false)));
        assertNull(restarted.poll(false));
        assertEquals(0, dir.list().length);
    }

    private static String text(FileQueue.Element element) throws Exception {
        return new String(element.getElementData(), "UTF-8");
    }
}
