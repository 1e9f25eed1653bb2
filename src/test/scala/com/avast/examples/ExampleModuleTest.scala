package com.avast.examples

import java.io.ByteArrayOutputStream
import java.nio.file.Files
import java.util.concurrent.TimeUnit

import com.avast.cloud.TestServers
import org.junit.Assert.{assertEquals, assertTrue}
import org.junit.Test

/**
 * Starts the example module as README does, with a -c file moving its pipeline to a free port.
 */
class ExampleModuleTest {

  @Test
  def startsWithTheSettingsOfTheFileAndAnswers(): Unit = {
    val manifestPort = TestServers.freePort()
    val pipelinePort = TestServers.freePort()
    val settings = Files.createTempFile("example", ".properties")
    Files.write(settings, s"examplePipeline.port=$pipelinePort\n".getBytes("UTF-8"))
    val module = new LocalExample(manifestPort)

    val out = new ByteArrayOutputStream
    Console.withOut(out) {
      module.main(Array("-c", settings.toString))
    }

    assertTrue(out.toString("UTF-8").contains("Cloud platform running"))
    assertEquals(200, new TestServers(pipelinePort).send("/dummy", null).status)
    val manifest = new TestServers(manifestPort).send("/", null)
    assertEquals(200, manifest.status)
    assertTrue(new String(manifest.body, "UTF-8").contains("<html>"))
  }

  @Test
  def badArgumentsStopTheStart(): Unit = {
    try {
      new LocalExample(TestServers.freePort()).main(Array("-c", "no-such-file.properties"))
      throw new AssertionError("started without its configuration file")
    } catch {
      case e: IllegalStateException => assertTrue(e.getMessage, e.getMessage.contains("no-such-file.properties doesn't exist"))
    }

    // -h exits the JVM, so it runs in a child one
    val java = System.getProperty("java.home") + "/bin/java"
    val process = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "com.avast.examples.ExampleModule", "-h")
      .redirectErrorStream(true).start()
    assertTrue(process.waitFor(60, TimeUnit.SECONDS))
    val output = new String(process.getInputStream.readAllBytes(), "UTF-8")
    assertEquals(1, process.exitValue())
    assertTrue(output, output.contains("Parameters:") && output.contains("-c VAL"))
  }
}

/**
 * The example with its manifest page on 127.0.0.1 and the given port (a named class: the
 * manifest handler finds the manifest through the module's class file).
 */
class LocalExample(manifestPort: Int) extends Example {
  override lazy val appManifestHost: String = "127.0.0.1"
  override lazy val appManifestPort: Int = manifestPort
}
