/*
 * Configuration bean loaded from a file for the test launcher, with a nested entry point that
 * prints the matching XML schema. The required values are the bind address and both ports. The
 * rest are optional, with the defaults set here.
 */
package com.avast.cloud.test;

import com.avast.syringe.config.ConfigProperty;
import com.avast.syringe.config.XmlSchemaGenerator;
import com.avast.syringe.config.XmlSchemaLocation;

@XmlSchemaLocation("cloud-test-configuration.xsd")
public class CloudTestConfiguration {
	
	private static final String NAMESPACE = "http://www.avast.com/cloud/cloud-test-configuration";
	
	@ConfigProperty
	private String address;
	
	@ConfigProperty
	private int port;

	@ConfigProperty
	private int proxyPort;
	
	/**
	 * Passed only to the TransportSelector of the direct server.
	 */
	@ConfigProperty(optional=true)
	private long sessionTimeout = 50000L;
	
	/**
	 * Used both by the direct server's TransportSelector and by the proxy's KeepAliveTransport.
	 */
	@ConfigProperty(optional=true)
	private long outboxTimeout = 100L;
	
	@ConfigProperty(optional=true)
	private int maxOutboxSize = 10; 
			
	/**
	 * Controls only the direct server's handler; the stub's handler is always built asynchronous.
	 */
	@ConfigProperty(optional=true)
	private boolean async = true;
	
	/**
	 * When set, main writes a readiness line to this path after all three servers start.
	 */
	@ConfigProperty(optional=true)
	private String initDoneFifo;

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(int proxyPort) {
		this.proxyPort = proxyPort;
	}

	public long getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(long sessionTimeout) {
		this.sessionTimeout = sessionTimeout;
	}

	public long getOutboxTimeout() {
		return outboxTimeout;
	}

	public void setOutboxTimeout(long outboxTimeout) {
		this.outboxTimeout = outboxTimeout;
	}

	public int getMaxOutboxSize() {
		return maxOutboxSize;
	}

	public void setMaxOutboxSize(int maxOutboxSize) {
		this.maxOutboxSize = maxOutboxSize;
	}

	public boolean isAsync() {
		return async;
	}

	public void setAsync(boolean async) {
		this.async = async;
	}

	public String getInitDoneFifo() {
		return initDoneFifo;
	}

	public void setInitDoneFifo(String initDoneFifo) {
		this.initDoneFifo = initDoneFifo;
	}

	private static class Generator {
		public static void main(String ... args) throws Exception {
			// Writes the schema for this class under NAMESPACE to standard output.
			new XmlSchemaGenerator(CloudTestConfiguration.class, NAMESPACE).generateXmlSchema(System.out);
		}
	}
}
