package com.allavan.common.distributedcache;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Namespaced cache operations plus publish/subscribe. Methods marked as needing setNamespace
 * depend on a namespace being set first; the factory passes one at construction.
 */
public interface IDistributedCacheOperation {
	/**
	 * 添加一个key value到缓存中,如果该key已经存在，则更新。
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 * @param key key不能为null
	 * @param value
	 */
	void put(final Object key, final Object value);
	
	/**
	 * 通过key获得缓存中的value
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 * @param key
	 * @return
	 */
	Object get(final Object key);
	
	/**
	 * 删除该key value
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 * @param key
	 * @return
	 */
	Object del(final Object key);
	
	/**
	 * 设置该key生命周期时间
	 * @param key key不能为null   </br>
	 * @param time:单位=秒
	 */
	void setExpireTime(final Object key, final int time);
	
	/**
	 * 获取该key的生命周期的时间，单位为秒
	 * @param key 
	 */
	long getExpireTime(final Object key);	
	
	/**
	 * 清除key的生命周期设置
	 * @param key
	 */
	void cleanExpireTime(final Object key);
	
	/**
	 * 获取缓存中key的数量
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 * @return
	 */
	int size();
	
	/**
	 * 如果缓存的key数量为0，则返回true否则false
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 * @return
	 */
	boolean isEmpty();
	
	/**
	 * 该缓存区是否存在key
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 * @param key
	 * @return
	 */
	boolean containsKey(final Object key);
	
	/**
	 * 该缓存区是否存在该值
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 * @param value
	 * @return
	 */
	boolean containsValue(final Object value);
	
	/**
	 * 添加map到缓存中
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 * @param map
	 */
	void putMap(final Map<Object, Object> map);

	/**
	 * 获得缓存区中的所有value
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 * @return
	 */
	List<Object> getAllValue();
	
	/**
	 * 清除缓存中的所有数据
	 * </br>调用此方法前必须要先调用setNamespace方法设置命名空间
	 */
	void clean();
	
	/**
	 * 列出缓存中所有key
	 * @return
	 */
	Set<Object> keySet();
	
	/**
	 * 设置命名空间
	 * @param namespace
	 */
	void setNamespace(String namespace);
	
	/**
	 * 获取命名空间
	 * @return
	 */
	String getNamespace();
	
	/**
	 * Releases the resources held by this operation; other methods should not be used after it.
	 */
	void close();
	
	/**      
	 * 订阅消息
	 * @param messageListener 用户接受消息的回调
	 * @param patterns 需要订阅的消息频道
	 */
	void psubscribe(IMessageListener messageListener, String... patterns);
	
	/**
	 * 发布消息
	 * @param channel
	 * @param message
	 */
	void publish(String channel, byte[] message);
}
