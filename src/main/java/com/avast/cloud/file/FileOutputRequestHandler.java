/*
 * Request handler that appends each incoming byte buffer to a file journal and returns no
 * response. The journal is built once in init from the configured output root, the optional
 * file-name prefix and postfix, and timestamp-based ids, so init must run before any request
 * arrives.
 */
package com.avast.cloud.file;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.cloudutils.stream.FileJournal;
import com.avast.syringe.config.ConfigProperty;

import javax.annotation.PostConstruct;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBufferInputStream;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileOutputRequestHandler extends AbstractRequestHandler<ChannelBuffer, Void> {

  private static Logger LOGGER = LoggerFactory.getLogger(FileOutputRequestHandler.class);

  @ConfigProperty
  private String outputRoot;

  @ConfigProperty(optional = true)
  private String prefix;

  @ConfigProperty(optional = true)
  private String postfix;

  private FileJournal fileJournal;

  public FileOutputRequestHandler() {
    super(true, true);
  }

  @PostConstruct
  public void init() {
    fileJournal = new FileJournal(outputRoot, prefix, postfix, FileJournal.TIMESTAMP_ID_PROVIDER);
  }

  @Override
  protected Void handleRequest_(RequestContext p_requestContext, ChannelBuffer p_request) throws Exception {
    // Streams the buffer's readable bytes into the journal through an input stream view over the
    // buffer.
    fileJournal.write(new ChannelBufferInputStream(p_request));
    return null;
  }
}
