// Stand-in for the clockwork library's Scala module (not served by any registry).
package com.avast

import com.avast.clockwork.muck.QueueDriver
import com.avast.syringe.Provider
import com.avast.syringe.config.perspective.SyringeModule

/**
 * Builders of the map/reduce library.
 */
trait ClockworkModule extends SyringeModule {

  /**
   * Builds a queue driver provider of the given class.
   */
  class QueueDriverBuilder(instanceClass: Class[_]) extends SyringeBuilder[Provider[QueueDriver[_]]](instanceClass) {
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
  }
}
