/*
 * Adds a pipeline to the server configuration that answers GET / on
 * appManifestHost:appManifestPort through a manifest handler. That handler is tied to the concrete
 * module class unless the user already set one.
 */
package com.avast.cloud

import com.avast.CloudModule
import com.avast.syringe.config.perspective.SyringeModule

trait ApplicationManifest extends SyringeModule with CloudModule {

  lazy val appManifestHost: String = "0.0.0.0"
  lazy val appManifestPort: Int = 9473
  /**
   * getClass yields the runtime class of the concrete module that mixes in this trait.
   */
  lazy val appManifestClass: Class[_ <: ApplicationManifest] = getClass

  override def newServerConfig: ServerConfigBuilder = {
    // The inherited pipelines are built first, and the manifest pipeline is appended after them.
    super.newServerConfig
      .addToPipelines(newAppManifestPipeline)
  }

  def newAppManifestPipeline: MessagePipelineBuilder = {
    // Each call creates its own MetricRegistry, so no registry is shared with other pipelines.
    newMessagePipeline
      .host(appManifestHost)
      .port(appManifestPort)
      .metricRegistry(new com.codahale.metrics.MetricRegistry)
      .addToTransports(newAppManifestTransport)
  }

  def newAppManifestTransport: UrlMappingTransportBuilder = newUrlMappingTransport
    .addToUrlMappings(newAppManifestMapping)

  def newAppManifestMapping: UrlMappingBuilder = newUrlMapping
    .method("GET")
    .pattern("/")
    .handler(defaultManifestHandler)

  lazy val defaultManifestHandler: ManifestHandlerBuilder = {
    // user-defined takes precedence
    if (manifestHandler.get("anyAppClazz").isDefined) {
      manifestHandler
    } else {
      manifestHandler
        .anyAppClazz(appManifestClass)
    }
  }

}
