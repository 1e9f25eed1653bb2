// Stand-in for the syringe library's Scala configuration (not served by any registry).
package com.avast.syringe.config.perspective

import com.avast.syringe.config.PropertyValueConverter

/**
 * Makes one T from the properties injected into it.
 */
trait Builder[+T] {
  def build: T

  def initialize(): this.type

  /**
   * The last value injected under the name, if any.
   */
  def get(name: String): Option[Any]

  def addPropertyResolver(resolver: PropertyResolver): Unit

  def setValueConverter(converter: PropertyValueConverter): Unit
}

/**
 * A builder of a value given as is (see SyringeModule's implicit conversion).
 */
class ValueBuilder[+T](value: T) extends Builder[T] {
  def build: T = value

  def initialize(): this.type = this

  def get(name: String): Option[Any] = None

  def addPropertyResolver(resolver: PropertyResolver): Unit = {}

  def setValueConverter(converter: PropertyValueConverter): Unit = {}
}
