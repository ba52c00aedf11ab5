package com.peldelia.common.cache.impl.cluster;

import com.peldelia.ext.system.cluster.Response;

import java.lang.reflect.Method;
import java.util.List;

/**
 * 集群方法调用执行
 */
public interface IClusterCaller {

	/**
	 * 启动JGroups。
	 */
	void start();
	
	/**
	 * 因注册的缓存导致集群的缓存加载
	 * @param clusterName 集群名
	 * @param selfTargetName 自己缓存名
	 * @param method 方法
	 * @param args 参数
	 * @return 返回远程执行的结果
	 */
	public List<Response> callRemoteMethod(String clusterName, String selfTargetName, Method method, Object[] args);
}
