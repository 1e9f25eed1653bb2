// Stand-in for the syringe library's Scala configuration (not served by any registry).
package com.avast.syringe.config.perspective

/**
 * A configuration written in Scala; its main starts the program.
 */
trait Module {
  def main(args: Array[String]): Unit = {}

  /**
   * Called by every builder's initialize().
   */
  def initializeBuilder[T](builder: Builder[T]): Unit = {}
}
