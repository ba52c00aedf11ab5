/*
 * A serializable request that one cluster member sends so that peers invoke a method on a named
 * target in a named cluster. The sender's server name and the sync flag travel with it; the
 * sender's server name appears only in toString.
 */
package com.peldelia.common.cache.impl.cluster.mbeannotify;

import java.io.Serializable;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * 集群成员之间传递的消息: 在目标节点上对集群中的目标调用方法.
 */
public class ClusterMessage implements Serializable {

	private static final long serialVersionUID = 3771626349010842615L;

	private String senderServerName;

	private boolean sync;

	private String clusterName;

	private String selfTargetName;

	private ClusterMethod method;

	private Object[] args;

	/**
	 * @param senderServerName 发送消息的服务器名
	 * @param isSync 是否同步调用
	 * @param clusterName 集群名
	 * @param selfTargetName 发送方目标名
	 * @param method 调用的方法
	 * @param args 参数
	 */
	public ClusterMessage(String senderServerName, boolean isSync, String clusterName, String selfTargetName,
			Method method, Object[] args) {
		this.senderServerName = senderServerName;
		this.sync = isSync;
		this.clusterName = clusterName;
		this.selfTargetName = selfTargetName;
		// Method is not serializable, so it is reduced to a name and parameter types. The receiver
		// must look the method up again on its own target.
		this.method = new ClusterMethod(method);
		// The array is kept as given, not copied, and each element must be serializable for the
		// message to be sent.
		this.args = args;
	}

	public boolean isSync() {
		return sync;
	}

	public String getClusterName() {
		return clusterName;
	}

	public String getSelfTargetName() {
		return selfTargetName;
	}

	public ClusterMethod getMethod() {
		return method;
	}

	public Object[] getArgs() {
		return args;
	}

	@Override
	public String toString() {
		return "ClusterMessage[sender=" + senderServerName + ", sync=" + sync + ", cluster=" + clusterName + ", target="
				+ selfTargetName + ", method=" + method + ", args=" + Arrays.toString(args) + "]";
	}
}
