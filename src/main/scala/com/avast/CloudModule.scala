/*
 * Declares a builder for each configurable server component. Each setter passes a fixed property
 * name and a by-name value to inject, and each builder has a method that returns a fresh copy and
 * a lazily created shared one. The components cover server configuration, TCP and network
 * monitors, message and stub pipelines, transports, the SSL context, request handlers, encryption
 * and decryption filters, shuffling partitioners, records writers and a queue driver. Components
 * are wired together by passing one builder to another through the Builder[_]-typed setters, so
 * the compiler checks only that a builder is passed, not what it builds. Each builder mixes in
 * SyringeBuilder, CloudBuilder and JMXRegistry with the same instanceType, and the trait mixes in
 * CloudModuleBase and ClockworkModule alongside SyringeModule.
 */
package com.avast

import com.avast.cloud._
import com.avast.cloud.dist.RequestDistributor
import com.avast.cloud.diversion.DiversionRequestHandlerFactory
import com.avast.cloud.dummy.DummyRequestHandlerFactory
import com.avast.cloud.enc.{MessageDecryptionFilterFactory, MessageEncryptionFilterFactory}
import com.avast.cloud.file.FileOutputRequestHandler
import com.avast.cloud.gpb.{GPBProxyHandlerProvider, GPBRequestHandlerWrapper}
import com.avast.cloud.keepalive.{KeepAliveTimer, KeepAliveTimerImplFactory}
import com.avast.cloud.monitoring.NettyStatusMonitorFactory
import com.avast.cloud.mr._
import com.avast.cloud.net.NetworkMonitor
import com.avast.cloud.proxy.{ProxyRequestHandlerFactory, StubConfiguration, StubPipelineFactoryFactory, StubTransportFactory}
import com.avast.cloud.ssl.SSLContextFactory
import com.avast.cloud.test.CloudTestConfiguration
import com.avast.clockwork.muck.QueueDriver
import com.avast.cloudutils.net.TcpMonitor
import com.avast.netty.server.ServerConfig
import com.avast.syringe.Provider
import com.avast.syringe.config.perspective.{Builder, JMXRegistry, SyringeModule}

/**
 * Every component in this trait repeats the same four parts. An object fixes the result type and
 * the class to instantiate. A builder class forwards each setter to inject under a fixed property
 * name. A new* method returns a fresh builder, and a lazy val holds the shared one. A new
 * component needs all four, with the object, class, factory and val named consistently, because
 * each part refers to the others by name.
 */
trait CloudModule extends SyringeModule with CloudModuleBase with ClockworkModule {

  /**
   * instanceType is the type parameter given to the base builders, and instanceClass is the
   * runtime class handed to the constructor. Here both are ServerConfig. In the provider-backed
   * builders further down they differ.
   */
  object ServerConfigBuilder {
    type instanceType = ServerConfig
    /**
     * The no-argument constructor below reads this. As a member of an object, the classOf value is
     * computed once, when the companion object is first accessed, and every builder created that
     * way reuses it.
     */
    val instanceClass = classOf[ServerConfig]
  }

  /**
   * The primary constructor accepts any Class[_], so a class other than ServerConfig can be
   * passed. Nothing here checks that it is assignable to instanceType. The auxiliary constructor
   * uses ServerConfigBuilder.instanceClass.
   */
  class ServerConfigBuilder(instanceClass: Class[_]) extends SyringeBuilder[ServerConfigBuilder.instanceType](instanceClass) with CloudBuilder[ServerConfigBuilder.instanceType] with JMXRegistry[ServerConfigBuilder.instanceType] {
    /**
     * Every new* method in this trait constructs its builder through this no-argument form, so
     * each of them instantiates the class named in its own companion object.
     */
    def this() { this(ServerConfigBuilder.instanceClass) }
    /**
     * Generic fallback for properties without a typed setter. The name is a plain string, so a
     * misspelt name still compiles. The value is typed Any, so it is boxed exactly as written and
     * never widened. The by-name parameter means the argument expression is not evaluated before
     * the setter body runs; when it is evaluated after that is up to inject.
     */
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * The string literal alone decides which property is set. Renaming this method leaves
     * "pipelines" unchanged, and changing the literal breaks every configuration that relied on
     * it. Builder[_] accepts a builder of any component type, so a wrongly typed builder compiles
     * here and can only be rejected when it is injected. Every call passes the same name, and
     * inject decides how repeated values combine.
     */
    def addToPipelines(value: => Builder[_]) = inject("pipelines", value)
    /**
     * Every call injects under the single name "lifecycleListeners". The value is any Builder[_],
     * so the compiler does not check what component the listener builder produces.
     */
    def addToLifecycleListeners(value: => Builder[_]) = inject("lifecycleListeners", value)
    /**
     * Takes a builder for the executor itself, while executorPoolSize, executorNThreads and
     * executorQueueSize below are separate Int properties. Nothing in this builder relates the two
     * forms or stops both from being set.
     */
    def executor(value: => Builder[_]) = inject("executor", value)
    def executorPoolSize(value: => Int) = inject("executorPoolSize", value)
    def executorNThreads(value: => Int) = inject("executorNThreads", value)
    def executorQueueSize(value: => Int) = inject("executorQueueSize", value)
    /**
     * An Int, unlike the Long timeouts in several other builders here. A literal above 2147483647
     * does not compile, and a Long expression needs an explicit conversion before it can be
     * passed.
     */
    def tasksMaxTimeInQueue(value: => Int) = inject("tasksMaxTimeInQueue", value)
    /**
     * The unit appears only in the property name. The value reaches inject as a bare Int, and zero
     * or negative numbers are not rejected here.
     */
    def threadsKeepAliveSeconds(value: => Int) = inject("threadsKeepAliveSeconds", value)
    /**
     * spillerRunner and messageLogger both take builders, so each is wired to another component's
     * builder rather than to a finished object.
     */
    def spillerRunner(value: => Builder[_]) = inject("spillerRunner", value)
    def messageLogger(value: => Builder[_]) = inject("messageLogger", value)
  }

  /**
   * Returns a new, unshared builder on each call.
   */
  def newServerConfig: ServerConfigBuilder = new ServerConfigBuilder().initialize()

  /**
   * The module's single shared builder. As a lazy val it is created on first access, once per
   * module instance, with the thread-safe one-time initialization Scala gives lazy vals. After
   * that, every access sees the same builder and whatever has been injected into it. Call
   * newServerConfig when a second, independent instance is needed.
   */
  lazy val serverConfig: ServerConfigBuilder = __sm__[ServerConfigBuilder](newServerConfig)

  /**
   * Instantiates TcpMonitor from the cloudutils.net package. NetworkMonitorBuilder further down
   * instantiates NetworkMonitor from the cloud.net package with the same setters.
   */
  object TcpMonitorBuilder {
    type instanceType = TcpMonitor
    val instanceClass = classOf[TcpMonitor]
  }

  /**
   * Same setters and property names as NetworkMonitorBuilder. Only the instantiated class differs.
   */
  class TcpMonitorBuilder(instanceClass: Class[_]) extends SyringeBuilder[TcpMonitorBuilder.instanceType](instanceClass) with CloudBuilder[TcpMonitorBuilder.instanceType] with JMXRegistry[TcpMonitorBuilder.instanceType] {
    def this() { this(TcpMonitorBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * A Long whose unit this builder does not state. It is passed unchanged, including zero or
     * negative values.
     */
    def delay(value: => Long) = inject("delay", value)
    /**
     * Each command is a single String, passed without splitting or checking. This builder requires
     * neither of the two command properties.
     */
    def synToListenIgnoredCommand(value: => String) = inject("synToListenIgnoredCommand", value)
    def synCookiesReceivedCommand(value: => String) = inject("synCookiesReceivedCommand", value)
    /**
     * Takes a builder, so one metric registry builder can be handed to this monitor and to every
     * other builder here that has a metricRegistry setter.
     */
    def metricRegistry(value: => Builder[_]) = inject("metricRegistry", value)
  }

  /**
   * Constructs a TcpMonitorBuilder with TcpMonitorBuilder.instanceClass and returns it after
   * initialize. tcpMonitor is derived from this method, so the shared builder and fresh ones go
   * through the same initialization.
   */
  def newTcpMonitor: TcpMonitorBuilder = new TcpMonitorBuilder().initialize()

  /**
   * Built from newTcpMonitor on first access and passed through __sm__. Code that must not see
   * values injected into this shared builder should call newTcpMonitor instead.
   */
  lazy val tcpMonitor: TcpMonitorBuilder = __sm__[TcpMonitorBuilder](newTcpMonitor)

  /**
   * Named after url mappings but instantiates UrlPatternMatchingTransportFactory. Here
   * instanceType and instanceClass name the same class.
   */
  object UrlMappingTransportBuilder {
    type instanceType = UrlPatternMatchingTransportFactory
    val instanceClass = classOf[UrlPatternMatchingTransportFactory]
  }

  /**
   * Shares globalEncKeyHex, superSecret and keepAlive with NoKeepAliveTransportBuilder and
   * KeepAliveTransportBuilder. The secret property is named "superSecret" here, but the encryption
   * and decryption filter builders inject "superSecretHex". A value moved between these builders
   * has to go through the setter of the target builder.
   */
  class UrlMappingTransportBuilder(instanceClass: Class[_]) extends SyringeBuilder[UrlMappingTransportBuilder.instanceType](instanceClass) with CloudBuilder[UrlMappingTransportBuilder.instanceType] with JMXRegistry[UrlMappingTransportBuilder.instanceType] {
    def this() { this(UrlMappingTransportBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * Same property name as in the other transport builders and the filter builders. A value set
     * here goes only into this builder, not into any other builder that also has globalEncKeyHex.
     */
    def globalEncKeyHex(value: => String) = inject("globalEncKeyHex", value)
    def superSecret(value: => String) = inject("superSecret", value)
    /**
     * A plain Boolean. NoKeepAliveTransportBuilder and KeepAliveTransportBuilder expose the same
     * setter, so a builder's class name alone does not decide this flag's value.
     */
    def keepAlive(value: => Boolean) = inject("keepAlive", value)
    /**
     * Map-valued property. This uses the three-argument form of inject, with a String key and an
     * Int value, both by-name. Each call supplies one pair under the single name "mappings".
     */
    def putToMappings(key: => String, value: => Int) = inject("mappings", key, value)
    /**
     * Collects builders under "urlMappings", separately from the String-to-Int pairs under
     * "mappings". The two properties are filled independently, so an entry in one does not appear
     * in the other.
     */
    def addToUrlMappings(value: => Builder[_]) = inject("urlMappings", value)
  }

  def newUrlMappingTransport: UrlMappingTransportBuilder = new UrlMappingTransportBuilder().initialize()

  lazy val urlMappingTransport: UrlMappingTransportBuilder = __sm__[UrlMappingTransportBuilder](newUrlMappingTransport)

  object UrlMappingBuilder {
    type instanceType = UrlMapping
    val instanceClass = classOf[UrlMapping]
  }

  /**
   * Configures one url mapping entry: method and pattern as Strings, queryType as an Int and
   * handler as a builder. addToUrlMappings on the transport builders accepts such builders, though
   * its parameter type allows any builder.
   */
  class UrlMappingBuilder(instanceClass: Class[_]) extends SyringeBuilder[UrlMappingBuilder.instanceType](instanceClass) with CloudBuilder[UrlMappingBuilder.instanceType] with JMXRegistry[UrlMappingBuilder.instanceType] {
    def this() { this(UrlMappingBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def method(value: => String) = inject("method", value)
    /**
     * The pattern is a plain String and is neither compiled nor checked here.
     */
    def pattern(value: => String) = inject("pattern", value)
    /**
     * Same name and Int type as queryType on the request handler builders. This builder does not
     * compare its value with theirs.
     */
    def queryType(value: => Int) = inject("queryType", value)
    /**
     * Takes a builder of any component type, for example one of the request handler builders in
     * this trait.
     */
    def handler(value: => Builder[_]) = inject("handler", value)
  }

  def newUrlMapping: UrlMappingBuilder = new UrlMappingBuilder().initialize()

  lazy val urlMapping: UrlMappingBuilder = __sm__[UrlMappingBuilder](newUrlMapping)

  /**
   * The class built is TrainPipelineFactoryFactory, as both instanceType and instanceClass say.
   * The "MessagePipeline" in the builder name does not appear in the instantiated class.
   */
  object MessagePipelineBuilder {
    type instanceType = TrainPipelineFactoryFactory
    val instanceClass = classOf[TrainPipelineFactoryFactory]
  }

  /**
   * StubPipelineBuilder repeats this setter list with the same property names and adds
   * maxFrameLength. Adding a property to one builder does not add it to the other.
   */
  class MessagePipelineBuilder(instanceClass: Class[_]) extends SyringeBuilder[MessagePipelineBuilder.instanceType](instanceClass) with CloudBuilder[MessagePipelineBuilder.instanceType] with JMXRegistry[MessagePipelineBuilder.instanceType] {
    def this() { this(MessagePipelineBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def host(value: => String) = inject("host", value)
    /**
     * An Int with no range check here, so values outside 0 to 65535 reach inject unchanged.
     */
    def port(value: => Int) = inject("port", value)
    /**
     * Every call adds under "handlers". The order in which handlers are kept is up to inject, not
     * this setter.
     */
    def addToHandlers(value: => Builder[_]) = inject("handlers", value)
    def initEnv(value: => Boolean) = inject("initEnv", value)
    /**
     * A Long whose unit this builder does not state. TrainConfigurationBuilder has a property with
     * the same name and type, and the two are set independently.
     */
    def firstReadTimeout(value: => Long) = inject("firstReadTimeout", value)
    def applicationContext(value: => Builder[_]) = inject("applicationContext", value)
    def eventBus(value: => Builder[_]) = inject("eventBus", value)
    /**
     * Collects transport builders, for example those from the transport builders in this trait.
     * The parameter type does not restrict the values to transports.
     */
    def addToTransports(value: => Builder[_]) = inject("transports", value)
    /**
     * sslContext takes a builder such as the one from newSSLContext, sslHandler takes a separate
     * builder, and sslUseClientMode below is a plain Boolean. All three are injected independently
     * of each other.
     */
    def sslContext(value: => Builder[_]) = inject("sslContext", value)
    def sslHandler(value: => Builder[_]) = inject("sslHandler", value)
    def sslUseClientMode(value: => Boolean) = inject("sslUseClientMode", value)
    /**
     * Takes an Int, so the largest value it accepts is 2147483647.
     * responseCompressionMinContentLength, by contrast, takes a Long.
     */
    def maxContentLength(value: => Int) = inject("maxContentLength", value)
    /**
     * Collects plain Strings under "requestStreamPatterns", one per call. None of them is compiled
     * or validated here.
     */
    def addToRequestStreamPatterns(value: => String) = inject("requestStreamPatterns", value)
    /**
     * These three size limits are Ints, so each is bounded by 2147483647. Zero and negative values
     * are passed through unchanged.
     */
    def maxRequestInitialLineLength(value: => Int) = inject("maxRequestInitialLineLength", value)
    def maxRequestHeaderSize(value: => Int) = inject("maxRequestHeaderSize", value)
    def maxRequestChunkSize(value: => Int) = inject("maxRequestChunkSize", value)
    /**
     * The compression switch and the minimum length below are separate properties, and this
     * builder does not make either depend on the other.
     */
    def responseCompressionAllowed(value: => Boolean) = inject("responseCompressionAllowed", value)
    def responseCompressionMinContentLength(value: => Long) = inject("responseCompressionMinContentLength", value)
    /**
     * Collects MIME type strings, one per call, without parsing them.
     */
    def addToResponseCompressionMimes(value: => String) = inject("responseCompressionMimes", value)
    /**
     * An Int thread count. No lower bound is checked here.
     */
    def workerThreadsCount(value: => Int) = inject("workerThreadsCount", value)
    /**
     * Takes a builder, for instance one from newKeepAliveTimerImplFactory, whose instanceType is
     * Provider[KeepAliveTimer].
     */
    def keepAliveTimerProvider(value: => Builder[_]) = inject("keepAliveTimerProvider", value)
    /**
     * Map-valued property keyed by String, whose values are builders rather than plain values.
     */
    def putToRequestAttributes(key: => String, value: => Builder[_]) = inject("requestAttributes", key, value)
    def metricRegistry(value: => Builder[_]) = inject("metricRegistry", value)
  }

  def newMessagePipeline: MessagePipelineBuilder = new MessagePipelineBuilder().initialize()

  lazy val messagePipeline: MessagePipelineBuilder = __sm__[MessagePipelineBuilder](newMessagePipeline)

  /**
   * firstReadTimeout is the only typed setter here. The pipeline builders carry a property with
   * the same name and Long type, and each is set on its own builder.
   */
  object TrainConfigurationBuilder {
    type instanceType = TrainConfiguration
    val instanceClass = classOf[TrainConfiguration]
  }

  class TrainConfigurationBuilder(instanceClass: Class[_]) extends SyringeBuilder[TrainConfigurationBuilder.instanceType](instanceClass) with CloudBuilder[TrainConfigurationBuilder.instanceType] with JMXRegistry[TrainConfigurationBuilder.instanceType] {
    def this() { this(TrainConfigurationBuilder.instanceClass) }
    /**
     * Typed setters fix the value's static type, and the generic setter does not.
     * firstReadTimeout(500) widens the literal to the Long 500L. set("firstReadTimeout", 500)
     * passes a boxed Integer 500, and whether that is accepted for a Long property depends on
     * inject.
     */
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def firstReadTimeout(value: => Long) = inject("firstReadTimeout", value)
  }

  def newTrainConfiguration: TrainConfigurationBuilder = new TrainConfigurationBuilder().initialize()

  lazy val trainConfiguration: TrainConfigurationBuilder = __sm__[TrainConfigurationBuilder](newTrainConfiguration)

  /**
   * Groups the settings of CloudTestConfiguration. Every setter takes a plain value, and none of
   * them takes a builder.
   */
  object CloudTestConfigurationBuilder {
    type instanceType = CloudTestConfiguration
    val instanceClass = classOf[CloudTestConfiguration]
  }

  class CloudTestConfigurationBuilder(instanceClass: Class[_]) extends SyringeBuilder[CloudTestConfigurationBuilder.instanceType](instanceClass) with CloudBuilder[CloudTestConfigurationBuilder.instanceType] with JMXRegistry[CloudTestConfigurationBuilder.instanceType] {
    def this() { this(CloudTestConfigurationBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def address(value: => String) = inject("address", value)
    /**
     * port and proxyPort are both Ints with no range check, and this builder does not compare them
     * with each other.
     */
    def port(value: => Int) = inject("port", value)
    def proxyPort(value: => Int) = inject("proxyPort", value)
    /**
     * Two Long timeouts with no stated unit, followed by an Int size limit. None of the three is
     * checked for zero or negative values here.
     */
    def sessionTimeout(value: => Long) = inject("sessionTimeout", value)
    def outboxTimeout(value: => Long) = inject("outboxTimeout", value)
    def maxOutboxSize(value: => Int) = inject("maxOutboxSize", value)
    def async(value: => Boolean) = inject("async", value)
    /**
     * A String passed as given. Nothing here checks that it names anything that exists.
     */
    def initDoneFifo(value: => String) = inject("initDoneFifo", value)
  }

  def newCloudTestConfiguration: CloudTestConfigurationBuilder = new CloudTestConfigurationBuilder().initialize()

  lazy val cloudTestConfiguration: CloudTestConfigurationBuilder = __sm__[CloudTestConfigurationBuilder](newCloudTestConfiguration)

  object SSLContextBuilder {
    /**
     * The builder is typed as Provider[SSLContext], while the class actually instantiated is
     * SSLContextFactory. Code holding this builder therefore sees only a provider of an
     * SSLContext, not the factory's own members.
     */
    type instanceType = Provider[javax.net.ssl.SSLContext]
    val instanceClass = classOf[SSLContextFactory]
  }

  /**
   * All five setters take Strings passed unchecked, so this builder does not reject an unknown
   * protocol, algorithm or keystore type.
   */
  class SSLContextBuilder(instanceClass: Class[_]) extends SyringeBuilder[SSLContextBuilder.instanceType](instanceClass) with CloudBuilder[SSLContextBuilder.instanceType] with JMXRegistry[SSLContextBuilder.instanceType] {
    def this() { this(SSLContextBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def algorithm(value: => String) = inject("algorithm", value)
    def keystorePath(value: => String) = inject("keystorePath", value)
    /**
     * Stored in the builder as an ordinary String property, in the same way as the keystore path.
     */
    def keystorePassword(value: => String) = inject("keystorePassword", value)
    def protocol(value: => String) = inject("protocol", value)
    def keystoreType(value: => String) = inject("keystoreType", value)
  }

  /**
   * Each call yields a separate SSL context builder. sSLContext below is built from this method
   * once.
   */
  def newSSLContext: SSLContextBuilder = new SSLContextBuilder().initialize()

  /**
   * The val name keeps the lowercase "sSLContext" form. Renaming it changes every reference to it.
   */
  lazy val sSLContext: SSLContextBuilder = __sm__[SSLContextBuilder](newSSLContext)

  /**
   * A transport factory with one builder-valued property, requestHandler.
   */
  object StubTransportBuilder {
    type instanceType = StubTransportFactory
    val instanceClass = classOf[StubTransportFactory]
  }

  class StubTransportBuilder(instanceClass: Class[_]) extends SyringeBuilder[StubTransportBuilder.instanceType](instanceClass) with CloudBuilder[StubTransportBuilder.instanceType] with JMXRegistry[StubTransportBuilder.instanceType] {
    def this() { this(StubTransportBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * Takes any builder. The proxy, dummy, diversion and GPB proxy builders here are typed as
     * providers of request handlers, but the compiler does not require one of them.
     */
    def requestHandler(value: => Builder[_]) = inject("requestHandler", value)
  }

  def newStubTransport: StubTransportBuilder = new StubTransportBuilder().initialize()

  lazy val stubTransport: StubTransportBuilder = __sm__[StubTransportBuilder](newStubTransport)

  /**
   * Instantiates StubPipelineFactoryFactory. Its setters repeat those of MessagePipelineBuilder.
   */
  object StubPipelineBuilder {
    type instanceType = StubPipelineFactoryFactory
    val instanceClass = classOf[StubPipelineFactoryFactory]
  }

  class StubPipelineBuilder(instanceClass: Class[_]) extends SyringeBuilder[StubPipelineBuilder.instanceType](instanceClass) with CloudBuilder[StubPipelineBuilder.instanceType] with JMXRegistry[StubPipelineBuilder.instanceType] {
    def this() { this(StubPipelineBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def host(value: => String) = inject("host", value)
    def port(value: => Int) = inject("port", value)
    def addToHandlers(value: => Builder[_]) = inject("handlers", value)
    def initEnv(value: => Boolean) = inject("initEnv", value)
    def firstReadTimeout(value: => Long) = inject("firstReadTimeout", value)
    def applicationContext(value: => Builder[_]) = inject("applicationContext", value)
    def eventBus(value: => Builder[_]) = inject("eventBus", value)
    def addToTransports(value: => Builder[_]) = inject("transports", value)
    def sslContext(value: => Builder[_]) = inject("sslContext", value)
    def sslHandler(value: => Builder[_]) = inject("sslHandler", value)
    def sslUseClientMode(value: => Boolean) = inject("sslUseClientMode", value)
    def maxContentLength(value: => Int) = inject("maxContentLength", value)
    def addToRequestStreamPatterns(value: => String) = inject("requestStreamPatterns", value)
    def maxRequestInitialLineLength(value: => Int) = inject("maxRequestInitialLineLength", value)
    def maxRequestHeaderSize(value: => Int) = inject("maxRequestHeaderSize", value)
    def maxRequestChunkSize(value: => Int) = inject("maxRequestChunkSize", value)
    def responseCompressionAllowed(value: => Boolean) = inject("responseCompressionAllowed", value)
    def responseCompressionMinContentLength(value: => Long) = inject("responseCompressionMinContentLength", value)
    def addToResponseCompressionMimes(value: => String) = inject("responseCompressionMimes", value)
    def workerThreadsCount(value: => Int) = inject("workerThreadsCount", value)
    def keepAliveTimerProvider(value: => Builder[_]) = inject("keepAliveTimerProvider", value)
    def putToRequestAttributes(key: => String, value: => Builder[_]) = inject("requestAttributes", key, value)
    def metricRegistry(value: => Builder[_]) = inject("metricRegistry", value)
    /**
     * An Int, so at most 2147483647, with no check for zero or negative values here.
     */
    def maxFrameLength(value: => Int) = inject("maxFrameLength", value)
  }

  def newStubPipeline: StubPipelineBuilder = new StubPipelineBuilder().initialize()

  lazy val stubPipeline: StubPipelineBuilder = __sm__[StubPipelineBuilder](newStubPipeline)

  /**
   * Holds a single collection property, filled one builder at a time.
   */
  object StubConfigurationBuilder {
    type instanceType = StubConfiguration
    val instanceClass = classOf[StubConfiguration]
  }

  /**
   * Despite the property name, each value is a builder, not a Class object.
   */
  class StubConfigurationBuilder(instanceClass: Class[_]) extends SyringeBuilder[StubConfigurationBuilder.instanceType](instanceClass) with CloudBuilder[StubConfigurationBuilder.instanceType] with JMXRegistry[StubConfigurationBuilder.instanceType] {
    def this() { this(StubConfigurationBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def addToStubRequestHandlerFactoryClasses(value: => Builder[_]) = inject("stubRequestHandlerFactoryClasses", value)
  }

  def newStubConfiguration: StubConfigurationBuilder = new StubConfigurationBuilder().initialize()

  lazy val stubConfiguration: StubConfigurationBuilder = __sm__[StubConfigurationBuilder](newStubConfiguration)

  object ProxyRequestHandlerBuilder {
    /**
     * The proxy, GPB proxy, dummy and diversion builders all share this instanceType,
     * Provider[RequestHandler[_, _]]. Each of them still instantiates its own factory class.
     */
    type instanceType = Provider[com.avast.cloud.RequestHandler[_, _]]
    /**
     * This class takes no type arguments, while GPBProxyHandlerProvider and
     * DiversionRequestHandlerFactory take two each. All of these builders still share one
     * instanceType.
     */
    val instanceClass = classOf[ProxyRequestHandlerFactory]
  }

  class ProxyRequestHandlerBuilder(instanceClass: Class[_]) extends SyringeBuilder[ProxyRequestHandlerBuilder.instanceType](instanceClass) with CloudBuilder[ProxyRequestHandlerBuilder.instanceType] with JMXRegistry[ProxyRequestHandlerBuilder.instanceType] {
    def this() { this(ProxyRequestHandlerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def applicationContext(value: => Builder[_]) = inject("applicationContext", value)
    /**
     * queryType is an Int. The same name appears on the url mapping, GPB wrapper, GPB proxy, dummy
     * and diversion builders, and each value is set on its own builder.
     */
    def queryType(value: => Int) = inject("queryType", value)
    def remoteHost(value: => String) = inject("remoteHost", value)
    def remotePort(value: => Int) = inject("remotePort", value)
    /**
     * localTimeout and retryRelaxPeriodAfterTimeout are Longs with no stated unit.
     * retryMaxAttempts is an Int and is not checked for zero or negative values.
     */
    def localTimeout(value: => Long) = inject("localTimeout", value)
    def retryRelaxPeriodAfterTimeout(value: => Long) = inject("retryRelaxPeriodAfterTimeout", value)
    def retryMaxAttempts(value: => Int) = inject("retryMaxAttempts", value)
    /**
     * invalidateOnTimeout, randomize and oneWay are independent Booleans, and the builder does not
     * forbid any combination of them.
     */
    def invalidateOnTimeout(value: => Boolean) = inject("invalidateOnTimeout", value)
    def randomize(value: => Boolean) = inject("randomize", value)
    /**
     * An Int frame limit, capped by its type at 2147483647.
     */
    def maxProxyResponseFrameLength(value: => Int) = inject("maxProxyResponseFrameLength", value)
    def oneWay(value: => Boolean) = inject("oneWay", value)
  }

  def newProxyRequestHandler: ProxyRequestHandlerBuilder = new ProxyRequestHandlerBuilder().initialize()

  lazy val proxyRequestHandler: ProxyRequestHandlerBuilder = __sm__[ProxyRequestHandlerBuilder](newProxyRequestHandler)

  /**
   * The name says no keep-alive, but the builder still exposes a keepAlive Boolean under the same
   * property name as the keep-alive transport builders.
   */
  object NoKeepAliveTransportBuilder {
    type instanceType = NoKeepAliveTransportFactory
    val instanceClass = classOf[NoKeepAliveTransportFactory]
  }

  class NoKeepAliveTransportBuilder(instanceClass: Class[_]) extends SyringeBuilder[NoKeepAliveTransportBuilder.instanceType](instanceClass) with CloudBuilder[NoKeepAliveTransportBuilder.instanceType] with JMXRegistry[NoKeepAliveTransportBuilder.instanceType] {
    def this() { this(NoKeepAliveTransportBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def globalEncKeyHex(value: => String) = inject("globalEncKeyHex", value)
    def superSecret(value: => String) = inject("superSecret", value)
    def keepAlive(value: => Boolean) = inject("keepAlive", value)
  }

  def newNoKeepAliveTransport: NoKeepAliveTransportBuilder = new NoKeepAliveTransportBuilder().initialize()

  lazy val noKeepAliveTransport: NoKeepAliveTransportBuilder = __sm__[NoKeepAliveTransportBuilder](newNoKeepAliveTransport)

  /**
   * Its setters match TcpMonitorBuilder name for name and type for type, so the same calls
   * configure either monitor class.
   */
  object NetworkMonitorBuilder {
    type instanceType = NetworkMonitor
    val instanceClass = classOf[NetworkMonitor]
  }

  class NetworkMonitorBuilder(instanceClass: Class[_]) extends SyringeBuilder[NetworkMonitorBuilder.instanceType](instanceClass) with CloudBuilder[NetworkMonitorBuilder.instanceType] with JMXRegistry[NetworkMonitorBuilder.instanceType] {
    def this() { this(NetworkMonitorBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def delay(value: => Long) = inject("delay", value)
    def synToListenIgnoredCommand(value: => String) = inject("synToListenIgnoredCommand", value)
    def synCookiesReceivedCommand(value: => String) = inject("synCookiesReceivedCommand", value)
    def metricRegistry(value: => Builder[_]) = inject("metricRegistry", value)
  }

  def newNetworkMonitor: NetworkMonitorBuilder = new NetworkMonitorBuilder().initialize()

  lazy val networkMonitor: NetworkMonitorBuilder = __sm__[NetworkMonitorBuilder](newNetworkMonitor)

  object SynchronousMapReduceStubBuilder {
    /**
     * classOf on a generic class erases its type arguments, so instanceClass is the raw
     * SynchronousMapReduceStub class and instanceType is existential in both parameters. Its
     * setter list matches MapReduceStubBuilder one for one.
     */
    type instanceType = SynchronousMapReduceStub[_, _]
    val instanceClass = classOf[SynchronousMapReduceStub[_, _]]
  }

  /**
   * Each setter injects the same property name as the matching MapReduceStubBuilder setter, so
   * calls written for one builder apply unchanged to the other.
   */
  class SynchronousMapReduceStubBuilder(instanceClass: Class[_]) extends SyringeBuilder[SynchronousMapReduceStubBuilder.instanceType](instanceClass) with CloudBuilder[SynchronousMapReduceStubBuilder.instanceType] with JMXRegistry[SynchronousMapReduceStubBuilder.instanceType] {
    def this() { this(SynchronousMapReduceStubBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * The key and value deserializers are separate builders, and setting one does not set the
     * other.
     */
    def keyDeserializer(value: => Builder[_]) = inject("keyDeserializer", value)
    def valueDeserializer(value: => Builder[_]) = inject("valueDeserializer", value)
    def jobName(value: => String) = inject("jobName", value)
    /**
     * concurrency and maxQueueCapacity are Ints with no check for zero or negative values here.
     */
    def concurrency(value: => Int) = inject("concurrency", value)
    def maxQueueCapacity(value: => Int) = inject("maxQueueCapacity", value)
    def addToTransformers(value: => Builder[_]) = inject("transformers", value)
    /**
     * partitioner and partitionFunction are separate builder-valued properties. This builder does
     * not require either one or stop both from being set.
     */
    def partitioner(value: => Builder[_]) = inject("partitioner", value)
    def partitionFunction(value: => Builder[_]) = inject("partitionFunction", value)
  }

  def newSynchronousMapReduceStub: SynchronousMapReduceStubBuilder = new SynchronousMapReduceStubBuilder().initialize()

  lazy val synchronousMapReduceStub: SynchronousMapReduceStubBuilder = __sm__[SynchronousMapReduceStubBuilder](newSynchronousMapReduceStub)

  object ShufflingPartitionerBuilder {
    type instanceType = Provider[com.avast.clockwork.Partitioner[_, _]]
    /**
     * ShufflingPartitionerFactory takes three type parameters, while
     * ByteStringShufflingPartitionerFactory takes two. Both builders still share the instanceType
     * Provider[Partitioner[_, _]]. The ByteString builder offers every setter below except
     * partitionFunction.
     */
    val instanceClass = classOf[ShufflingPartitionerFactory[_, _, _]]
  }

  class ShufflingPartitionerBuilder(instanceClass: Class[_]) extends SyringeBuilder[ShufflingPartitionerBuilder.instanceType](instanceClass) with CloudBuilder[ShufflingPartitionerBuilder.instanceType] with JMXRegistry[ShufflingPartitionerBuilder.instanceType] {
    def this() { this(ShufflingPartitionerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * The one setter that ShufflingPartitionerBuilder has and
     * ByteStringShufflingPartitionerBuilder lacks.
     */
    def partitionFunction(value: => Builder[_]) = inject("partitionFunction", value)
    def keyComparator(value: => Builder[_]) = inject("keyComparator", value)
    def valueCollectionFactory(value: => Builder[_]) = inject("valueCollectionFactory", value)
    /**
     * An Int modulo passed through as given, zero and negative values included.
     */
    def modulo(value: => Int) = inject("modulo", value)
    /**
     * maxRecordCount and shuffleDelayInMs are both Longs. Only the second one states its unit, in
     * its name.
     */
    def maxRecordCount(value: => Long) = inject("maxRecordCount", value)
    def shuffleDelayInMs(value: => Long) = inject("shuffleDelayInMs", value)
    def recordsWriter(value: => Builder[_]) = inject("recordsWriter", value)
    def debugEnabled(value: => Boolean) = inject("debugEnabled", value)
    def combiner(value: => Builder[_]) = inject("combiner", value)
    /**
     * combiner and shuffleExecutor take builders, as keyComparator and valueCollectionFactory
     * above do.
     */
    def shuffleExecutor(value: => Builder[_]) = inject("shuffleExecutor", value)
  }

  def newShufflingPartitioner: ShufflingPartitionerBuilder = new ShufflingPartitionerBuilder().initialize()

  lazy val shufflingPartitioner: ShufflingPartitionerBuilder = __sm__[ShufflingPartitionerBuilder](newShufflingPartitioner)

  /**
   * instanceType gives SortedRecordsWriter three wildcard parameters, while instanceClass names
   * RequestHandlerRecordsWriterProvider without type arguments.
   */
  object RequestHandlerRecordsWriterBuilder {
    type instanceType = Provider[com.avast.clockwork.shuffle.SortedRecordsWriter[_, _, _]]
    val instanceClass = classOf[RequestHandlerRecordsWriterProvider]
  }

  class RequestHandlerRecordsWriterBuilder(instanceClass: Class[_]) extends SyringeBuilder[RequestHandlerRecordsWriterBuilder.instanceType](instanceClass) with CloudBuilder[RequestHandlerRecordsWriterBuilder.instanceType] with JMXRegistry[RequestHandlerRecordsWriterBuilder.instanceType] {
    def this() { this(RequestHandlerRecordsWriterBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * Each call adds one builder under "partitionHandlers".
     */
    def addToPartitionHandlers(value: => Builder[_]) = inject("partitionHandlers", value)
    def name(value: => String) = inject("name", value)
    /**
     * This executor is a property of the records writer. It is set separately from the executor on
     * ServerConfigBuilder, though both take a builder.
     */
    def executor(value: => Builder[_]) = inject("executor", value)
    def keySerializer(value: => Builder[_]) = inject("keySerializer", value)
    def valueSerializer(value: => Builder[_]) = inject("valueSerializer", value)
  }

  def newRequestHandlerRecordsWriter: RequestHandlerRecordsWriterBuilder = new RequestHandlerRecordsWriterBuilder().initialize()

  lazy val requestHandlerRecordsWriter: RequestHandlerRecordsWriterBuilder = __sm__[RequestHandlerRecordsWriterBuilder](newRequestHandlerRecordsWriter)

  /**
   * instanceType names PassivatingSortedRecordsWriter with three wildcards, while the provider
   * class takes two type parameters.
   */
  object PassivatingSortedRecordsWriterBuilder {
    type instanceType = Provider[com.avast.clockwork.shuffle.PassivatingSortedRecordsWriter[_, _, _]]
    val instanceClass = classOf[PassivatingSortedRecordsWriterProvider[_, _]]
  }

  class PassivatingSortedRecordsWriterBuilder(instanceClass: Class[_]) extends SyringeBuilder[PassivatingSortedRecordsWriterBuilder.instanceType](instanceClass) with CloudBuilder[PassivatingSortedRecordsWriterBuilder.instanceType] with JMXRegistry[PassivatingSortedRecordsWriterBuilder.instanceType] {
    def this() { this(PassivatingSortedRecordsWriterBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * A template String passed unexpanded. This builder does no substitution and no directory
     * check.
     */
    def queueRootDirTemplate(value: => String) = inject("queueRootDirTemplate", value)
    /**
     * Serializers and deserializers are four separate builders, one per direction for keys and for
     * values.
     */
    def keySerializer(value: => Builder[_]) = inject("keySerializer", value)
    def valueSerializer(value: => Builder[_]) = inject("valueSerializer", value)
    def keyDeserializer(value: => Builder[_]) = inject("keyDeserializer", value)
    def valueDeserializer(value: => Builder[_]) = inject("valueDeserializer", value)
    def keyComparator(value: => Builder[_]) = inject("keyComparator", value)
    def valueComparator(value: => Builder[_]) = inject("valueComparator", value)
    /**
     * diskPairsNumber and the two partitioning moduli are Ints with no check for zero or negative
     * values here. The global and local moduli are not compared.
     */
    def diskPairsNumber(value: => Int) = inject("diskPairsNumber", value)
    def globalPartitioningModulo(value: => Int) = inject("globalPartitioningModulo", value)
    def localPartitioningModulo(value: => Int) = inject("localPartitioningModulo", value)
    def synchronous(value: => Boolean) = inject("synchronous", value)
  }

  def newPassivatingSortedRecordsWriter: PassivatingSortedRecordsWriterBuilder = new PassivatingSortedRecordsWriterBuilder().initialize()

  lazy val passivatingSortedRecordsWriter: PassivatingSortedRecordsWriterBuilder = __sm__[PassivatingSortedRecordsWriterBuilder](newPassivatingSortedRecordsWriter)

  /**
   * Provider-backed like the partitioners: typed as Provider[QueueDriver[_]] while instantiating
   * MuckingQueueDriverProvider.
   */
  object MuckingQueueDriverBuilder {
    type instanceType = Provider[QueueDriver[_]]
    val instanceClass = classOf[MuckingQueueDriverProvider[_, _]]
  }

  /**
   * The largest builder here. It mixes builder-valued properties such as queue, partitioner,
   * mucker and the serializer pairs with plain Int capacities and one Long.
   */
  class MuckingQueueDriverBuilder(instanceClass: Class[_]) extends SyringeBuilder[MuckingQueueDriverBuilder.instanceType](instanceClass) with CloudBuilder[MuckingQueueDriverBuilder.instanceType] with JMXRegistry[MuckingQueueDriverBuilder.instanceType] {
    def this() { this(MuckingQueueDriverBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * Collects plain Int values, unlike the many addTo setters in this trait that take builders.
     */
    def addToPartitions(value: => Int) = inject("partitions", value)
    def jobName(value: => String) = inject("jobName", value)
    def queue(value: => Builder[_]) = inject("queue", value)
    def concurrency(value: => Int) = inject("concurrency", value)
    /**
     * maxBalancerQueueCapacity, pipelineQueueCapacity, trackInputQueueCapacity and
     * mergeBatchCapacity are separate Int capacities, and none is derived from another.
     */
    def maxBalancerQueueCapacity(value: => Int) = inject("maxBalancerQueueCapacity", value)
    def addToTransformers(value: => Builder[_]) = inject("transformers", value)
    def partitioner(value: => Builder[_]) = inject("partitioner", value)
    /**
     * A builder injected under its own name, separate from the partitioner property above.
     */
    def loadBalancerPartitionFunction(value: => Builder[_]) = inject("loadBalancerPartitionFunction", value)
    /**
     * An Int with no bounds checked here.
     */
    def premergeFactor(value: => Int) = inject("premergeFactor", value)
    def mucker(value: => Builder[_]) = inject("mucker", value)
    def keyComparator(value: => Builder[_]) = inject("keyComparator", value)
    def valueComparator(value: => Builder[_]) = inject("valueComparator", value)
    def keyDeserializer(value: => Builder[_]) = inject("keyDeserializer", value)
    def valueDeserializer(value: => Builder[_]) = inject("valueDeserializer", value)
    /**
     * The mucking driver takes serializers as well as deserializers, while the map-reduce stub
     * builders take only deserializers.
     */
    def keySerializer(value: => Builder[_]) = inject("keySerializer", value)
    def valueSerializer(value: => Builder[_]) = inject("valueSerializer", value)
    /**
     * keyMerger and valueMerger are builders set independently of each other.
     */
    def keyMerger(value: => Builder[_]) = inject("keyMerger", value)
    def valueMerger(value: => Builder[_]) = inject("valueMerger", value)
    /**
     * A Long, unlike the Int capacity settings of this builder.
     */
    def invalidRecordsAllowed(value: => Long) = inject("invalidRecordsAllowed", value)
    def pipelineQueueCapacity(value: => Int) = inject("pipelineQueueCapacity", value)
    def trackInputQueueCapacity(value: => Int) = inject("trackInputQueueCapacity", value)
    def indexer(value: => Builder[_]) = inject("indexer", value)
    def mergeBatchCapacity(value: => Int) = inject("mergeBatchCapacity", value)
  }

  def newMuckingQueueDriver: MuckingQueueDriverBuilder = new MuckingQueueDriverBuilder().initialize()

  lazy val muckingQueueDriver: MuckingQueueDriverBuilder = __sm__[MuckingQueueDriverBuilder](newMuckingQueueDriver)

  /**
   * Generic over two parameters, which instanceClass erases as it does for
   * SynchronousMapReduceStub.
   */
  object MapReduceStubBuilder {
    type instanceType = MapReduceStub[_, _]
    val instanceClass = classOf[MapReduceStub[_, _]]
  }

  class MapReduceStubBuilder(instanceClass: Class[_]) extends SyringeBuilder[MapReduceStubBuilder.instanceType](instanceClass) with CloudBuilder[MapReduceStubBuilder.instanceType] with JMXRegistry[MapReduceStubBuilder.instanceType] {
    def this() { this(MapReduceStubBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def keyDeserializer(value: => Builder[_]) = inject("keyDeserializer", value)
    def valueDeserializer(value: => Builder[_]) = inject("valueDeserializer", value)
    def jobName(value: => String) = inject("jobName", value)
    def concurrency(value: => Int) = inject("concurrency", value)
    def maxQueueCapacity(value: => Int) = inject("maxQueueCapacity", value)
    def addToTransformers(value: => Builder[_]) = inject("transformers", value)
    def partitioner(value: => Builder[_]) = inject("partitioner", value)
    def partitionFunction(value: => Builder[_]) = inject("partitionFunction", value)
  }

  def newMapReduceStub: MapReduceStubBuilder = new MapReduceStubBuilder().initialize()

  lazy val mapReduceStub: MapReduceStubBuilder = __sm__[MapReduceStubBuilder](newMapReduceStub)

  object ExecutionRequestHandlerBuilder {
    /**
     * Offers a subset of the map-reduce stub setters, without the deserializers or
     * partitionFunction.
     */
    type instanceType = ExecutionRequestHandler[_, _]
    val instanceClass = classOf[ExecutionRequestHandler[_, _]]
  }

  class ExecutionRequestHandlerBuilder(instanceClass: Class[_]) extends SyringeBuilder[ExecutionRequestHandlerBuilder.instanceType](instanceClass) with CloudBuilder[ExecutionRequestHandlerBuilder.instanceType] with JMXRegistry[ExecutionRequestHandlerBuilder.instanceType] {
    def this() { this(ExecutionRequestHandlerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * Each of these setters has the same name and type as the matching MapReduceStubBuilder
     * setter.
     */
    def jobName(value: => String) = inject("jobName", value)
    def concurrency(value: => Int) = inject("concurrency", value)
    def maxQueueCapacity(value: => Int) = inject("maxQueueCapacity", value)
    def addToTransformers(value: => Builder[_]) = inject("transformers", value)
    def partitioner(value: => Builder[_]) = inject("partitioner", value)
  }

  def newExecutionRequestHandler: ExecutionRequestHandlerBuilder = new ExecutionRequestHandlerBuilder().initialize()

  lazy val executionRequestHandler: ExecutionRequestHandlerBuilder = __sm__[ExecutionRequestHandlerBuilder](newExecutionRequestHandler)

  /**
   * Shares instanceType with ShufflingPartitionerBuilder but instantiates a factory with two type
   * parameters instead of three.
   */
  object ByteStringShufflingPartitionerBuilder {
    type instanceType = Provider[com.avast.clockwork.Partitioner[_, _]]
    val instanceClass = classOf[ByteStringShufflingPartitionerFactory[_, _]]
  }

  /**
   * The setters appear in a different order from ShufflingPartitionerBuilder, but each name and
   * type matches the corresponding setter there.
   */
  class ByteStringShufflingPartitionerBuilder(instanceClass: Class[_]) extends SyringeBuilder[ByteStringShufflingPartitionerBuilder.instanceType](instanceClass) with CloudBuilder[ByteStringShufflingPartitionerBuilder.instanceType] with JMXRegistry[ByteStringShufflingPartitionerBuilder.instanceType] {
    def this() { this(ByteStringShufflingPartitionerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def maxRecordCount(value: => Long) = inject("maxRecordCount", value)
    def shuffleDelayInMs(value: => Long) = inject("shuffleDelayInMs", value)
    def debugEnabled(value: => Boolean) = inject("debugEnabled", value)
    def recordsWriter(value: => Builder[_]) = inject("recordsWriter", value)
    def modulo(value: => Int) = inject("modulo", value)
    def keyComparator(value: => Builder[_]) = inject("keyComparator", value)
    def combiner(value: => Builder[_]) = inject("combiner", value)
    def shuffleExecutor(value: => Builder[_]) = inject("shuffleExecutor", value)
    def valueCollectionFactory(value: => Builder[_]) = inject("valueCollectionFactory", value)
  }

  def newByteStringShufflingPartitioner: ByteStringShufflingPartitionerBuilder = new ByteStringShufflingPartitionerBuilder().initialize()

  lazy val byteStringShufflingPartitioner: ByteStringShufflingPartitionerBuilder = __sm__[ByteStringShufflingPartitionerBuilder](newByteStringShufflingPartitioner)

  object NettyStatusMonitorFactoryBuilder {
    /**
     * Typed as a provider of NettyStatusMonitor while instantiating NettyStatusMonitorFactory.
     */
    type instanceType = Provider[com.avast.cloud.monitoring.NettyStatusMonitor]
    val instanceClass = classOf[NettyStatusMonitorFactory]
  }

  class NettyStatusMonitorFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[NettyStatusMonitorFactoryBuilder.instanceType](instanceClass) with CloudBuilder[NettyStatusMonitorFactoryBuilder.instanceType] with JMXRegistry[NettyStatusMonitorFactoryBuilder.instanceType] {
    def this() { this(NettyStatusMonitorFactoryBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * The injected name is exactly "monitoriedObjs", and the setter name mirrors that spelling.
     * Changing only one of them breaks the link between them.
     */
    def addToMonitoriedObjs(value: => Builder[_]) = inject("monitoriedObjs", value)
  }

  def newNettyStatusMonitorFactory: NettyStatusMonitorFactoryBuilder = new NettyStatusMonitorFactoryBuilder().initialize()

  lazy val nettyStatusMonitorFactory: NettyStatusMonitorFactoryBuilder = __sm__[NettyStatusMonitorFactoryBuilder](newNettyStatusMonitorFactory)

  /**
   * One builder-valued property, anyAppClazz.
   */
  object ManifestHandlerBuilder {
    type instanceType = ManifestHandler
    val instanceClass = classOf[ManifestHandler]
  }

  class ManifestHandlerBuilder(instanceClass: Class[_]) extends SyringeBuilder[ManifestHandlerBuilder.instanceType](instanceClass) with CloudBuilder[ManifestHandlerBuilder.instanceType] with JMXRegistry[ManifestHandlerBuilder.instanceType] {
    def this() { this(ManifestHandlerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * Takes a builder, not a Class value.
     */
    def anyAppClazz(value: => Builder[_]) = inject("anyAppClazz", value)
  }

  def newManifestHandler: ManifestHandlerBuilder = new ManifestHandlerBuilder().initialize()

  lazy val manifestHandler: ManifestHandlerBuilder = __sm__[ManifestHandlerBuilder](newManifestHandler)

  /**
   * Combines the KeepAliveTransportBuilder setters with the mappings and urlMappings setters of
   * UrlMappingTransportBuilder, using the same property names.
   */
  object KeepAliveUrlPatternMatchingTransportFactoryBuilder {
    type instanceType = KeepAliveUrlPatternMatchingTransportFactory
    val instanceClass = classOf[KeepAliveUrlPatternMatchingTransportFactory]
  }

  class KeepAliveUrlPatternMatchingTransportFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[KeepAliveUrlPatternMatchingTransportFactoryBuilder.instanceType](instanceClass) with CloudBuilder[KeepAliveUrlPatternMatchingTransportFactoryBuilder.instanceType] with JMXRegistry[KeepAliveUrlPatternMatchingTransportFactoryBuilder.instanceType] {
    def this() { this(KeepAliveUrlPatternMatchingTransportFactoryBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def globalEncKeyHex(value: => String) = inject("globalEncKeyHex", value)
    def superSecret(value: => String) = inject("superSecret", value)
    def keepAlive(value: => Boolean) = inject("keepAlive", value)
    /**
     * completionTimeout and sessionTimeout are Longs with no stated unit. maxOutboxSize is an Int,
     * matching maxOutboxSize on CloudTestConfigurationBuilder.
     */
    def completionTimeout(value: => Long) = inject("completionTimeout", value)
    def sessionTimeout(value: => Long) = inject("sessionTimeout", value)
    def maxOutboxSize(value: => Int) = inject("maxOutboxSize", value)
    /**
     * Same "mappings" map and "urlMappings" collection as UrlMappingTransportBuilder, under the
     * same names and types.
     */
    def putToMappings(key: => String, value: => Int) = inject("mappings", key, value)
    def addToUrlMappings(value: => Builder[_]) = inject("urlMappings", value)
  }

  def newKeepAliveUrlPatternMatchingTransportFactory: KeepAliveUrlPatternMatchingTransportFactoryBuilder = new KeepAliveUrlPatternMatchingTransportFactoryBuilder().initialize()

  lazy val keepAliveUrlPatternMatchingTransportFactory: KeepAliveUrlPatternMatchingTransportFactoryBuilder = __sm__[KeepAliveUrlPatternMatchingTransportFactoryBuilder](newKeepAliveUrlPatternMatchingTransportFactory)

  /**
   * Offers the same first six setters as KeepAliveUrlPatternMatchingTransportFactoryBuilder,
   * without the two mapping setters.
   */
  object KeepAliveTransportBuilder {
    type instanceType = KeepAliveTransportFactory
    val instanceClass = classOf[KeepAliveTransportFactory]
  }

  class KeepAliveTransportBuilder(instanceClass: Class[_]) extends SyringeBuilder[KeepAliveTransportBuilder.instanceType](instanceClass) with CloudBuilder[KeepAliveTransportBuilder.instanceType] with JMXRegistry[KeepAliveTransportBuilder.instanceType] {
    def this() { this(KeepAliveTransportBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def globalEncKeyHex(value: => String) = inject("globalEncKeyHex", value)
    def superSecret(value: => String) = inject("superSecret", value)
    def keepAlive(value: => Boolean) = inject("keepAlive", value)
    def completionTimeout(value: => Long) = inject("completionTimeout", value)
    def sessionTimeout(value: => Long) = inject("sessionTimeout", value)
    def maxOutboxSize(value: => Int) = inject("maxOutboxSize", value)
  }

  def newKeepAliveTransport: KeepAliveTransportBuilder = new KeepAliveTransportBuilder().initialize()

  lazy val keepAliveTransport: KeepAliveTransportBuilder = __sm__[KeepAliveTransportBuilder](newKeepAliveTransport)

  /**
   * Typed as Provider[KeepAliveTimer] while instantiating KeepAliveTimerImplFactory.
   */
  object KeepAliveTimerImplFactoryBuilder {
    type instanceType = Provider[KeepAliveTimer]
    val instanceClass = classOf[KeepAliveTimerImplFactory]
  }

  class KeepAliveTimerImplFactoryBuilder(instanceClass: Class[_]) extends SyringeBuilder[KeepAliveTimerImplFactoryBuilder.instanceType](instanceClass) with CloudBuilder[KeepAliveTimerImplFactoryBuilder.instanceType] with JMXRegistry[KeepAliveTimerImplFactoryBuilder.instanceType] {
    def this() { this(KeepAliveTimerImplFactoryBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * The three keep-alive values are independent Longs, and this builder does no conversion
     * between them and the timeUnit builder.
     */
    def readerKeepAlive(value: => Long) = inject("readerKeepAlive", value)
    def writerKeepAlive(value: => Long) = inject("writerKeepAlive", value)
    def readerChunksKeepAlive(value: => Long) = inject("readerChunksKeepAlive", value)
    /**
     * timeUnit takes a builder rather than a TimeUnit value, unlike the three Long settings above
     * it.
     */
    def timeUnit(value: => Builder[_]) = inject("timeUnit", value)
  }

  def newKeepAliveTimerImplFactory: KeepAliveTimerImplFactoryBuilder = new KeepAliveTimerImplFactoryBuilder().initialize()

  lazy val keepAliveTimerImplFactory: KeepAliveTimerImplFactoryBuilder = __sm__[KeepAliveTimerImplFactoryBuilder](newKeepAliveTimerImplFactory)

  /**
   * requestHandlerDelegate and inputGpbClass take builders, while queryType and inputGpbClassName
   * take plain values.
   */
  object GPBRequestHandlerWrapperBuilder {
    type instanceType = GPBRequestHandlerWrapper
    val instanceClass = classOf[GPBRequestHandlerWrapper]
  }

  /**
   * Accepts the input class both as a name string and as a builder, injected as two separate
   * properties. Nothing here prevents setting both.
   */
  class GPBRequestHandlerWrapperBuilder(instanceClass: Class[_]) extends SyringeBuilder[GPBRequestHandlerWrapperBuilder.instanceType](instanceClass) with CloudBuilder[GPBRequestHandlerWrapperBuilder.instanceType] with JMXRegistry[GPBRequestHandlerWrapperBuilder.instanceType] {
    def this() { this(GPBRequestHandlerWrapperBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def requestHandlerDelegate(value: => Builder[_]) = inject("requestHandlerDelegate", value)
    def queryType(value: => Int) = inject("queryType", value)
    def inputGpbClassName(value: => String) = inject("inputGpbClassName", value)
    def inputGpbClass(value: => Builder[_]) = inject("inputGpbClass", value)
  }

  def newGPBRequestHandlerWrapper: GPBRequestHandlerWrapperBuilder = new GPBRequestHandlerWrapperBuilder().initialize()

  /**
   * As with sSLContext, the val name is "gPBRequestHandlerWrapper" as written.
   */
  lazy val gPBRequestHandlerWrapper: GPBRequestHandlerWrapperBuilder = __sm__[GPBRequestHandlerWrapperBuilder](newGPBRequestHandlerWrapper)

  object GPBProxyHandlerBuilder {
    type instanceType = Provider[com.avast.cloud.RequestHandler[_, _]]
    /**
     * Takes two type parameters, erased here, while ProxyRequestHandlerFactory takes none. Both
     * builders share instanceType.
     */
    val instanceClass = classOf[GPBProxyHandlerProvider[_, _]]
  }

  /**
   * Same setters as ProxyRequestHandlerBuilder, except that responseClass replaces oneWay.
   */
  class GPBProxyHandlerBuilder(instanceClass: Class[_]) extends SyringeBuilder[GPBProxyHandlerBuilder.instanceType](instanceClass) with CloudBuilder[GPBProxyHandlerBuilder.instanceType] with JMXRegistry[GPBProxyHandlerBuilder.instanceType] {
    def this() { this(GPBProxyHandlerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def applicationContext(value: => Builder[_]) = inject("applicationContext", value)
    def queryType(value: => Int) = inject("queryType", value)
    def remoteHost(value: => String) = inject("remoteHost", value)
    def remotePort(value: => Int) = inject("remotePort", value)
    def localTimeout(value: => Long) = inject("localTimeout", value)
    def retryRelaxPeriodAfterTimeout(value: => Long) = inject("retryRelaxPeriodAfterTimeout", value)
    def retryMaxAttempts(value: => Int) = inject("retryMaxAttempts", value)
    def invalidateOnTimeout(value: => Boolean) = inject("invalidateOnTimeout", value)
    def randomize(value: => Boolean) = inject("randomize", value)
    def maxProxyResponseFrameLength(value: => Int) = inject("maxProxyResponseFrameLength", value)
    /**
     * Takes a builder rather than a Class value.
     */
    def responseClass(value: => Builder[_]) = inject("responseClass", value)
  }

  def newGPBProxyHandler: GPBProxyHandlerBuilder = new GPBProxyHandlerBuilder().initialize()

  lazy val gPBProxyHandler: GPBProxyHandlerBuilder = __sm__[GPBProxyHandlerBuilder](newGPBProxyHandler)

  object FileOutputRequestHandlerBuilder {
    type instanceType = FileOutputRequestHandler
    val instanceClass = classOf[FileOutputRequestHandler]
  }

  class FileOutputRequestHandlerBuilder(instanceClass: Class[_]) extends SyringeBuilder[FileOutputRequestHandlerBuilder.instanceType](instanceClass) with CloudBuilder[FileOutputRequestHandlerBuilder.instanceType] with JMXRegistry[FileOutputRequestHandlerBuilder.instanceType] {
    def this() { this(FileOutputRequestHandlerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * outputRoot, prefix and postfix are Strings passed as given. Nothing here joins them or
     * checks the root.
     */
    def outputRoot(value: => String) = inject("outputRoot", value)
    def prefix(value: => String) = inject("prefix", value)
    def postfix(value: => String) = inject("postfix", value)
  }

  def newFileOutputRequestHandler: FileOutputRequestHandlerBuilder = new FileOutputRequestHandlerBuilder().initialize()

  lazy val fileOutputRequestHandler: FileOutputRequestHandlerBuilder = __sm__[FileOutputRequestHandlerBuilder](newFileOutputRequestHandler)

  /**
   * The encryption and decryption filter builders share wrappedTransport, globalEncKeyHex and
   * superSecretHex under the same names.
   */
  object MessageEncryptionFilterBuilder {
    type instanceType = MessageEncryptionFilterFactory
    val instanceClass = classOf[MessageEncryptionFilterFactory]
  }

  class MessageEncryptionFilterBuilder(instanceClass: Class[_]) extends SyringeBuilder[MessageEncryptionFilterBuilder.instanceType](instanceClass) with CloudBuilder[MessageEncryptionFilterBuilder.instanceType] with JMXRegistry[MessageEncryptionFilterBuilder.instanceType] {
    def this() { this(MessageEncryptionFilterBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * Takes a builder for the wrapped transport, for example one from the transport builders
     * above, though the parameter type does not enforce that.
     */
    def wrappedTransport(value: => Builder[_]) = inject("wrappedTransport", value)
    def globalEncKeyHex(value: => String) = inject("globalEncKeyHex", value)
    /**
     * This is "superSecretHex", not the "superSecret" used by the transport builders. The two
     * names set different properties.
     */
    def superSecretHex(value: => String) = inject("superSecretHex", value)
  }

  def newMessageEncryptionFilter: MessageEncryptionFilterBuilder = new MessageEncryptionFilterBuilder().initialize()

  lazy val messageEncryptionFilter: MessageEncryptionFilterBuilder = __sm__[MessageEncryptionFilterBuilder](newMessageEncryptionFilter)

  object MessageDecryptionFilterBuilder {
    type instanceType = MessageDecryptionFilterFactory
    val instanceClass = classOf[MessageDecryptionFilterFactory]
  }

  class MessageDecryptionFilterBuilder(instanceClass: Class[_]) extends SyringeBuilder[MessageDecryptionFilterBuilder.instanceType](instanceClass) with CloudBuilder[MessageDecryptionFilterBuilder.instanceType] with JMXRegistry[MessageDecryptionFilterBuilder.instanceType] {
    def this() { this(MessageDecryptionFilterBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def wrappedTransport(value: => Builder[_]) = inject("wrappedTransport", value)
    def globalEncKeyHex(value: => String) = inject("globalEncKeyHex", value)
    def superSecretHex(value: => String) = inject("superSecretHex", value)
    /**
     * Only the decryption filter builder has this flag. Otherwise its setters match the encryption
     * filter builder.
     */
    def checkGuidPresence(value: => Boolean) = inject("checkGuidPresence", value)
  }

  def newMessageDecryptionFilter: MessageDecryptionFilterBuilder = new MessageDecryptionFilterBuilder().initialize()

  lazy val messageDecryptionFilter: MessageDecryptionFilterBuilder = __sm__[MessageDecryptionFilterBuilder](newMessageDecryptionFilter)

  /**
   * Generic over two parameters, which instanceClass erases.
   */
  object DurationTrackingRequestHandlerBuilder {
    type instanceType = DurationTrackingRequestHandler[_, _]
    val instanceClass = classOf[DurationTrackingRequestHandler[_, _]]
  }

  class DurationTrackingRequestHandlerBuilder(instanceClass: Class[_]) extends SyringeBuilder[DurationTrackingRequestHandlerBuilder.instanceType](instanceClass) with CloudBuilder[DurationTrackingRequestHandlerBuilder.instanceType] with JMXRegistry[DurationTrackingRequestHandlerBuilder.instanceType] {
    def this() { this(DurationTrackingRequestHandlerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * internalHandler and metricRegistry are both builders, injected independently of each other.
     */
    def internalHandler(value: => Builder[_]) = inject("internalHandler", value)
    def metricRegistry(value: => Builder[_]) = inject("metricRegistry", value)
  }

  def newDurationTrackingRequestHandler: DurationTrackingRequestHandlerBuilder = new DurationTrackingRequestHandlerBuilder().initialize()

  lazy val durationTrackingRequestHandler: DurationTrackingRequestHandlerBuilder = __sm__[DurationTrackingRequestHandlerBuilder](newDurationTrackingRequestHandler)

  /**
   * Shares the request handler provider type with the proxy builders but offers only
   * applicationContext and queryType.
   */
  object DummyRequestHandlerBuilder {
    type instanceType = Provider[com.avast.cloud.RequestHandler[_, _]]
    val instanceClass = classOf[DummyRequestHandlerFactory]
  }

  class DummyRequestHandlerBuilder(instanceClass: Class[_]) extends SyringeBuilder[DummyRequestHandlerBuilder.instanceType](instanceClass) with CloudBuilder[DummyRequestHandlerBuilder.instanceType] with JMXRegistry[DummyRequestHandlerBuilder.instanceType] {
    def this() { this(DummyRequestHandlerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def applicationContext(value: => Builder[_]) = inject("applicationContext", value)
    def queryType(value: => Int) = inject("queryType", value)
  }

  def newDummyRequestHandler: DummyRequestHandlerBuilder = new DummyRequestHandlerBuilder().initialize()

  lazy val dummyRequestHandler: DummyRequestHandlerBuilder = __sm__[DummyRequestHandlerBuilder](newDummyRequestHandler)

  object DiversionRequestHandlerBuilder {
    type instanceType = Provider[com.avast.cloud.RequestHandler[_, _]]
    val instanceClass = classOf[DiversionRequestHandlerFactory[_, _]]
  }

  /**
   * Both handler factories are Builder[_], so the compiler does not check that they produce
   * request handlers. filterModulo is an Int passed through unchecked, so zero and negative values
   * reach inject as given.
   */
  class DiversionRequestHandlerBuilder(instanceClass: Class[_]) extends SyringeBuilder[DiversionRequestHandlerBuilder.instanceType](instanceClass) with CloudBuilder[DiversionRequestHandlerBuilder.instanceType] with JMXRegistry[DiversionRequestHandlerBuilder.instanceType] {
    def this() { this(DiversionRequestHandlerBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    def applicationContext(value: => Builder[_]) = inject("applicationContext", value)
    def queryType(value: => Int) = inject("queryType", value)
    /**
     * The main and diversion factories are separate properties, so setting one leaves the other
     * untouched.
     */
    def mainHandlerFactory(value: => Builder[_]) = inject("mainHandlerFactory", value)
    def diversionHandlerFactory(value: => Builder[_]) = inject("diversionHandlerFactory", value)
    /**
     * stubPort is an Int with no range check. active is a Boolean set independently of it.
     */
    def stubPort(value: => Int) = inject("stubPort", value)
    def active(value: => Boolean) = inject("active", value)
    def filterModulo(value: => Int) = inject("filterModulo", value)
  }

  def newDiversionRequestHandler: DiversionRequestHandlerBuilder = new DiversionRequestHandlerBuilder().initialize()

  lazy val diversionRequestHandler: DiversionRequestHandlerBuilder = __sm__[DiversionRequestHandlerBuilder](newDiversionRequestHandler)

  object RequestDistributorBuilder {
    /**
     * Erased generic class with one type parameter, so instanceType is existential.
     */
    type instanceType = RequestDistributor[_]
    val instanceClass = classOf[RequestDistributor[_]]
  }

  class RequestDistributorBuilder(instanceClass: Class[_]) extends SyringeBuilder[RequestDistributorBuilder.instanceType](instanceClass) with CloudBuilder[RequestDistributorBuilder.instanceType] with JMXRegistry[RequestDistributorBuilder.instanceType] {
    def this() { this(RequestDistributorBuilder.instanceClass) }
    def set(propertyName: String, value: => Any) = inject(propertyName, value)
    /**
     * A single builder-valued selector, set apart from the handlers collected below.
     */
    def distributionSelector(value: => Builder[_]) = inject("distributionSelector", value)
    /**
     * Injects "handlers", the same name the pipeline builders use, but into a RequestDistributor.
     */
    def addToHandlers(value: => Builder[_]) = inject("handlers", value)
  }

  /**
   * As with every factory in this trait, this builds a fresh builder through the no-argument
   * constructor and initialize.
   */
  def newRequestDistributor: RequestDistributorBuilder = new RequestDistributorBuilder().initialize()

  /**
   * The last shared builder in this trait. Like the others, it is created only when first read.
   */
  lazy val requestDistributor: RequestDistributorBuilder = __sm__[RequestDistributorBuilder](newRequestDistributor)
}
