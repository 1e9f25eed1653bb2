/*
 * Serves an HTML page of build and runtime facts. initialize finds the JAR manifest beside a
 * configured application class and sets up FreeMarker to load templates from /ftl on the
 * classpath. Each request yields a synchronous job that copies manifest attributes into an
 * AppManifestModel, adds the JVM's start time and uptime, renders manifest.ftl and returns UTF-8
 * bytes. Without a manifest only the build fields stay unset, but initialize must run first
 * because the job uses the FreeMarker configuration it creates.
 */
package com.avast.cloud;

import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;
import com.google.common.collect.Maps;

import freemarker.template.Configuration;
import freemarker.template.Template;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.annotation.PostConstruct;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Period;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler that reads build information from the JAR manifest file and outputs it to the client.
 */
@ConfigBean
public class ManifestHandler implements RequestHandler<ChannelBuffer, ChannelBuffer> {

    public static final String CLASS_SUFFIX = ".class";

    public static final String TOKEN_APP_NAME = "App-Name";
    public static final String TOKEN_APP_DESCRIPTION = "App-Description";
    public static final String TOKEN_BUILD_VERSION = "Build-Version";
    public static final String TOKEN_BUILD_TIMESTAMP = "Build-Timestamp";
    public static final String TOKEN_BUILT_BY = "Built-By";
    public static final String UTF8 = "UTF-8";
    public static final String TOKEN_BUILD_NUMBER = "BUILD_NUMBER";

    private static Logger logger = LoggerFactory.getLogger(ManifestHandler.class);

    /**
     * Any class packaged in the application's JAR; its own resource URL is the anchor from which
     * the manifest location is derived.
     */
    @ConfigProperty
    private Class<?> anyAppClazz;

    private Manifest appManifest;

    private Configuration freeMarkerConfiguration;

    @PostConstruct
    public void initialize() {
        try {
            String className = anyAppClazz.getSimpleName() + CLASS_SUFFIX;
            String classPath = anyAppClazz.getResource(className).toString();
            String classRelativePath = anyAppClazz.getName().replace('.', '/');
            // The class's path inside the URL is swapped for the manifest name. For example, for
            // class a.b.App a URL ending in a/b/App.class becomes one ending in
            // META-INF/MANIFEST.MF.class, and the next step drops the suffix.
            String manifestPath = classPath.replace(classRelativePath, JarFile.MANIFEST_NAME);

            // Strip the remaining ".class" suffix from the manifest path.
            manifestPath = manifestPath.replace(CLASS_SUFFIX, "");

            logger.info("Trying to find application manifest at:\n\t {}.", manifestPath);

            InputStream manifestStream = null;
            try {
                manifestStream = new URL(manifestPath).openStream();
                appManifest = new Manifest(manifestStream);
                logger.info("Successfully found application manifest.");
            } finally {
                if (manifestStream != null) {
                    manifestStream.close();
                }
            }
        } catch (IOException e) {
            // appManifest stays null here, which call() checks, so the page still renders with
            // runtime fields only.
            logger.warn("Unable to load application manifest!");
        }

        logger.debug("Initializing freemarker configuration.");
        freeMarkerConfiguration = new Configuration();
        // Template names such as manifest.ftl resolve under /ftl through this class's class
        // loader.
        freeMarkerConfiguration.setClassForTemplateLoading(getClass(), "/ftl");

        logger.debug("Successfully initialized.");
    }

    @Override
    public RequestJob<? extends ChannelBuffer> handleRequest(final RequestContext requestContext, ChannelBuffer channelBuffer) throws Exception {
        // All work happens in call(), so manifest fields, start time and uptime are read when the
        // job executes, not when the request arrives.
        return new RequestJob<ChannelBuffer>() {
            @Override
            public boolean isAsynchronous() {
                return false;
            }

            @Override
            public Object getOrderKey() {
                return null;
            }

            @Override
            public boolean isOneWay() {
                return false;
            }

            @Override
            public ChannelBuffer call() throws Exception {
                AppManifestModel manifestModel = new AppManifestModel();
                if (appManifest != null) {
                    Attributes attrs = appManifest.getMainAttributes();

                    manifestModel.setName(attrs.getValue(TOKEN_APP_NAME));
                    manifestModel.setDescription(attrs.getValue(TOKEN_APP_DESCRIPTION));
                    manifestModel.setBuildVersion(attrs.getValue(TOKEN_BUILD_VERSION));
                    manifestModel.setBuildNumber(attrs.getValue(TOKEN_BUILD_NUMBER));
                    String buildTimestamp = attrs.getValue(TOKEN_BUILD_TIMESTAMP);
                    // The timestamp attribute is optional; without it the build time stays unset.
                    if (buildTimestamp != null) {

                        // Two patterns are tried in turn. Twelve plain digits parse with the
                        // first. A value with a hyphen between the date and the time fails it and
                        // is parsed by the second. A value matching neither throws out of call().
                        try {
                            // Try the standard timestamp format first.
                            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMddHHmm");
                            manifestModel.setBuildTime(formatter.parseDateTime(buildTimestamp));
                        } catch (IllegalArgumentException ex) {

                            logger.warn("Jenkins is using illegal timestamp format. Trying jenkins internal.");
                            DateTimeFormatter formatter = DateTimeFormat.forPattern("yyyyMMdd-HHmm");
                            manifestModel.setBuildTime(formatter.parseDateTime(buildTimestamp));
                        }
                    }
                    manifestModel.setBuiltBy(attrs.getValue(TOKEN_BUILT_BY));
                }

                // The JVM reports its start in milliseconds since the epoch.
                DateTime startTime = new DateTime(ManagementFactory.getRuntimeMXBean().getStartTime());
                manifestModel.setStartTime(startTime);

                // Anchoring the period at the start time lets uptime be split into calendar fields
                // (days, hours and so on) counted from that instant.
                Period uptime = new Period(startTime, new Duration(ManagementFactory.getRuntimeMXBean().getUptime()));
                manifestModel.setUptime(uptime);

                Template template = freeMarkerConfiguration.getTemplate("manifest.ftl");
                Map<String, Object> container = Maps.newHashMap();
                container.put("model", manifestModel);
                // 4096 is only the initial capacity; the writer grows for longer pages.
                StringWriter stringWriter = new StringWriter(4096);
                template.process(container, stringWriter);

                // The rendered text is encoded as UTF-8 into a newly allocated buffer.
                ChannelBuffer result = ChannelBuffers.copiedBuffer(stringWriter.toString().toCharArray(), Charset.forName(UTF8));

                // Set the content type to be text-html
                requestContext.getAttributes().put("Response:Content-Type", "text/html");

                return result;
            }
        };
    }
}
