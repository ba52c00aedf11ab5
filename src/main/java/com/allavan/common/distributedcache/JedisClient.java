/*
 * Wraps Jedis connection access for the distributed cache and picks one mode from the configured
 * URL list. The constructor parses the URLs into host and port nodes. With more than one node it
 * builds a slot-based cluster connection handler; otherwise it builds a single JedisPool for the
 * one node. getRedis then hands out a connection from whichever of the two exists, and close
 * releases it. Both modes take their pool sizes and timeout from the same DisCacheConfig.
 */
package com.allavan.common.distributedcache;

import com.allavan.system.utility.StringUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

import redis.clients.jedis.HostAndPort;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.JedisSlotBasedConnectionHandler;
import redis.clients.jedis.Protocol;
import redis.clients.util.JedisClusterCRC16;

/**
 * 关于redis一点信息：
 * 使用Redis集群。
 * 1.Redis集群的服务器节点，不宜超过1000个
 * 2.使用smem命令，在其他节点上。再利用jedis的setslotnode方法
 * 3.redis客户端，可以自动使用redirect ip port 进行缓存的访问，不需要手动。
 */

public class JedisClient{
	/**
	 * Set only in cluster mode; stays null when a single pool is used.
	 */
	protected JedisSlotBasedConnectionHandler connectionHandler;
    private JedisPool pool = null;
    private boolean redisCluster = false;

	public JedisClient(DisCacheConfig config) {
		init(config);
	}
	
	/**
	 * In single-node mode the key is ignored and any pooled connection is returned; in cluster
	 * mode the key's CRC16 hash slot picks the node that owns that slot.
	 */
	public Jedis getRedis(String key){
		if(pool != null) {
            return pool.getResource();
        }
        if(connectionHandler != null) {
        int slot = JedisClusterCRC16.getSlot(key);
        return connectionHandler.getConnectionFromSlot(slot);
        }
        throw new RuntimeException("cannot be run here, pool is null and connectionHandler is null");
    }
	
	public boolean isRedisCluster() {
        return redisCluster;
    }

	/**
	 * 初始化连接池，以及进行相关判断
	 * @param config
	 */
	private void init(DisCacheConfig config) {
        List<String> urls = config.getUrls();
        List<HostAndPort> nodes = getNodes(urls);
        
        // Example: urls ["a:7000", "b:7001"] give two nodes and cluster mode, while the single
        // default "localhost" gives one node and a pool on localhost:6379.
        if(nodes != null && nodes.size() > 1) {//判断是单节点的还是多节点的redis，然后进行相应的处理
            this.redisCluster = true;
            this.connectionHandler = new JedisSlotBasedConnectionHandler(new HashSet<HostAndPort>(nodes), this.getPoolConfig(config), config.getTimeout());
        } else {
        	 HostAndPort node = nodes.get(0);
             pool = this.getPool(node.getHost(), node.getPort(), config);
        }
    }
	 
	/**
	 * Accepts "host:port" entries; a host without a port gets the default Redis port 6379, and a
	 * non-numeric port throws NumberFormatException. Throws for null or empty input.
	 */
	private List<HostAndPort> getNodes(List<String> urls){
		 if(urls == null || urls.isEmpty()) {
	            throw new IllegalArgumentException("redis urls cannot be empty , urls = " + urls);
	     }

        List<HostAndPort> nodes = new ArrayList<HostAndPort>();
        for (String url : urls) {
            // Empty tokens are dropped, so "host:" yields only the host and falls back to the
            // default port; tokens after the second one are ignored.
            String[] info = StringUtils.split(url, ":");//return String的一个数组，splits这个string给定的separatorChar或者separatorString
            if(info != null && info.length >= 1) {
                nodes.add(new HostAndPort(info[0], info.length >= 2 ? Integer.parseInt(info[1]) : Protocol.DEFAULT_PORT));
            }
        }

        return nodes;
    }
   
	private JedisPoolConfig getPoolConfig(DisCacheConfig config) {
	        JedisPoolConfig poolConfig = new JedisPoolConfig();//对连接池进行配置
	        poolConfig.setMaxIdle(config.getMaxIdle());// 设置最大的闲置数，默认为8个
	        poolConfig.setMinIdle(config.getMinIdle());// 设置最小的闲置数，默认为0个
	        poolConfig.setMaxTotal(config.getMaxSize());// 设置最大的总的链接数，默认为8个
	        // Each connection borrowed from a pool is validated before it is handed to the caller.
	        poolConfig.setTestOnBorrow(true);// 是否在获取数据时判断连接信息是否有效，默认为false
	        return poolConfig;
	    }
	    
    private JedisPool getPool(String url, int port, DisCacheConfig config) {
        // Creates the pool only once; later calls return the existing instance.
        if(this.pool == null) {
            JedisPoolConfig jedisConfig = this.getPoolConfig(config);
            String password = config.getPassword();
            // The password-taking constructor is used only when StringUtil.isNotNullAndBlank
            // accepts the configured password.
            if(StringUtil.isNotNullAndBlank(password)) {
            	 pool=new JedisPool(jedisConfig, url, port ,config.getTimeout(), password);
            } else {
          	     pool=new JedisPool(jedisConfig, url,port,config.getTimeout());
            }
        }
        return this.pool;
    }

	public void close() {
		if(pool != null) {
            pool.close();
        }
        // Cluster node pools are destroyed one by one, and any exception is swallowed so that one
        // failing node does not keep the rest from being destroyed.
        if(connectionHandler != null) {
            for (JedisPool node : this.connectionHandler.getNodes().values()) {
                try {
                    if(node != null) {
                        node.destroy();
                    }
                } catch (Exception e) {
                }
            }
        }
	}
}
