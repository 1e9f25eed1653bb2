// Stand-in for the syringe library's Scala configuration (not served by any registry).
package com.avast.syringe.config.perspective

/**
 * Marks a builder whose instances may be exposed over JMX.
 */
trait JMXRegistry[T]
