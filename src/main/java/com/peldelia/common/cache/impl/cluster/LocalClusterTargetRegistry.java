/*
 * Keeps one process-wide table of cluster targets, grouped by cluster name, and calls methods on
 * them by reflection. register and unRegister are synchronized and change the table.
 * callMethodInCluster and the batch method read it without locking. Each call reaches every target
 * of one cluster and returns one Response per target. One reserved method name is answered as a
 * probe instead of being invoked.
 */
package com.peldelia.common.cache.impl.cluster;

import com.allavan.runtime.core.ApplicationContext;
import com.allavan.system.ServerContext;
import com.allavan.system.log.LogFactory;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.ClassUtil;
import com.peldelia.common.cache.impl.cluster.mbeannotify.ClusterMessage;
import com.peldelia.common.cache.impl.cluster.mbeannotify.ClusterMethod;
import com.peldelia.ext.system.cluster.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 集群的本地Target注册器
 * 
 */
public class LocalClusterTargetRegistry {

	private static Logger log = LogFactory.getLogger(LocalClusterTargetRegistry.class);

	/**
	 * Outer key is the cluster name and inner key is the target name; registering another target
	 * with the same cluster and name replaces the earlier one. Concurrent maps, since remote calls
	 * read and iterate them while targets are registered and unregistered.
	 */
	private Map<String, Map<String, IClusterTarget>> clusterTargetMap;

	/**
	 * Created eagerly when the class loads, so the constructor's ServerContext and
	 * ApplicationContext lookups run at that point.
	 */
	private static LocalClusterTargetRegistry instance = new LocalClusterTargetRegistry();
	
	private String name;

	/**
	 * Builds the label as serverName[localIP:adminPort]_appName, which getName and toString report
	 * until setName replaces it.
	 */
	private LocalClusterTargetRegistry() {
		clusterTargetMap = new ConcurrentHashMap<String, Map<String, IClusterTarget>>();

		StringBuffer buf = new StringBuffer();
		ServerContext context = ServerContext.getInstance();
		buf.append(context.getServerName());
		buf.append("[");
		buf.append(context.getLocalIP());
		buf.append(":");
		buf.append(context.getAdminPort());
		buf.append("]_");
		buf.append(ApplicationContext.getInstance().getAppName());
		
		this.name = buf.toString();
		
		log.debug("new " + this);
	}

	public static LocalClusterTargetRegistry getInstance() {
		return instance;
	}

	/**
	 * Returns the live inner map, or null when nothing was ever registered under that cluster
	 * name.
	 */
	public Map<String, IClusterTarget> getClusterTargets(String clusterName) {
		return clusterTargetMap.get(clusterName);
	}

	/**
	 * Synchronized so that two first registrations for the same cluster cannot each create an
	 * inner map and lose one of them. A target whose cluster and name already exist replaces the
	 * old entry.
	 */
	public synchronized void register(IClusterTarget targetObject) {
		if (targetObject == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Register IClusterTarget: " + targetObject.getClusterName() + "--"	+ targetObject.getName());
		}
		Map<String, IClusterTarget> targetMap = clusterTargetMap.get(targetObject.getClusterName());
		if (targetMap == null) {
			targetMap = new ConcurrentHashMap<String, IClusterTarget>();
			clusterTargetMap.put(targetObject.getClusterName(), targetMap);
		}
		targetMap.put(targetObject.getName(), targetObject);
	}

	public synchronized void unRegister(IClusterTarget targetObject) {
		if (targetObject == null) {
			return;
		}
		if (log.isDebugEnabled()) {
			log.debug("Unregister IClusterTarget: " + targetObject.getClusterName() + "--"	+ targetObject.getName());
		}
		Map<String, IClusterTarget> targetMap = clusterTargetMap.get(targetObject.getClusterName());
		if (targetMap == null) {
			return;
		}
		// The inner map is kept even when it becomes empty, which is why hasClusterTarget also
		// checks its size.
		targetMap.remove(targetObject.getName());
	}

	/**
	 * Runs each message's call in array order on the calling thread and discards the returned
	 * responses.
	 */
	public void CallMethodBlockInClusterAsync(ClusterMessage[] messages, boolean isLocal) {

		for (ClusterMessage msg : messages) {
			String clusterName = msg.getClusterName();
			String selfTargetName = msg.getSelfTargetName();
			ClusterMethod method = msg.getMethod();
			Object[] args = msg.getArgs();
			callMethodInCluster(clusterName, selfTargetName,
					method.getMethodName(), method
							.getParameterTypes(), args, isLocal);
		}
	}

	/**
	 * Returns an empty list when the method name is null or the cluster has no inner map. For
	 * example, with isLocal true, selfTargetName "a" and targets "a" and "b", "a" gets a
	 * self-marked response without being called and "b" is invoked, giving two responses.
	 */
	public List<Response> callMethodInCluster(String clusterName,
			String selfTargetName, String method_name, Class[] types,
			Object[] args, boolean isLocal) {
		if (log.isDebugEnabled()) {
			if (!METHOD_HAS_CLUSTER_TARGET.equals(method_name)) {
				log.debug("callMethodInCluster()" + ": clusterName=" + clusterName
						+ " selfTargetName=" + selfTargetName + " method_name="
						+ method_name + " isLocal=" + isLocal);
			}
		}
		List<Response> responseList = new ArrayList<Response>();
		if (method_name == null) {
			return responseList;
		}
		Map<String, IClusterTarget> targetMap = clusterTargetMap.get(clusterName);
		if (targetMap == null) {
			return responseList;
		}
		// The probe is answered with this server's IP and admin port and invokes no target. It
		// reports FALSE only when the inner map exists but is empty, since a missing map has
		// already returned an empty list.
		if (method_name.equals(METHOD_HAS_CLUSTER_TARGET)) {
			Response resp = new Response();
			if (targetMap != null && targetMap.size() > 0) {
				resp.setValue(Boolean.TRUE);
			} else {
				resp.setValue(Boolean.FALSE);
			}
			resp.setIp(ServerContext.getInstance().getLocalIP());
			resp.setPort(ServerContext.getInstance().getAdminPort());
			resp.setCluster(clusterName);
			responseList.add(resp);
			return responseList;
		}
		IClusterTarget targetBind = null;
		if (selfTargetName != null) {
			targetBind = targetMap.get(selfTargetName);
		}

		Object ret = null;
		// Iteration over a concurrent map is weakly consistent, so targets registered or removed
		// during the loop may or may not be visited.
		for (IClusterTarget target : targetMap.values()) {
			Response resp = new Response();
			resp.setCluster(clusterName);
			resp.setTargetName(target.getName());
			resp.setLocal(isLocal);
			// on a local call the caller's own target is only marked, not invoked
			if ((!isLocal) || (targetBind == null) || (targetBind != target)) {
				resp.setSelf(false);
				try {
					ret = ClassUtil.invokeMethod(target, method_name, types,
							args);
					resp.setValue(ret);
				} catch (Throwable t) {
					log.error("Fails to invoke method " + method_name, t);
					resp.setThrowable(t);
				}
			} else {
				resp.setSelf(true);
			}
			responseList.add(resp);
		}
		return responseList;
	}

	/**
	 * Returns false both for an unknown cluster and for one whose targets were all unregistered.
	 */
	public boolean hasClusterTarget(String clusterName) {
		Map<String, IClusterTarget> targetMap = clusterTargetMap.get(clusterName);
		if (targetMap == null) {
			return false;
		}
		if (targetMap.size() < 1) {
			return false;
		}
		return true;
	}

	public static final String METHOD_HAS_CLUSTER_TARGET = "hasClusterTarget";

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return this.name + "' " + LocalClusterTargetRegistry.class.getSimpleName();
	}
	
}
