package com.peldelia.common.distributedcache.impl;

import com.allavan.common.distributedcache.IMessageListener;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.logging.Logger;

import redis.clients.jedis.BinaryJedisPubSub;

/**
 * Hands the messages of a Redis pattern subscription to an IMessageListener. An error of the
 * listener is logged, so it does not end the subscription.
 */
public class JedisMessageListener extends BinaryJedisPubSub {
	private static Logger log = TraceLoggerFactory.getLogger(JedisMessageListener.class);

	private IMessageListener listener;

	/**
	 * Read and written only under this object's lock, together with onPSubscribe, so a close
	 * before Redis confirms the subscription is not lost.
	 */
	private boolean closed;

	public JedisMessageListener(IMessageListener listener) {
		this.listener = listener;
	}

	/** Ends the subscription now, or when Redis confirms it if it has not yet (onPSubscribe). */
	public synchronized void close() {
		closed = true;
		if (isSubscribed()) {
			// Without arguments, punsubscribe ends every pattern subscription of this listener.
			punsubscribe();
		}
	}

	@Override
	public synchronized void onPSubscribe(byte[] pattern, int subscribedChannels) {
		if (closed) {
			punsubscribe();
		}
	}

	@Override
	public void onPMessage(byte[] pattern, byte[] channel, byte[] message) {
		try {
			listener.onMessage(new RedisMessage(channel, message), pattern);
		} catch (RuntimeException e) {
			// Only RuntimeException is caught, so an Error still leaves the subscription loop.
			log.error(e.getMessage(), e);
		}
	}
}
