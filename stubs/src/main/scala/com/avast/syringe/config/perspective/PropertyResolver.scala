// Stand-in for the syringe library's Scala configuration (not served by any registry).
package com.avast.syringe.config.perspective

import com.avast.syringe.config.internal.InjectableProperty

/**
 * Supplies the contextual (habitat = CONTEXT) properties of the instances a builder makes.
 */
trait PropertyResolver {
  def hasPropertyValue(instance: Any, property: InjectableProperty): Boolean

  def getPropertyValue(instance: Any, property: InjectableProperty): AnyRef
}
