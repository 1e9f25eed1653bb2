/*
 * Starts a CloudModule built from one builder of each part and checks each part works. The main
 * pipeline chains a keep-alive transport and an encryption filter that wraps a decryption filter,
 * which wraps URL mappings for a dummy handler, a proxy to a stub pipeline and a map/reduce stub.
 * The stub pipeline listens on its own port, and a network monitor is added as a lifecycle
 * listener. After main, the test sends requests, reads the partition files, the JMX status and the
 * metric gauges.
 */
package com.avast

import java.io.File
import java.lang.management.ManagementFactory
import java.net.Socket
import java.nio.file.Files
import javax.management.ObjectName

import com.avast.clockwork.proto.Mr
import com.avast.clockwork.util.ByteStringSerializer
import com.avast.cloud.{MessageEncryption, TestServers}
import com.avast.cloud.monitoring.Monitorable
import com.avast.cloud.mr.IdentityTransformer
import com.codahale.metrics.{Gauge, MetricRegistry}
import com.google.protobuf.ByteString
import org.jboss.netty.buffer.ChannelBuffers
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.jdk.CollectionConverters._

/**
 * A module using a builder of each part (transports, encryption filters, proxy and stub, map/reduce,
 * monitors) starts, each instance built with what its builder injected.
 */
class ModuleOfEveryPartTest {

  @Test
  def startsWithOneBuilderOfEachPart(): Unit = {
    // The proxy mapping forwards to stubPort, so the stub pipeline must listen there.
    val port = TestServers.freePort()
    val stubPort = TestServers.freePort()
    val metrics = new MetricRegistry
    // Output root of the file partition handler; the records the map/reduce stub writes are read
    // back from here.
    val out = Files.createTempDirectory("mr").toFile
    val keyHex = "000102030405060708090a0b0c0d0e0f"
    val module = new CloudModule {
      // Both filters get the same key hex, and the test encrypts its request body with that key
      // too.
      override def newServerConfig: ServerConfigBuilder = super.newServerConfig
        .addToPipelines(newMessagePipeline.host("127.0.0.1").port(port).metricRegistry(metrics)
          .addToTransports(keepAliveTransport.sessionTimeout(1000).maxOutboxSize(5))
          .addToTransports(messageEncryptionFilter.globalEncKeyHex(keyHex).wrappedTransport(messageDecryptionFilter
            .globalEncKeyHex(keyHex).wrappedTransport(urlMappingTransport
            .addToUrlMappings(newUrlMapping.method("GET").pattern("/dummy").handler(dummyRequestHandler))
            .addToUrlMappings(newUrlMapping.pattern("/proxy").handler(proxyRequestHandler
              .remoteHost("127.0.0.1").remotePort(stubPort).oneWay(false).localTimeout(1000)))
            .addToUrlMappings(newUrlMapping.method("POST").pattern("/mr").handler(gPBRequestHandlerWrapper.queryType(1)
              .inputGpbClassName(classOf[Mr.SortedRecords].getName).requestHandlerDelegate(synchronousMapReduceStub.jobName("mr")
                .keyDeserializer(ByteStringSerializer.INSTANCE).valueDeserializer(ByteStringSerializer.INSTANCE)
                .addToTransformers(new IdentityTransformer[ByteString, ByteString]).partitioner(byteStringShufflingPartitioner.modulo(1).maxRecordCount(1000).shuffleDelayInMs(100)
                  .recordsWriter(requestHandlerRecordsWriter.name("ModuleWriter")
                    .addToPartitionHandlers(fileOutputRequestHandler.outputRoot(out.getPath)))))))))))
        .addToPipelines(stubPipeline.host("127.0.0.1").port(stubPort).metricRegistry(metrics)
          .addToTransports(stubTransport.requestHandler(newDummyRequestHandler)))
        .addToLifecycleListeners(networkMonitor.delay(100).metricRegistry(metrics)
          .synToListenIgnoredCommand("echo 7").synCookiesReceivedCommand("echo 8"))
    }

    module.main(Array())

    val server = new TestServers(port)
    assertEquals(200, server.send("/dummy", null).status)
    // The Socket constructor throws if nothing accepts, so this only checks that the stub pipeline
    // listens.
    new Socket("127.0.0.1", stubPort).close()

    // records encrypted with the filters' global key reach the partition file
    val key = MessageEncryption.fromHex(keyHex)
    val records = Mr.SortedRecords.newBuilder()
    records.addRecordsBuilder().setKey(ByteString.copyFromUtf8("k")).addValuesBuilder().setData(ByteString.copyFromUtf8("v"))
    val body = MessageEncryption.crypt(true, ChannelBuffers.wrappedBuffer(records.build.toByteArray), key)
    // The buffer's backing array may start at an offset, so only its readable bytes are sent.
    val post = server.send("/mr", body.array.slice(body.arrayOffset, body.arrayOffset + body.readableBytes), MessageEncryption.ENCRYPTED_HEADER, "AES")
    assertEquals(200, post.status)
    assertEquals("AES", post.header(MessageEncryption.ENCRYPTED_HEADER))
    // A def, so each call lists the directory again; listFiles gives null when it can't list, and
    // that counts as no files.
    def written = Option(out.listFiles).getOrElse(Array.empty[File]).map(f => Mr.SortedRecords.parseFrom(Files.readAllBytes(f.toPath)))
    // Records reach disk only after the partitioner's shuffle delay, so the test polls until a
    // file exists.
    TestServers.await(() => written.nonEmpty)
    // With an identity transformer and modulo 1, the single record sent should come back
    // unchanged.
    assertEquals(List(records.build.getRecords(0)), written.toList.flatMap(_.getRecordsList.asScala))

    // the status monitor takes the object its builder injected
    val broken = new Monitorable {
      def getStatus = Monitorable.Status.ERROR
      def getStatusMessage = "broken part"
    }
    // valueToBuilder wraps the Monitorable so the factory builder can inject it; run() publishes
    // its message on the AppStatus MBean.
    module.nettyStatusMonitorFactory.addToMonitoriedObjs(module.valueToBuilder(broken)).build.getInstance.run()
    assertEquals("broken part", ManagementFactory.getPlatformMBeanServer.getAttribute(new ObjectName("com.avast.netty.server:type=AppStatus"), "StatusMessage"))

    val gauges = metrics.getGauges.asScala
    // Matches by substring, so a prefixed gauge name still matches; gives None until the gauge
    // exists.
    def gauge(name: String) = gauges.collectFirst { case (k, g: Gauge[_]) if k.contains(name) => g.getValue }
    // The monitor runs its echo commands every 100 ms, so the test waits for one gauge before
    // asserting both.
    TestServers.await(() => gauge("synCookiesReceived") == Some(8L))
    assertEquals(Some(7L), gauge("synToListenIgnored"))
    assertEquals(Some(8L), gauge("synCookiesReceived"))
  }
}
