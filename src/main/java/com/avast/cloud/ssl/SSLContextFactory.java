/*
 * Builds a server-side SSLContext from a key store on disk, configured through the annotated
 * properties. The key manager algorithm, protocol and store type have defaults, while the store
 * path and password are required.
 */
package com.avast.cloud.ssl;

import com.avast.syringe.Provider;
import com.avast.syringe.config.ConfigBean;
import com.avast.syringe.config.ConfigProperty;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.Security;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@ConfigBean("SSLContext")
public class SSLContextFactory implements Provider<SSLContext> {
		
	@ConfigProperty(optional=true)
	private String algorithm = null;
	
	@ConfigProperty
	private String keystorePath;
	
	@ConfigProperty 
	private String keystorePassword;
	
	@ConfigProperty(optional=true)
	private String protocol = "TLS";
	
	@ConfigProperty(optional=true)
	private String keystoreType = "JKS";
	
	
	public SSLContextFactory() {
		// Seeds the algorithm from the JVM security property, which is null when that property is
		// unset.
		algorithm = Security.getProperty("ssl.KeyManagerFactory.algorithm");
	}
	

	@Override
	public SSLContext getInstance() throws Exception {
		if (algorithm == null)
			algorithm = "SunX509";
		
		SSLContext serverContext = null;
		try {
		    KeyStore ks = KeyStore.getInstance(keystoreType);
		    FileInputStream fin = new FileInputStream(keystorePath);
		    ks.load(fin, keystorePassword.toCharArray());
		
		    // Set up key manager factory to use our key store
		    KeyManagerFactory kmf = KeyManagerFactory.getInstance(algorithm);
		    // The same password unlocks both the store and the private keys inside it.
		    kmf.init(ks, keystorePassword.toCharArray());
		
		    // Initialize the SSLContext to work with our key managers.
		    serverContext = SSLContext.getInstance(protocol);
		    		    		    
		    // Trust managers and the random source are null, so the provider defaults apply to
		    // them.
		    serverContext.init(kmf.getKeyManagers(), null, null);
		    
		    return serverContext;
		} catch (Exception e) {
		    // Any failure, such as a missing file or a wrong password, surfaces as an Error, which
		    // blocks that catch Exception do not intercept.
		    throw new Error("Failed to initialize the server-side SSLContext", e);
		}
	}
	
	

}
