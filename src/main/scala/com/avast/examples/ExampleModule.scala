package com.avast.examples

import com.avast.cloud.ApplicationManifest
import com.codahale.metrics.MetricRegistry

/**
 * The manifest page on port 9473 and a pipeline on port 8081 whose dummy handler answers
 * GET /dummy with an empty 200.
 */
trait Example extends ApplicationManifest {
  lazy val metrics = new MetricRegistry

  lazy val examplePipeline: MessagePipelineBuilder = newMessagePipeline
    .host("127.0.0.1")
    .port(8081)
    .metricRegistry(metrics)
    .addToTransports(newUrlMappingTransport
      .addToUrlMappings(newUrlMapping.method("GET").pattern("/dummy").handler(dummyRequestHandler)))

  override def newServerConfig: ServerConfigBuilder = super.newServerConfig
    .addToPipelines(examplePipeline)
}

object ExampleModule extends Example
