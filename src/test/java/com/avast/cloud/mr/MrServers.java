package com.avast.cloud.mr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.avast.clockwork.proto.Mr;
import com.avast.netty.server.ServiceLauncher;
import com.google.protobuf.ByteString;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Starts example servers and reads what the map/reduce jobs wrote: SortedRecords files, one folder per partition.
 */
final class MrServers {

    private MrServers() {
    }

    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * Writes the properties (port first) next to the logs in dir and returns the launcher arguments.
     */
    static String[] args(String config, File dir, int port, String properties) throws Exception {
        File props = new File(dir, "server-" + port + ".properties");
        try (FileWriter writer = new FileWriter(props)) {
            writer.write("port=" + port + "\n" + properties);
        }
        return new String[]{"-c", config, "-l", dir.getPath(), "-f", props.getPath()};
    }

    static void start(String config, File dir, int port, String properties) throws Exception {
        ServiceLauncher.main(args(config, dir, port, properties));
    }

    static int post(int port, String path, byte[] body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        connection.setRequestMethod("POST");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        return connection.getResponseCode();
    }

    /**
     * One record per "key=value", in the order given.
     */
    static Mr.SortedRecords records(String... keyValues) {
        Mr.SortedRecords.Builder builder = Mr.SortedRecords.newBuilder();
        for (String keyValue : keyValues) {
            String[] parts = keyValue.split("=");
            builder.addRecordsBuilder().setKey(ByteString.copyFromUtf8(parts[0])).addValuesBuilder().setData(ByteString.copyFromUtf8(parts[1]));
        }
        return builder.build();
    }

    static int partitionOf(String key) {
        return Math.floorMod(ByteString.copyFromUtf8(key).hashCode(), 2);
    }

    /**
     * Waits (at most 10 s) until the files under root/partition0 and root/partition1 hold exactly the expected
     * "key=value" pairs, and checks each file: keys in order, each key once with all its values, and every key
     * in its own partition's folder.
     */
    static void awaitShuffled(File root, String... expected) throws Exception {
        Set<String> want = new TreeSet<String>(List.of(expected));
        Set<String> got = new TreeSet<String>();
        for (int i = 0; i < 100 && !got.equals(want); i++) {
            Thread.sleep(100);
            got.clear();
            for (File file : files(root)) {
                try {
                    for (Mr.Record record : Mr.SortedRecords.parseFrom(Files.readAllBytes(file.toPath())).getRecordsList()) {
                        for (Mr.Value value : record.getValuesList()) {
                            got.add(record.getKey().toStringUtf8() + "=" + value.getData().toStringUtf8());
                        }
                    }
                } catch (Exception e) {
                    // a file still being written
                }
            }
        }
        assertEquals(want, got);
        for (File file : files(root)) {
            String previous = "";
            for (Mr.Record record : Mr.SortedRecords.parseFrom(Files.readAllBytes(file.toPath())).getRecordsList()) {
                String key = record.getKey().toStringUtf8();
                assertTrue(file + ": " + previous + " before " + key, previous.compareTo(key) < 0);
                assertEquals(file.getParentFile().getName(), "partition" + partitionOf(key));
                previous = key;
            }
        }
    }

    static List<File> files(File root) {
        List<File> files = new ArrayList<File>();
        for (String partition : new String[]{"partition0", "partition1"}) {
            File[] listed = new File(root, partition).listFiles();
            if (listed != null) {
                files.addAll(List.of(listed));
            }
        }
        return files;
    }
}
