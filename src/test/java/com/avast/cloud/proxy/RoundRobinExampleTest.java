package com.avast.cloud.proxy;

import static org.junit.Assert.assertEquals;

import com.avast.cloud.RequestHandlerFactoryConfigurer;
import com.avast.cloud.TestServers;
import com.avast.cloud.TestServers.Reply;
import com.avast.cloud.test.CloudTestFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * examples/proxy.xml's round-robin over the CloudTestFactory stub and the page stub, the first
 * stopped and started again.
 */
public class RoundRobinExampleTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private TestServers front;

    /**
     * Which stub answered /rr: "page", "test" or the failure status.
     */
    private String next() throws Exception {
        Reply reply = front.send("/rr", new byte[12]);
        return reply.status != 200 ? String.valueOf(reply.status) : "text/html".equals(reply.header("Content-Type")) ? "page" : "test";
    }

    private static StubLauncher startTestStub() throws Exception {
        return StubLauncher.startStub(RequestHandlerFactoryConfigurer.withoutConfigDir(), CloudTestFactory.class, "localhost",
                StubLauncher.createContext(), false);
    }

    @Test
    public void alternatesAndSkipsAStoppedStubForTheCheckPeriod() throws Exception {
        StubLauncher stub = startTestStub();
        front = TestServers.start("examples/proxy.xml", tmp.getRoot(), "pageStubPort=" + TestServers.freePort(), "nodeCheckPeriod=1000");

        String first = next();
        String second = next();
        assertEquals(first.equals("page") ? "test" : "page", second);
        assertEquals(first, next());

        stub.stop();
        // the stopped stub fails once, then is left out
        String turns = next() + " " + next() + " " + next() + " " + next();
        assertEquals(turns.startsWith("500") ? "500 page page page" : "page 500 page page", turns);
        Thread.sleep(1100);
        // tried again after the check period
        assertEquals("500 page page", next() + " " + next() + " " + next());

        startTestStub();
        assertEquals(200, front.send("/echo", new byte[12]).status);
    }
}
