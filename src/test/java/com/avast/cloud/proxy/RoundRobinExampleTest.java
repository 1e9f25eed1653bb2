package com.avast.cloud.proxy;

import static org.junit.Assert.assertEquals;

import com.avast.cloud.RequestHandlerFactoryConfigurer;
import com.avast.cloud.test.CloudTestFactory;
import com.avast.netty.server.ServiceLauncher;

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

    private String front;

    /**
     * Which stub answered /rr: "page", "test" or the failure status.
     */
    private String next() throws Exception {
        Http reply = Http.send(front + "/rr", new byte[12]);
        return reply.status != 200 ? String.valueOf(reply.status) : "text/html".equals(reply.header("Content-Type")) ? "page" : "test";
    }

    private static StubLauncher startTestStub() throws Exception {
        return StubLauncher.startStub(RequestHandlerFactoryConfigurer.withoutConfigDir(), CloudTestFactory.class, "localhost",
                StubLauncher.createContext(), false);
    }

    @Test
    public void alternatesAndSkipsAStoppedStubForTheCheckPeriod() throws Exception {
        int port = Http.freePort();
        front = "http://127.0.0.1:" + port;
        StubLauncher stub = startTestStub();
        ServiceLauncher.main(new String[]{"-c", "examples/proxy.xml", "-l", tmp.getRoot().getPath(), "-f",
                Http.properties(tmp.newFile("p.properties"), "port=" + port, "pageStubPort=" + Http.freePort(),
                        "nodeCheckPeriod=1000").getPath()});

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
        assertEquals(200, Http.send(front + "/echo", new byte[12]).status);
    }
}
