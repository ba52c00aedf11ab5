/*
 * Identifies a cluster target by its cluster name and its own name.
 */
package com.peldelia.common.cache.impl.cluster;

/**
 * 集群目标。
 */
public interface IClusterTarget {
	
	String getClusterName();
	
	String getName();
}
