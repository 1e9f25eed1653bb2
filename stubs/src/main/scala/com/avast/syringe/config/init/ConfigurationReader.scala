// Stand-in for the syringe library's Scala configuration (not served by any registry).
package com.avast.syringe.config.init

import java.io.Reader

/**
 * A module that reads settings: while configurationRead is defined, its lines
 * `builderName.property=value` (a java.util.Properties file; builderName is the module member
 * holding the builder) replace the values injected into that builder when it builds.
 */
trait ConfigurationReader {
  def configurationRead: Option[Reader]
}
