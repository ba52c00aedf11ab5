/*
 * Runs the shared Redis jobs against the single node named by the config folder, and adds checks
 * on expiry, the built-in defaults, and how keys are stored and cleaned.
 */
package com.peldelia.common.distributedcache.impl;

import static org.junit.Assert.*;

import com.allavan.common.distributedcache.DisCacheConfig;

import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

import redis.clients.jedis.Jedis;

/** Single node (config/user-config.xml: 127.0.0.1:6379): jobs 1 and 3, expiry, and the key rules. */
public class RedisOperationImplTest extends RedisOperationJobs {

	@BeforeClass
	public static void props() {
		System.setProperty("allavan.app.config", "config");
	}

	@Test
	public void slidingExpiry() throws Exception {
		create("DCT:job2");
		op.put("k1", "v1");
		// The delta of 1 lets the remaining time drop by a second between the put and the check.
		assertEquals(86400, op.getExpireTime("k1"), 1); // FailureTime absent: the one-day default
		op.setExpireTime("k1", 100);
		assertEquals(100, op.getExpireTime("k1"), 1);
		assertEquals("v1", op.get("k1"));
		// Reading the key resets its expiry to the default, so the 100 seconds set above do not
		// survive a get.
		assertEquals(86400, op.getExpireTime("k1"), 1);
		op.cleanExpireTime("k1");
		// -1 is the answer for a key left with no expiry.
		assertEquals(-1, op.getExpireTime("k1"));
		op.putMap(Collections.<Object, Object>singletonMap("k2", "v2"));
		assertEquals(86400, op.getExpireTime("k2"), 1);
		op.setExpireTime("k2", 1);
		// 1.5 seconds outlasts the 1-second expiry of k2.
		Thread.sleep(1500);
		// the expired entry leaves the count, the key set and the values
		assertEquals(1, op.size());
		assertEquals(Collections.singleton("k1"), op.keySet());
		assertEquals(Collections.singletonList("v1"), op.getAllValue());
	}

	@Test
	public void builtInDefaults() {
		// "localhost" without a port takes the default port
		op = new RedisOperationImpl(new DisCacheConfig(), "DCT:defaults");
		op.clean();
		op.put("k1", "v1");
		assertEquals("v1", op.get("k1"));
	}

	@Test
	public void plainAndSerialisedKeysAndClean() {
		create("DCT:rules");
		List<String> objKey = new ArrayList<String>(Arrays.asList("a key long enough", "for a Base64 text", "over 76 chars"));
		op.put(objKey, "o");
		op.put(7L, "l");
		assertEquals("o", op.get(new ArrayList<String>(objKey)));
		// The Long key 7 is found again through the string "7".
		assertEquals("l", op.get("7"));
		assertEquals(new HashSet<Object>(Arrays.asList(objKey, "7")), op.keySet());
		Jedis jedis = new Jedis("127.0.0.1", 6379);
		try {
			Set<String> members = jedis.smembers("DCT:rules");
			assertTrue(members.contains("DCT:rules:07"));
			// The set under the namespace name holds one member for each of the two keys.
			assertEquals(2, members.size());
			op.clean();
			// clean removes both that set and every key under the namespace prefix.
			assertFalse(jedis.exists("DCT:rules"));
			assertTrue(jedis.keys("DCT:rules:*").isEmpty());
			assertTrue(op.keySet().isEmpty());
		} finally {
			jedis.close();
		}
	}
}
