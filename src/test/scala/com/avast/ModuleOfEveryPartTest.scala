package com.avast

import java.net.{HttpURLConnection, ServerSocket, Socket, URL}

import com.codahale.metrics.{Gauge, MetricRegistry}
import org.junit.Assert.assertEquals
import org.junit.Test

import scala.jdk.CollectionConverters._

/**
 * A module using a builder of each part (transports, proxy and stub, monitors) starts, each
 * instance built with what its builder injected.
 */
class ModuleOfEveryPartTest {

  private def freePort(): Int = {
    val socket = new ServerSocket(0)
    try socket.getLocalPort finally socket.close()
  }

  @Test
  def startsWithOneBuilderOfEachPart(): Unit = {
    val port = freePort()
    val stubPort = freePort()
    val metrics = new MetricRegistry
    val module = new CloudModule {
      override def newServerConfig: ServerConfigBuilder = super.newServerConfig
        .addToPipelines(newMessagePipeline.host("127.0.0.1").port(port).metricRegistry(metrics)
          .addToTransports(keepAliveTransport.sessionTimeout(1000).maxOutboxSize(5))
          .addToTransports(urlMappingTransport
            .addToUrlMappings(newUrlMapping.method("GET").pattern("/dummy").handler(dummyRequestHandler))
            .addToUrlMappings(newUrlMapping.pattern("/proxy").handler(proxyRequestHandler
              .remoteHost("127.0.0.1").remotePort(stubPort).oneWay(false).localTimeout(1000)))))
        .addToPipelines(stubPipeline.host("127.0.0.1").port(stubPort).metricRegistry(metrics)
          .addToTransports(stubTransport.requestHandler(newDummyRequestHandler)))
        .addToLifecycleListeners(networkMonitor.delay(100).metricRegistry(metrics)
          .synToListenIgnoredCommand("echo 7").synCookiesReceivedCommand("echo 8"))
    }

    module.main(Array())

    val connection = new URL(s"http://127.0.0.1:$port/dummy").openConnection().asInstanceOf[HttpURLConnection]
    connection.setReadTimeout(5000)
    assertEquals(200, connection.getResponseCode)
    new Socket("127.0.0.1", stubPort).close()
    val gauges = metrics.getGauges.asScala
    def gauge(name: String) = gauges.collectFirst { case (k, g: Gauge[_]) if k.contains(name) => g.getValue }
    val deadline = System.currentTimeMillis + 5000
    while (gauge("synCookiesReceived") != Some(8L) && System.currentTimeMillis < deadline) Thread.sleep(50)
    assertEquals(Some(7L), gauge("synToListenIgnored"))
    assertEquals(Some(8L), gauge("synCookiesReceived"))
  }
}
