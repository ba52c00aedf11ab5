/*
 * Keeps a namespaced key/value cache and pub/sub channels in Redis through JedisClient, which
 * picks each connection by the key a command touches. assembleCacheKey turns every key into a
 * string of the form "namespace:" plus a one-character flag plus a payload, and that string is
 * serialized for the binary commands. parseCacheKey turns the string form back into a key for
 * keySet. Most commands go through runWithJedis, which borrows a connection, runs one callback and
 * closes the connection, and turns any exception into a printed stack trace and a null result.
 * psubscribe runs blocking subscriptions on a cached thread pool, and close ends them and then
 * releases the pool and the client.
 */
package com.peldelia.common.distributedcache.impl;

import com.allavan.common.distributedcache.DisCacheConfig;
import com.allavan.common.distributedcache.IDistributedCacheOperation;
import com.allavan.common.distributedcache.IMessageListener;
import com.allavan.common.distributedcache.JedisClient;
import com.peldelia.common.distributedcache.utils.Base64Utils;
import com.peldelia.common.distributedcache.utils.CommonUtils;
import com.peldelia.common.distributedcache.utils.DataSerializeUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import redis.clients.jedis.BinaryJedisPubSub;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.Transaction;

/**
 * Stores each entry as a binary key/value, with a TTL when UseFailureTime is set. A Redis set
 * named after the namespace records every stored key string, and size, keySet, clean and
 * getAllValue read that set. Outside cluster mode, writes update the entry and the set inside one
 * MULTI/EXEC. In cluster mode they are separate commands, so the set can briefly disagree with
 * the entries.
 */
public class RedisOperationImpl implements IDistributedCacheOperation {

    /**
     * Flag written after "namespace:" for keys that CommonUtils.isBaseType accepts. The payload is
     * then String.valueOf(key), so parseCacheKey returns such keys as strings.
     */
    private static String KEY_BASETYPE_FLAG = "0";

    /**
     * Flag for every other key. The payload is the Base64 text of the serialized object, and
     * parseCacheKey deserializes it back into an object.
     */
    private static String KEY_OBJECT_FLAG = "1";

    private String namespace;

    /**
     * TTL in seconds that put, putMap and get apply. The constructor replaces this default with
     * the configured failure time.
     */
    private int expireTime = 60 * 60 * 24;

    /**
     * When false, entries are stored without a TTL and reads do not touch the TTL.
     */
    private boolean isUseFialureTime = true;

    /**
     * Source of every connection. isRedisCluster() on it selects between the transactional path
     * and the per-key path in each write.
     */
    private JedisClient client = null;

    /**
     * Runs the blocking psubscribe calls, each on its own pooled thread. close shuts it down.
     */
    private ExecutorService subscribePool = null;

    /* subscriptions made by psubscribe, ended by close */
    private List<BinaryJedisPubSub> subscribers = new CopyOnWriteArrayList<BinaryJedisPubSub>();

    /**
     * The client and the pool are created last, so a failure in the config getters leaves no open
     * connections behind.
     */
    public RedisOperationImpl(DisCacheConfig config, String namespace) {
        expireTime = config.getFialureTime();
        isUseFialureTime = config.isUserFialureTime();
        setNamespace(namespace);
        client = new JedisClient(config);
        subscribePool = Executors.newCachedThreadPool();
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public String getNamespace() {
        return this.namespace;
    }

    /**
     * Null key or value is rejected. With isUseFialureTime (UseFailureTime) the TTL is reset to
     * expireTime on every put; without it the entry gets no TTL.
     */
    public void put(final Object key, final Object value) {

        if (key == null || value == null) {
            throw new IllegalArgumentException("IDistributedCacheOperation put failed, key or value is null");
        }

        final int expireTime = this.expireTime;
        final String namespace = this.namespace;
        final String keyStr = assembleCacheKey(key);

        runWithJedis(keyStr, new Fun<Void>() {

            @Override
            public void actionWidthJedis(Jedis jedis) {

                byte[] cacheKey = DataSerializeUtils.serializeKey(keyStr);
                byte[] cacheValue = DataSerializeUtils.serializeValue(value);
                // In cluster mode the set member is added first through a separate connection
                // chosen by namespace, and then SET and EXPIRE run on this key's connection. A
                // failure between them leaves a member with no entry, which pruneExpiredKeys later
                // removes.
                if (client.isRedisCluster()) {
                    addKeyToNamespaceSet(keyStr);
                    jedis.set(cacheKey, cacheValue);
                    if (isUseFialureTime) {
                        jedis.expire(cacheKey, expireTime);
                    }
                } else {
                    // MULTI queues SADD, SET and EXPIRE so the set member and the entry are
                    // written together. A null or empty EXEC result is treated as failure, but
                    // runWithJedis catches the RuntimeException and only prints it.
                    Transaction tx = jedis.multi();
                    tx.sadd(namespace, keyStr);
                    tx.set(cacheKey, cacheValue);
                    if (isUseFialureTime) {
                        tx.expire(cacheKey, expireTime);
                    }
                    List<Object> result = tx.exec();
                    if (result == null || result.isEmpty()) {
                        throw new RuntimeException("RedisCache put filed , key is :" + key);
                    }
                }
            }
        });
    }

    /**
     * Sliding expiry with isUseFialureTime: every read pushes the TTL back to expireTime, even on a
     * miss, when EXPIRE on a missing key has no effect.
     */
    public Object get(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("IDistributedCacheOperation get failed, key is null");
        }

        final int expireTime = this.expireTime;
        final String keystr = assembleCacheKey(key);
        byte[] result = runWithJedis(keystr, new Action<byte[]>() {

            @Override
            public byte[] actionWithJedis(Jedis jedis) {
                byte[] cacheKey = DataSerializeUtils.serializeKey(keystr);
                byte[] result = jedis.get(cacheKey);
                if (isUseFialureTime) {
                    jedis.expire(cacheKey, expireTime);
                }
                return result;
            }
        });
        // result is null on a miss and also when runWithJedis swallowed an error, so the two cases
        // look alike to the caller.
        return DataSerializeUtils.deserializedValue(result);
    }

    public Object del(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("IDistributedCacheOperation del failed, key is null");
        }

        final String namespace = this.namespace;
        final String keyStr = assembleCacheKey(key);
        byte[] result = runWithJedis(keyStr, new Action<byte[]>() {

            @Override
            public byte[] actionWithJedis(Jedis jedis) {
                byte[] cacheKey = DataSerializeUtils.serializeKey(keyStr);
                // The old value is read before the transaction, outside MULTI, so that del can
                // return what it removed.
                byte[] oldValue = jedis.get(cacheKey);
                // As in put, cluster mode removes the set member and the entry with separate
                // commands on different connections.
                if (client.isRedisCluster()) {
                    delKeyFromNamespaceSet(keyStr);
                    jedis.del(cacheKey);
                } else {
                    Transaction tx = jedis.multi();
                    tx.srem(namespace, keyStr);
                    tx.del(cacheKey);
                    List<Object> result = tx.exec();
                    if (result == null || result.isEmpty()) {
                        throw new RuntimeException("RedisCache del filed , key is :" + key);
                    }
                }

                return oldValue;
            }
        });

        return DataSerializeUtils.deserializedValue(result);
    }

    public void setExpireTime(Object key, final int seconds) {
        if (key == null) {
            throw new IllegalArgumentException("IDistributedCacheOperation setExpireTime failed, key is null");
        }

        final String keyStr = assembleCacheKey(key);

        runWithJedis(keyStr, new Fun<Void>() {

            @Override
            public void actionWidthJedis(Jedis jedis) {
                byte[] cacheKey = DataSerializeUtils.serializeKey(keyStr);
                // Standard Redis behaviour applies: on a missing key EXPIRE does nothing, and a
                // zero or negative seconds value deletes the key.
                jedis.expire(cacheKey, seconds);
            }
        });
    }

    public long getExpireTime(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("IDistributedCacheOperation getExpireTime failed, key is null");
        }
        final String keyStr = assembleCacheKey(key);

        Long expireTime = runWithJedis(keyStr, new Action<Long>() {

            @Override
            public Long actionWithJedis(Jedis jedis) {
                byte[] cacheKey = DataSerializeUtils.serializeKey(keyStr);
                long time = jedis.ttl(cacheKey);
                return time;
            }
        });
        // A failed call reads as a missing key (-2).
        return expireTime == null ? -2 : expireTime;
    }

    public void cleanExpireTime(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("IDistributedCacheOperation cleanExpireTime failed, key is null");
        }
        final String keyStr = assembleCacheKey(key);

        runWithJedis(keyStr, new Fun<Void>() {

            @Override
            public void actionWidthJedis(Jedis jedis) {
                byte[] cacheKey = DataSerializeUtils.serializeKey(keyStr);
                byte[] result = jedis.get(cacheKey);
                // A plain SET with no options drops any TTL, so rewriting the unchanged value
                // leaves the entry with no expiry.
                jedis.set(cacheKey, result);
            }
        });
    }

    public int size() {

        final String namespace = this.namespace;

        // Counts the live members of the namespace set; members of expired entries are pruned.
        Integer size = runWithJedis(namespace, new Action<Integer>() {

            @Override
            public Integer actionWithJedis(Jedis jedis) {
                // smembers runs on the connection chosen by namespace, and the same connection is
                // passed on to prune the stale members.
                return pruneExpiredKeys(jedis, jedis.smembers(namespace)).size();
            }
        });
        // A failed call counts as an empty cache.
        return size == null ? 0 : size;

    }

    public boolean isEmpty() {
        return size() == 0;
    }

    public boolean containsKey(Object key) {
        if (key == null) {
            throw new IllegalArgumentException("IDistributedCacheOperation containsKey failed, key is null");
        }
        final String keyStr = assembleCacheKey(key);
        Boolean isContain = runWithJedis(keyStr, new Action<Boolean>() {

            @Override
            public Boolean actionWithJedis(Jedis jedis) {
                byte[] cacheKey = DataSerializeUtils.serializeKey(keyStr);
                boolean iscontain = jedis.exists(cacheKey);
                return iscontain;
            }
        });
        // A null result from a failed call reads as false.
        return Boolean.TRUE.equals(isContain);
    }

    public boolean containsValue(Object value) {
        throw new UnsupportedOperationException("Distributed Cache UnsupportedOperation containsValue");
    }

    public void clean() {
        final String namespace = this.namespace;
        // In cluster mode the members can live on different nodes, so each one is deleted through
        // a connection chosen by its own key, and the set is deleted last. Any exception is
        // printed and stops the loop.
        if (client.isRedisCluster()) {
            Jedis jedis = client.getRedis(namespace);
            try {
                Set<String> keySet = jedis.smembers(namespace);
                if (keySet != null && !keySet.isEmpty()) {
                    for (String key : keySet) {
                        runWithJedis(key, new Fun<Void>() {

                            @Override
                            public void actionWidthJedis(Jedis jedis) {
                                jedis.del(key);
                            }
                        });
                    }
                }
                jedis.del(namespace);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (jedis != null) {
                    jedis.close();
                }
            }
        } else {
            // A null key means the client chooses the connection itself. One transaction deletes
            // all members and removes them from the set. When the set has no members, nothing is
            // sent.
            runWithJedis(null, new Fun<Void>() {

                @Override
                public void actionWidthJedis(Jedis jedis) {
                    Set<String> keySet = jedis.smembers(namespace);
                    if (client.isRedisCluster()) {
                        if (keySet.size() > 0) {
                            jedis.del(keySet.toArray(new String[keySet.size()]));
                            jedis.del(namespace);
                        }
                    } else {
                        Transaction tx = jedis.multi();
                        if (keySet.size() > 0) {
                            tx.del(keySet.toArray(new String[keySet.size()]));
                            // Removing every member empties the set, and Redis drops a set once it
                            // is empty.
                            tx.srem(namespace, keySet.toArray(new String[keySet.size()]));
                            List<Object> result = tx.exec();
                            if (result == null || result.isEmpty()) {
                                throw new RuntimeException("RedisCache clean filed ");
                            }
                        }
                    }
                }
            });
        }
    }

    public Set<Object> keySet() {

        final String namespace = this.namespace;
        // Returns null, not an empty set, when runWithJedis swallows an error.
        return runWithJedis(namespace, new Action<Set<Object>>() {

            @Override
            public Set<Object> actionWithJedis(Jedis jedis) {
                Set<String> keySet = pruneExpiredKeys(jedis, jedis.smembers(namespace));

                Set<Object> result = new HashSet<Object>();
                for (String key : keySet) {
                    Object caheKey = parseCacheKey(key);
                    // Members whose flag is neither 0 nor 1 parse to null and are left out.
                    if (caheKey != null) {
                        result.add(caheKey);
                    }
                }
                return result;
            }
        });
    }

    private Object parseCacheKey(String cacheKey) {
        // The flag sits one character after the namespace, past the ':'. For example, with
        // namespace "EOS:users" (length 9) and member "EOS:users:042", substring(10, 11) is "0"
        // and the key is "42". This holds only for members built with this instance's namespace.
        String flag = cacheKey.substring(namespace.length() + 1, namespace.length() + 2);
        String key = cacheKey.substring(namespace.length() + 2, cacheKey.length());

        if (KEY_BASETYPE_FLAG.equals(flag)) {
            return key;
        } else if (KEY_OBJECT_FLAG.equals(flag)) {
            byte[] keyByte = Base64Utils.getFromBase64(key);
            return DataSerializeUtils.objectDeserialized(keyByte);
        } else {
            return null;
        }
    }

    public void close() {
        for (BinaryJedisPubSub subscriber : subscribers) {
            ((JedisMessageListener) subscriber).close();
        }
        // Listeners are closed before the pool and the client because the subscription threads
        // hold connections from this client. shutdown() does not wait for those threads.
        subscribePool.shutdown();
        client.close();
    }

    private String assembleCacheKey(Object key) {
        String result = null;
        if (CommonUtils.isBaseType(key)) {
            // For example, the key 42 in namespace "EOS:users" becomes "EOS:users:042".
            result = namespace + ":" + KEY_BASETYPE_FLAG + String.valueOf(key);
        } else {
            byte[] bytes = DataSerializeUtils.objectSerialize(key);
            String keyStr = Base64Utils.getBase64(bytes);
            result = namespace + ":" + KEY_OBJECT_FLAG + keyStr;
        }
        return result;
    }

    @Override
    public void psubscribe(final IMessageListener listener, final String... patterns) {
        // In cluster mode each pattern gets its own listener and its own connection, chosen by the
        // pattern string. Otherwise one listener covers every pattern on one connection.
        if (client.isRedisCluster()) {
            for (String p : patterns) {
                psubscribeSingle(listener, p);
            }
        } else {
            final BinaryJedisPubSub jedisPubSub = new JedisMessageListener(listener);
            // The listener is recorded before the task starts so that close can reach it even
            // while the subscription is still starting.
            subscribers.add(jedisPubSub);
            subscribePool.execute(new Runnable() {

                @Override
                public void run() {
                    int patterns_size = patterns.length;
                    // With no patterns, the listener stays registered but nothing is subscribed.
                    if (patterns_size > 0) {
                        byte[][] patterns_byte = new byte[patterns_size][];
                        for (int i = 0; i < patterns_size; i++) {
                            patterns_byte[i] = DataSerializeUtils.stringToBytes(patterns[i]);
                        }
                        Jedis jedis = client.getRedis(null);
                        try {
                            // Jedis psubscribe blocks this pool thread until the subscription
                            // ends. The connection is closed only after that.
                            jedis.psubscribe(jedisPubSub, patterns_byte);
                        } finally {
                            jedis.close();
                        }
                    }
                }
            });
        }
    }

    private void psubscribeSingle(final IMessageListener listener, final String pattern) {

        byte[][] patterns_byte = new byte[1][];
        patterns_byte[0] = DataSerializeUtils.stringToBytes(pattern);
        BinaryJedisPubSub jedisPubSub = new JedisMessageListener(listener);
        subscribers.add(jedisPubSub);

        // The connection is taken on the calling thread, and the pool thread then holds it for as
        // long as the blocking psubscribe lasts.
        final Jedis jedis = client.getRedis(pattern);
        subscribePool.execute(new Runnable() {

            @Override
            public void run() {
                try {
                    jedis.psubscribe(jedisPubSub, patterns_byte);
                } finally {
                    jedis.close();
                }
            }
        });
    }

    @Override
    public void publish(String channel, final byte[] message) {

        final byte[] channel_byte = DataSerializeUtils.stringToBytes(channel);

        // The connection is chosen by the channel name. The message bytes are sent unchanged.
        runWithJedis(channel, new Fun<Void>() {

            @Override
            public void actionWidthJedis(Jedis jedis) {
                jedis.publish(channel_byte, message);
            }
        });
    }

    @Override
    public void putMap(final Map<Object, Object> map) {
        if (map.isEmpty()) {
            return;
        }

        // Cluster mode falls back to one put per entry, each with the TTL that put gives.
        if (client.isRedisCluster()) {
            for (Object key : map.keySet()) {
                put(key, map.get(key));
            }
        } else {
            final String namespace = this.namespace;

            runWithJedis(null, new Fun<Void>() {

                @Override
                public void actionWidthJedis(Jedis jedis) {
                    Set<Object> keySet = map.keySet();
                    String[] keys = new String[keySet.size()];
                    // Keys and values are interleaved for MSET. With two entries, keys has length
                    // 2 and keysvalues holds [k0, v0, k1, v1], and the EXPIRE loop visits indexes
                    // 0 and 2.
                    byte[][] keysvalues = new byte[keySet.size() * 2][];
                    int kvIndex = 0;
                    int keyIndex = 0;
                    for (Object key : keySet) {
                        keys[keyIndex] = assembleCacheKey(key);
                        keysvalues[kvIndex] = DataSerializeUtils.serializeKey(keys[keyIndex]);
                        keysvalues[kvIndex + 1] = DataSerializeUtils.serializeValue(map.get(key));
                        kvIndex += 2;
                        keyIndex++;
                    }
                    // SADD, MSET and the EXPIREs are queued in one transaction, so either all of
                    // them are applied or none are.
                    Transaction tx = jedis.multi();
                    tx.sadd(namespace, keys);
                    tx.mset(keysvalues);
                    for (int i = 0; isUseFialureTime && i < keysvalues.length; i += 2) {
                        tx.expire(keysvalues[i], expireTime);
                    }
                    List<Object> result = tx.exec();
                    if (result == null || result.isEmpty()) {
                        throw new RuntimeException("RedisCache putMap filed ");
                    }

                }
            });
        }
    }

    @Override
    public List<Object> getAllValue() {
        final String namespace = this.namespace;
        // In cluster mode keys come from keySet and values from get, one per key. Each of these
        // reads also resets that entry's TTL when isUseFialureTime is set.
        if (client.isRedisCluster()) {
            List<Object> values = new ArrayList<Object>();
            Set<Object> keys = keySet();
            for (Object key : keys) {
                Object val = get(key);
                // An entry that expires between keySet and get comes back as null and is skipped.
                if (val != null) {
                    values.add(val);
                }
            }
            return values;
        } else {
            return runWithJedis(null, new Action<List<Object>>() {

                @Override
                public List<Object> actionWithJedis(Jedis jedis) {
                    List<Object> resultValue = new ArrayList<Object>();
                    List<byte[]> resultbyte = new ArrayList<byte[]>();
                    Set<String> cachekeys = pruneExpiredKeys(jedis, jedis.smembers(namespace));
                    if (cachekeys.size() > 0) {
                        byte[][] keysbyte = new byte[cachekeys.size()][];
                        int index = 0;
                        for (String cachekey : cachekeys) {
                            keysbyte[index] = DataSerializeUtils.serializeKey(cachekey);
                            index++;
                        }
                        // MGET fetches every value in one round trip and does not change any TTL.
                        // The values follow the iteration order of the pruned set.
                        resultbyte = jedis.mget(keysbyte);
                        for (byte[] result : resultbyte) {
                            resultValue.add(DataSerializeUtils.deserializedValue(result));
                        }
                    }
                    return resultValue;
                }
            });
        }
    }

    /**
     * Adapts a Fun to an Action that returns null, so both callback styles share one
     * connection-handling path.
     */
    private void runWithJedis(String key, final Fun<Void> fun) {
        runWithJedis(key, new Action<Void>() {

            @Override
            public Void actionWithJedis(Jedis jedis) {
                fun.actionWidthJedis(jedis);
                return null;
            }
        });
    }

    private <T> T runWithJedis(String key, final Action<T> action) {
        // client.getRedis(key) picks the connection by key. Callers pass null when a command spans
        // many keys outside cluster mode.
        Jedis jedis = client.getRedis(key);
        try {
            return action.actionWithJedis(jedis);
        } catch (Exception e) {
            e.printStackTrace();
            // Every exception is printed and becomes null, so callers map null to a default: 0,
            // false or -2.
            return null;
        } finally {
            if (jedis != null) {
                jedis.close();
            }

        }
    }

    interface Fun<T> {

        public void actionWidthJedis(Jedis jedis);
    }

    interface Action<T> {

        public T actionWithJedis(Jedis jedis);

    }

    /**
     * Removes from the namespace set, and from the given members, the keys whose entry no longer
     * exists (expired by TTL). jedis is the connection of the namespace set.
     */
    private Set<String> pruneExpiredKeys(Jedis jedis, Set<String> cacheKeys) {
        for (Iterator<String> it = cacheKeys.iterator(); it.hasNext();) {
            final String cacheKey = it.next();
            // Outside cluster mode the connection of the set is reused. In cluster mode each key
            // is checked on its own connection. A failed check returns null, and that member is
            // kept.
            Boolean exists = !client.isRedisCluster() ? jedis.exists(cacheKey) : runWithJedis(cacheKey, new Action<Boolean>() {

                @Override
                public Boolean actionWithJedis(Jedis keyJedis) {
                    return keyJedis.exists(cacheKey);
                }
            });
            if (Boolean.FALSE.equals(exists)) {
                jedis.srem(namespace, cacheKey);
                // The argument set itself is pruned and returned, so callers receive the same
                // object they passed in.
                it.remove();
            }
        }
        return cacheKeys;
    }

    private void addKeyToNamespaceSet(final String keyStr) {

        // The namespace is used as the routing key, so the set lives on the node that owns the
        // namespace name.
        runWithJedis(namespace, new Fun<Void>() {

            @Override
            public void actionWidthJedis(Jedis jedis) {
                jedis.sadd(namespace, keyStr);
            }
        });
    }

    private void delKeyFromNamespaceSet(final String... keys) {
        runWithJedis(namespace, new Fun<Void>() {

            @Override
            public void actionWidthJedis(Jedis jedis) {
                // Accepts several members so that one SREM can remove them all, and uses the same
                // namespace routing as addKeyToNamespaceSet.
                jedis.srem(namespace, keys);
            }
        });
    }

}
