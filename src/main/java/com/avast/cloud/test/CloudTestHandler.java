/*
 * Echo handler for timing tests: it reads a message id and a wait time from the payload, burns CPU
 * for that long, then returns the whole payload unchanged.
 */
package com.avast.cloud.test;

import com.avast.cloud.AbstractRequestHandler;
import com.avast.cloud.RequestContext;
import com.avast.cloud.Session;

import java.net.SocketAddress;

import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transport transparency test handler
 */
public class CloudTestHandler extends AbstractRequestHandler<ChannelBuffer, ChannelBuffer> {
	
	private static final Logger LOGGER = LoggerFactory.getLogger(CloudTestHandler.class);

	
	public CloudTestHandler(boolean async) {
		super(async);
		
		LOGGER.debug("CloudTestHandler initialization, async: " + async);
		
	}

	@Override
	protected ChannelBuffer handleRequest_(RequestContext requestContext, ChannelBuffer payload) throws Exception {
		
		Session session = requestContext.getSession();

		SocketAddress remoteAddress = session.getClientInfo().getRemoteAddress();
		LOGGER.debug("Request from " + remoteAddress);
		
		// Expects at least 12 bytes: a 4-byte int id followed by an 8-byte long wait in
		// milliseconds. A shorter buffer makes these reads throw.
		int messageId = payload.readInt();
		LOGGER.debug("Message ID " + messageId);
		
		long wait = payload.readLong();
		LOGGER.debug("Waiting for " + wait);
		
		// The loop test uses <=, so the loop runs at least once and stops only after more than
		// wait ms have passed; with a wait of 5 it spins until 6 ms have elapsed.
		long now = System.currentTimeMillis();
		long then = System.currentTimeMillis();
		
		// Busy-wait for the requested time to simulate CPU load
		while (then - now <= wait)
		{
			calculatePrimeNumbers(32);
			
			then = System.currentTimeMillis(); 
		}
		
		ChannelBuffer responseBuffer = ChannelBuffers.dynamicBuffer();

		// Rewinding to 0 makes the echo include the id and wait header, not just the bytes after
		// it.
		payload.readerIndex(0);
		responseBuffer.writeBytes(payload);

		return responseBuffer;
	}

	/**
	 * Tests each i up to upper by trial division from ceil(sqrt(i)) down to 2. For i = 2 the i ==
	 * j test passes, and i = 1 skips the inner loop and is not counted; the count is not returned.
	 */
	public void calculatePrimeNumbers(int upper) 
	{
		int i=0;
		
		int primeNumberCounter=0;
		
		while (++i <= upper)
		{
			
			int j = (int)Math.ceil(Math.sqrt(i));
			boolean isPrimeNumber = false;
			
			while (j > 1)
			{
				if ((i == j) || (i % j != 0))            			 
				{
					if (!isPrimeNumber) 
						isPrimeNumber = true;
				}
				else
				{
					isPrimeNumber = false;
					break;
				}   					
				j--;   			
			}
			
			if (isPrimeNumber)
				primeNumberCounter++; 
		}
		
	}

}
