/*
 * Implements IClusterCaller by handing every remote call to an MBeanClusterService, which must be
 * injected with setClusterService before any call because nothing here creates one.
 * callRemoteMethod starts the service lazily and then broadcasts the call, sync or async according
 * to syncCallMode.
 */
package com.peldelia.common.cache.impl.cluster.mbeannotify;

import com.peldelia.common.cache.impl.cluster.IClusterCaller;
import com.peldelia.ext.system.cluster.Response;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 基于MBean的集群调用实现类
 * 
 */
public class MBeanClusterCaller implements IClusterCaller {

	private String clusterName;

	private boolean syncCallMode = false;

	/**
	 * Passed unchanged as the timeout of every invokeCallMethodInCluster call.
	 */
	private long callTimeOut = 15000;

	private MBeanClusterService clusterService;

	public MBeanClusterCaller(String cluster) {
		this.clusterName = cluster;
	}

	public long getCallTimeOut() {
		return callTimeOut;
	}

	public void setCallTimeOut(long callTimeOut) {
		this.callTimeOut = callTimeOut;
	}

	public boolean isSyncCallMode() {
		return syncCallMode;
	}

	public void setSyncCallMode(boolean syncCallMode) {
		this.syncCallMode = syncCallMode;
	}

	/**
	 * The clusterName argument is unused; the target cluster comes from the injected service.
	 */
	public List<Response> callRemoteMethod(String clusterName, String selfTargetName, Method method, Object[] args) {
		// start() returns early once the service is running, so callers racing here join the
		// members only once.
		if (clusterService.isStarted() == false) {
			clusterService.start();
		}
		// 如果调用获取cache map方法，则采用同步方式调用
		if (method.getName().equals("getCacheMap")) {
			// In async mode invokeCallMethodInCluster only queues messages and returns an empty
			// list, so getCacheMap is always sent synchronously to get a result back.
			return clusterService.invokeCallMethodInCluster(true, callTimeOut, selfTargetName, method, args);
		}
		return clusterService.invokeCallMethodInCluster(syncCallMode, callTimeOut, selfTargetName, method, args);
	}

	public void setClusterService(MBeanClusterService clusterService) {
		this.clusterService = clusterService;
	}

	public String getClusterName() {
		return clusterName;
	}

	public void setClusterName(String name) {
		this.clusterName = name;
	}

	/**
	 * 启动集群服务
	 */
	public void start() {
		// Unlike callRemoteMethod this calls start without checking first; start itself ignores
		// repeated calls.
		clusterService.start();
	}

}
