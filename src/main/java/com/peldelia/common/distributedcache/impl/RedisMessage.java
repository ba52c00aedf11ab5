/*
 * Holds the channel and body bytes of one Redis message. Both arrays are stored and returned as
 * given, without copying.
 */
package com.peldelia.common.distributedcache.impl;

import com.allavan.common.distributedcache.IMessage;

/**
 * A message received from a Redis channel.
 */
public class RedisMessage implements IMessage {
	private static final long serialVersionUID = 4610478925618862291L;

	private final byte[] channel;

	private final byte[] body;

	public RedisMessage(byte[] channel, byte[] body) {
		this.channel = channel;
		this.body = body;
	}

	public byte[] getBody() {
		return body;
	}

	public byte[] getChannel() {
		return channel;
	}
}
