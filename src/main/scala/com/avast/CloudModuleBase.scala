/*
 * Starts the cloud platform from the command line and shares one EventBus, ApplicationContextImpl
 * and LazyMessageLogger with the builders this module initializes. initializeBuilder attaches
 * CloudPropertyResolver, which injects those shared objects into matching properties, and
 * CloudPropertyValueConverter, which adapts values between RequestHandler and
 * RequestHandlerFactory. main parses args into Options, opens the optional configuration file,
 * builds serverConfig and passes it with the shared objects to ServiceLauncher.startPlatform.
 * configurationRead returns the open reader only while that build and start run.
 */
package com.avast

import java.io.{File, FileReader, Reader}

import com.avast.cloud._
import com.avast.cloud.perspective.Options
import com.avast.log.{LazyMessageLogger, MessageLogger}
import com.avast.netty.server.ServiceLauncher
import com.avast.syringe.config.PropertyValueConverter
import com.avast.syringe.config.init.ConfigurationReader
import com.avast.syringe.config.internal.InjectableProperty
import com.avast.syringe.config.perspective.{Builder, Module, PropertyResolver}
import com.google.common.eventbus.EventBus
import org.apache.commons.lang3.StringUtils
import org.kohsuke.args4j.{CmdLineException, CmdLineParser}

trait CloudModuleBase extends Module with ConfigurationReader {
  this: CloudModule =>

  class MuckingQueueDriverBuilderExt extends QueueDriverBuilder(MuckingQueueDriverBuilder.instanceClass)

  def newMuckingQueueDriverExt = new MuckingQueueDriverBuilderExt().initialize()

  /**
   * Being lazy, the builder is created on first access, not when the module is constructed.
   */
  lazy val muckingQueueDriverExt: MuckingQueueDriverBuilderExt = __sm__(newMuckingQueueDriverExt)

  // Cloud default components

  val applicationContext = new ApplicationContextImpl()
  /**
   * Created during trait initialization, before main runs. The converter registers lazy request
   * handlers on this same bus.
   */
  val eventBus = new EventBus
  applicationContext.setEventBus(eventBus)

  /**
   * The same instance goes to the application context and to every MessageLogger property the
   * resolver fills.
   */
  val lazyMessageLogger = new LazyMessageLogger
  applicationContext.setMessageLogger(lazyMessageLogger)

  override def initializeBuilder[T](builder: Builder[T]): Unit = {
    // The inherited setup runs first, then the cloud resolver and converter are added on top of
    // it.
    super.initializeBuilder(builder)

    builder.addPropertyResolver(CloudPropertyResolver)
    builder.setValueConverter(CloudPropertyValueConverter)
  }

  /**
   * Stays null until main assigns it.
   */
  private var options: Options = _
  /**
   * Is Some only from opening the configuration file until the finally block in main closes it.
   */
  private var configurationReader: Option[Reader] = None

  override def main(args: Array[String]): Unit = {
    // The inherited main runs before any cloud argument parsing.
    super.main(args)

    // parsovani parametru
    options = new Options
    // args4j fills the Options fields as it parses args.
    val parser: CmdLineParser = new CmdLineParser(options)

    // prints the error (if any) and the usage, then exits the process
    def printUsage(e: CmdLineException = null): Nothing = {
      if (e != null) System.err.println(e.getMessage)
      System.err.println("Parameters:")
      parser.printUsage(System.err)

      sys.exit(1)
    }

    // Any CmdLineException prints its message and usage, then exits with status 1. Because
    // printUsage returns Nothing, throwing its result only satisfies the type checker.
    try {
      parser.parseArgument(args: _*)
    }
    catch {
      case e: CmdLineException =>
        throw printUsage(e)
    }

    // A usage request exits with status 1 even when parsing succeeded.
    if (options.isPrintUsage) {
      throw printUsage()
    }
    else if (StringUtils.isNotEmpty(options.getConfigFile)) {
      if (options.getConfigFile.isEmpty) {
        throw new IllegalStateException("Configuration file hasn't been provided!")
      }

      val file: File = new File(options.getConfigFile)
      // A missing file fails here, before any reader is opened.
      if (!file.exists) {
        throw new IllegalStateException("Configuration file %s doesn't exist!".format(options.getConfigFile))
      }

      // The reader stays open across serverConfig.build and startPlatform, so configurationRead
      // can serve it while the platform starts, and is closed right after, also when they fail.
      configurationReader = Some(new FileReader(file))
    }

    // With no configuration file given, build and start run while configurationReader is None.
    try {
      val sc = serverConfig.build
      ServiceLauncher.startPlatform(sc, applicationContext, eventBus, options.isInitEnv)
    } finally {
      if (configurationReader.isDefined) {
        configurationReader.get.close()
        // After the reset, later configurationRead calls return None.
        configurationReader = None
      }
    }

    // Printed only when startPlatform returns without throwing.
    Console.out.println("Cloud platform running")
  }

  def configurationRead: Option[Reader] = configurationReader

  object CloudPropertyResolver extends PropertyResolver {
    /**
     * isAssignableFrom is true when the property type is EventBus, ApplicationContext,
     * MessageLogger or a subtype. For example, a property typed ApplicationContextImpl matches,
     * while one typed Object does not.
     */
    def hasPropertyValue(instance: scala.Any, property: InjectableProperty): Boolean = classOf[EventBus].isAssignableFrom(property.getType) || classOf[ApplicationContext].isAssignableFrom(
      property.getType) ||
      classOf[MessageLogger].isAssignableFrom(property.getType)

    /**
     * Checks the types in the same order as hasPropertyValue, and the first match wins. A type
     * that hasPropertyValue rejects throws NoSuchFieldException carrying the property name.
     */
    def getPropertyValue(instance: scala.Any, property: InjectableProperty): AnyRef = property.getType match {
      case x if classOf[EventBus].isAssignableFrom(property.getType) => eventBus
      case x if classOf[ApplicationContext].isAssignableFrom(property.getType) => applicationContext
      case x if classOf[MessageLogger].isAssignableFrom(property.getType) => lazyMessageLogger
      case _ => throw new NoSuchFieldException(property.getName)
    }
  }

  object CloudPropertyValueConverter extends PropertyValueConverter {
    def convertTo[T](prop: InjectableProperty,
                     instance: Any,
                     targetPropertyClass: Class[T],
                     sourceValue: Any): T = {
      // First pass: a RequestHandlerFactory given for a RequestHandler property is wrapped in a
      // LazyRequestHandler. That wrapper is registered on eventBus, so it receives events posted
      // there.
      val converted = sourceValue match {
        case s if sourceValue.isInstanceOf[RequestHandlerFactory[_, _]] && classOf[RequestHandler[_, _]].isAssignableFrom(targetPropertyClass) =>
          val lazyRequestHandler = new LazyRequestHandler(s.asInstanceOf[RequestHandlerFactory[_, _]])
          eventBus.register(lazyRequestHandler)
          lazyRequestHandler

        case _ => sourceValue
      }
      // Second pass, which also matches on the original sourceValue: a RequestHandler given for a
      // RequestHandlerFactory property becomes a GenericRequestHandlerFactory. Any other value,
      // such as a String for a String property, comes back unchanged from the first pass.
      sourceValue match {
        case s if sourceValue.isInstanceOf[RequestHandler[_, _]] && classOf[RequestHandlerFactory[_, _]].isAssignableFrom(targetPropertyClass) =>
          new GenericRequestHandlerFactory(s.asInstanceOf[RequestHandler[_, _]])

        case _ => converted
      }
    }.asInstanceOf[T]
  }

}
