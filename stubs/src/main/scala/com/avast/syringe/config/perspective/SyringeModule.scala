// Stand-in for the syringe library's Scala configuration (not served by any registry).
package com.avast.syringe.config.perspective

import java.io.Reader
import java.util.{AbstractMap, Properties}

import com.avast.syringe.config.PropertyValueConverter
import com.avast.syringe.config.init.ConfigurationReader
import com.avast.syringe.config.internal.{InjectableProperty, Injection, Value}

import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.language.implicitConversions

/**
 * A module of builders that inject through the same engine as the XML loader (Injection).
 */
trait SyringeModule extends Module {

  implicit def valueToBuilder[T](value: T): Builder[T] = new ValueBuilder(value)

  /**
   * Marks the builder shared: it builds its instance once and then gives the same one.
   */
  protected def __sm__[B <: Builder[_]](b: => B): B = {
    val builder = b
    builder match {
      case s: SyringeBuilder[_] => s.shared = true
      case _ =>
    }
    builder
  }

  private var settingsReader: Reader = _
  private val settings = new Properties

  /**
   * The settings of the module's configuration reader (read once per reader) for the builder:
   * those whose name starts with the name of a module member holding it.
   */
  private def settingsOf(builder: AnyRef): Map[String, String] = this match {
    case r: ConfigurationReader if r.configurationRead.isDefined =>
      val reader = r.configurationRead.get
      if (reader ne settingsReader) {
        settings.clear()
        settings.load(reader)
        settingsReader = reader
      }
      val names = Iterator.iterate[Class[_]](getClass)(_.getSuperclass).takeWhile(_ != null).flatMap(_.getDeclaredFields).filter { f =>
        f.setAccessible(true)
        classOf[Builder[_]].isAssignableFrom(f.getType) && (f.get(this) eq builder)
      }.map(_.getName).toSet
      settings.asScala.collect {
        case (k, v) if names(k.takeWhile(_ != '.')) => k.substring(k.indexOf('.') + 1) -> v
      }.toMap
    case _ => Map.empty
  }

  class SyringeBuilder[T](instanceClass: Class[_]) extends Builder[T] {
    private val values = mutable.LinkedHashMap[String, mutable.ListBuffer[() => Any]]()
    private val resolvers = mutable.ListBuffer[PropertyResolver]()
    private var converter: PropertyValueConverter = _
    private[perspective] var shared = false
    private var instance: Option[T] = None

    def initialize(): this.type = {
      initializeBuilder(this)
      this
    }

    def addPropertyResolver(resolver: PropertyResolver): Unit = resolvers += resolver

    def setValueConverter(converter: PropertyValueConverter): Unit = this.converter = converter

    def get(name: String): Option[Any] = values.get(name).map(_.last())

    /**
     * Adds a value of the property (evaluated when the builder builds; a builder given is built):
     * a plain property takes the last, a collection gets each.
     */
    protected def inject(name: String, value: => Any): this.type = {
      values.getOrElseUpdate(name, mutable.ListBuffer()) += (() => value)
      this
    }

    /**
     * Adds an entry of a map property.
     */
    protected def inject(name: String, key: => Any, value: => Any): this.type =
      inject(name, new AbstractMap.SimpleEntry[Any, Any](key, value))

    def build: T = instance match {
      case Some(built) if shared => built
      case _ =>
        val constructor = instanceClass.getDeclaredConstructor()
        constructor.setAccessible(true)
        val obj = constructor.newInstance().asInstanceOf[AnyRef]
        val props = new java.util.LinkedHashMap[String, java.util.List[Any]]()
        for ((name, thunks) <- values) {
          props.put(name, thunks.map(thunk => buildValue(thunk())).asJava)
        }
        for ((name, value) <- settingsOf(this)) {
          props.put(name, java.util.List.of(value))
        }
        val resolver = new Injection.ContextualPropertyResolver {
          def getProperty(property: InjectableProperty, value: Value): AnyRef =
            resolvers.find(_.hasPropertyValue(obj, property)).map(_.getPropertyValue(obj, property)).getOrElse {
              val given = value.getValue.asInstanceOf[java.util.List[AnyRef]]
              if (given == null || given.isEmpty) property.getValue(obj) else given.get(given.size - 1)
            }
        }
        new Injection(instanceClass, resolver, converter).inject(obj, props)
        instance = Some(obj.asInstanceOf[T])
        instance.get
    }

    private def buildValue(value: Any): Any = value match {
      case b: Builder[_] => b.build
      case e: java.util.Map.Entry[_, _] => new AbstractMap.SimpleEntry[Any, Any](e.getKey, buildValue(e.getValue))
      case v => v
    }
  }
}
