/*
 * Forwards reflective method calls to cluster members through a JGroupsService that is injected
 * with setJGroupService. callRemoteMethod decides which members to address and whether to wait for
 * answers, then leaves sending and result collection to invokeCallMethodInCluster.
 */
package com.peldelia.common.cache.impl.cluster;

import com.peldelia.ext.system.cluster.Response;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.jgroups.Address;

/**
 * JGroups集群调用。
 */
public class JGroupsClusterCaller implements IClusterCaller {
	
	// ************************************************************************
	// property
	// ************************************************************************
	
	private boolean syncCallMode = false;
	/**
	 * Passed unchanged as the timeout of every remote call unless setSyncCallTimeOut replaces the
	 * default of 15000.
	 */
	private long callTimeOut = 15000;
	
	/**
	 * 如果是false，代表可能有问题的都调用，这样保持同步之前的完整性；
	 * 如果是true，代表只有注册上来的可能可以调用，先要确定注册上来节点。
	 */
	private boolean isNeedCheck = false;
	
	// ************************************************************************
	// setter/getter
	// ************************************************************************
	
	public void setNeedCheck(boolean isNeedCheck) {
		this.isNeedCheck = isNeedCheck;
	}

	public void setSyncCallMode(boolean syncCallMode) {
		this.syncCallMode = syncCallMode;
	}

	public void setSyncCallTimeOut(long callTimeOut) {
		this.callTimeOut = callTimeOut;
	}

	// ************************************************************************
	// method
	// ************************************************************************

	private JGroupsService jGroupService;
	
	public void setJGroupService(JGroupsService jGroupService) {
		this.jGroupService = jGroupService;
	}

	/**
	 * @see com.peldelia.common.cache.impl.cluster.IClusterCaller#callRemoteMethod(java.lang.String, java.lang.String, java.lang.reflect.Method, java.lang.Object[])
	 */
	public List<Response> callRemoteMethod(String clusterName, String selfTargetName, Method method, Object[] args) {
		// check
		if (jGroupService == null || method == null) return new ArrayList<Response>();
		
		// 找到有此集群名的服务器addr地址，然后发私有协议到此地址
		Vector<Address> dests = null;
		// Without the check, dests stays null, which the RPC dispatcher treats as the whole group;
		// with it, only members that answer true within the service's check timeout are called.
		if (isNeedCheck) {
			dests = jGroupService.invokeHasClusterTarget(clusterName);
		}
		// 如果调用获取cache map方法，则采用同步方式调用
		boolean isSync = syncCallMode || method.getName().equals("getCacheMap");
		// Calls to getCacheMap are always made synchronously, even when syncCallMode is false, so
		// their results are waited for.
		return jGroupService.invokeCallMethodInCluster(dests, isSync, callTimeOut, clusterName, selfTargetName, method, args);
	}
	
	public void start() {
		// Requires setJGroupService first, whereas callRemoteMethod returns an empty list when no
		// service is set.
		jGroupService.start();
	}
	
}
