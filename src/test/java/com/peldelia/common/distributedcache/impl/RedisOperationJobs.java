/*
 * Shared Redis test jobs, run by each subclass against the server its configuration names. Each
 * test builds its operation through create, which empties the namespace first, and the @After
 * method empties and closes whatever op holds, so entries do not leak between tests or runs. The
 * jobs cover key-value storage, pattern subscription with a listener that throws, and closing
 * subscriptions at differing stages of their start-up.
 */
package com.peldelia.common.distributedcache.impl;

import static org.junit.Assert.*;

import com.allavan.common.distributedcache.DisCacheOperationFactory;
import com.allavan.common.distributedcache.IDistributedCacheOperation;
import com.allavan.common.distributedcache.IMessage;
import com.allavan.common.distributedcache.IMessageListener;

import java.util.*;
import java.util.concurrent.*;

import org.junit.After;
import org.junit.Test;

/** Jobs 1 and 3, run against the Redis named by the subclass's config (single node or cluster). */
public abstract class RedisOperationJobs {
	/**
	 * Set by create; emptied and closed by close after each test.
	 */
	protected IDistributedCacheOperation op;

	protected IDistributedCacheOperation create(String ns) {
		op = DisCacheOperationFactory.createDisCacheOperation(ns);
		// Emptied before use so leftovers from an earlier run cannot change counts such as size.
		op.clean();
		return op;
	}

	@After
	public void close() {
		if (op != null) {
			op.clean();
			op.close();
		}
	}

	@Test
	public void namespacedKeyValues() {
		create("DCT:job1");
		List<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		op.put("k1", "v1");
		// A non-string key; keySet later reports it as the string "42".
		op.put(42, list);
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("k2", "v2");
		map.put("k3", "v3");
		op.putMap(map);
		assertEquals("v1", op.get("k1"));
		assertEquals(list, op.get(42));
		assertEquals("v3", op.get("k3"));
		// Two single puts plus the two map entries.
		assertEquals(4, op.size());
		assertTrue(op.containsKey("k2"));
		assertEquals(new HashSet<Object>(Arrays.asList("k1", "42", "k2", "k3")), op.keySet());
		// del hands back the value it removed.
		assertEquals("v2", op.del("k2"));
		assertFalse(op.containsKey("k2"));
		assertNull(op.get("k2"));
		List<Object> values = op.getAllValue();
		assertEquals(3, values.size());
		assertTrue(values.containsAll(Arrays.asList("v1", list, "v3")));
		op.clean();
		assertTrue(op.isEmpty());
		assertNull(op.get("k1"));
	}

	@Test
	public void patternSubscribe() throws Exception {
		create("DCT:job3");
		final BlockingQueue<Object[]> got = new LinkedBlockingQueue<Object[]>();
		// In each round the channel ending in "bad" is published before the good one, so receiving
		// "DCT:chan.a" shows the listener's exception did not stop delivery.
		op.psubscribe(new IMessageListener() {
			public void onMessage(IMessage message, byte[] pattern) {
				if (new String(message.getChannel()).endsWith("bad")) {
					throw new IllegalStateException("listener error"); // must not end the subscription
				}
				got.add(new Object[] { message, new String(pattern) });
			}
		}, "DCT:chan.*", "DCTother*");
		// A second operation publishes, so the subscribing one only listens.
		IDistributedCacheOperation op2 = DisCacheOperationFactory.createDisCacheOperation("DCT:job3b");
		Object[] m = null;
		// the subscription starts on another thread: publish until it answers
		for (int i = 0; i < 50 && m == null; i++) {
			op2.publish("DCT:chan.bad", "x".getBytes("UTF-8"));
			op2.publish("DCT:chan.a", "hello".getBytes("UTF-8"));
			m = got.poll(100, TimeUnit.MILLISECONDS);
		}
		op2.close();
		assertNotNull("no message", m);
		assertEquals("DCT:chan.a", new String(((IMessage) m[0]).getChannel(), "UTF-8"));
		assertEquals("hello", new String(((IMessage) m[0]).getBody(), "UTF-8"));
		// The listener is given the pattern that matched, not the channel.
		assertEquals("DCT:chan.*", m[1]);
	}

	@Test
	public void closeEndsSubscriptionConfirmedOrNot() throws Exception {
		final BlockingQueue<Object> got = new LinkedBlockingQueue<Object>();
		IMessageListener listener = new IMessageListener() {
			public void onMessage(IMessage message, byte[] pattern) {
				got.add(message);
			}
		};
		// Each of the 24 subscriptions is closed after 0 to 7 ms (i % 8), so close lands at
		// differing points of the subscription's start-up.
		for (int i = 0; i < 24; i++) {
			IDistributedCacheOperation sub = DisCacheOperationFactory.createDisCacheOperation("DCT:close");
			sub.psubscribe(listener, "DCT:close" + i + ".*");
			Thread.sleep(i % 8);
			sub.close();
		}
		// Gives any subscription thread still running after close time to settle before
		// publishing.
		Thread.sleep(300);
		create("DCT:close");
		for (int i = 0; i < 24; i++) {
			op.publish("DCT:close" + i + ".a", "late".getBytes("UTF-8"));
		}
		// No listener may receive anything once its operation is closed.
		assertNull(got.poll(300, TimeUnit.MILLISECONDS));
	}
}
