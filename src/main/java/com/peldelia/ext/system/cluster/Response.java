/*
 * A serializable holder for one member's answer to a cluster call: a value or a throwable, plus
 * the member's IP, port, cluster name, target name and the local and self flags.
 */
package com.peldelia.ext.system.cluster;

import java.io.Serializable;

/**
 * The answer of one cluster member to a cluster method call.
 */
public class Response implements Serializable {

	/**
	 * A fixed serialization version id, so a serialized response stays readable on the other side
	 * while the fields match.
	 */
	private static final long serialVersionUID = 1L;

	private Object value;

	private Throwable throwable;

	private String ip;

	private int port;

	private String cluster;

	private String targetName;

	/**
	 * Only getValue reads anything back; the other fields are written through their setters.
	 */
	private boolean local;

	private boolean self;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public void setThrowable(Throwable throwable) {
		this.throwable = throwable;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public void setCluster(String cluster) {
		this.cluster = cluster;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public void setLocal(boolean local) {
		this.local = local;
	}

	public void setSelf(boolean self) {
		this.self = self;
	}
}
