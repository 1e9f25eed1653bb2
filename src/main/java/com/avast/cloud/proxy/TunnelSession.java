/*
 * Session tied to one Connection, built with an empty map for the base session. Its id either
 * comes from the base class or is supplied by the caller, and close releases nothing.
 */
package com.avast.cloud.proxy;

import com.avast.cloud.AbstractSession;
import com.avast.cloud.AvastClientInfo;
import com.avast.cloud.Connection;

import java.util.Collections;
import java.util.concurrent.ExecutorService;

public class TunnelSession extends AbstractSession {
	
	private final Connection connection;
	private final long sessionId;
	
	public TunnelSession(AvastClientInfo clientInfo, ExecutorService requestThreadPool, Connection connection) {
		super(clientInfo, requestThreadPool, Collections.emptyMap());
		
		this.connection = connection;
		// Calls the base implementation explicitly, because the override below would still return
		// this field's default of 0 at this point.
		sessionId = super.getSessionId();
	}
	
	public TunnelSession(AvastClientInfo clientInfo, ExecutorService requestThreadPool, Connection connection, long sessionId) {
		super(clientInfo, requestThreadPool, Collections.emptyMap());
		
		this.connection = connection;
		this.sessionId = sessionId;
	}
	
	@Override
	public void close()  {
	}

	@Override
	public long getSessionId() {
		return sessionId;
	}
	
	public Connection getConnection() {
		return connection;
	}

}
