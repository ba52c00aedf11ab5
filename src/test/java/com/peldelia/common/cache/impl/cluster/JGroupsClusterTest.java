package com.peldelia.common.cache.impl.cluster;

import static org.junit.Assert.*;

import com.allavan.common.cache.CacheFactory;
import com.allavan.common.cache.ICache;
import com.peldelia.common.cache.impl.CacheHelper;
import com.peldelia.common.cache.impl.HashMapCache;
import com.peldelia.ext.system.cluster.Response;

import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Issue 8 job 1: a clustered cache replicated over JGroups (TCP on 127.0.0.1) to a second JVM; sync against async. */
public class JGroupsClusterTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static ClusterPeer.Peer peer;

	@BeforeClass
	public static void props() {
		// Set before any cache is created; this JVM is nodeA and the peer started below runs as
		// nodeB.
		System.setProperty("allavan.app.config", tmp.getRoot().getPath());
		System.setProperty("allavan.server.name", "nodeA");
	}

	@AfterClass
	public static void end() throws Exception {
		if (peer != null) {
			peer.stop();
		}
		// Runs after the peer has stopped, so no replication reaches a destroyed cache.
		CacheFactory.getInstance().destroyCache();
	}

	@Test
	public void replicatedBetweenTwoProcesses() throws Exception {
		ICache<Object, Object> c = (ICache<Object, Object>) CacheFactory.getInstance().createCache(
				ClusterPeer.jgroupsCache("jc", "REPL_SYNC"));
		c.put("before", "1");
		// The peer starts only after "before" is put, so it can get that entry only from the state
		// fetched on join.
		peer = new ClusterPeer.Peer("jgroups", "allavan.server.name=nodeB");
		assertEquals("1", peer.call("jc wait before 1")); // state taken on join
		c.put("k", "v");
		assertEquals("v", peer.call("jc wait k v"));
		assertEquals("OK", peer.call("jc put back 2"));
		assertEquals("2", c.get("back")); // synchronous: there when the put returns
		c.remove("k");
		assertEquals("null", peer.call("jc wait k null"));
		assertEquals("OK", peer.call("jc clear"));
		assertEquals(0, c.size());

		// the same call, synchronous then asynchronous: only the synchronous one returns the peer's answer
		JGroupsClusterCaller caller = new JGroupsClusterCaller();
		// The same JGroups service the cache uses, looked up through the cache's cluster config.
		caller.setJGroupService(JGroupsService.getInstance(CacheHelper.getClusterConfig("jc", "REPL_SYNC", c.getCacheConfig())));
		// The last argument FALSE marks the call as not sent on again; only args[1] changes for
		// the asynchronous call.
		Object[] args = { "s", "sync", Boolean.FALSE };
		caller.setSyncCallMode(true);
		List<Response> rs = caller.callRemoteMethod("jc", "jc", HashMapCache.class.getMethod("putValue", Object.class,
				Object.class, boolean.class), args);
		assertEquals(2, rs.size()); // this node's target, marked as the sender, and the peer's
		assertEquals("sync", peer.call("jc wait s sync"));
		caller.setSyncCallMode(false);
		args[1] = "async";
		rs = caller.callRemoteMethod("jc", "jc", HashMapCache.class.getMethod("putValue", Object.class, Object.class,
				boolean.class), args);
		assertEquals(1, rs.size()); // only this node's own target, marked as the sender
		assertEquals("async", peer.call("jc wait s async"));
		assertNull(c.get("s")); // the sender's own target is not called
		// the state asked for on join is fetched synchronously even by an asynchronous caller
		rs = caller.callRemoteMethod("jc", "jc", HashMapCache.class.getMethod("getCacheMap"), new Object[0]);
		assertEquals(2, rs.size());
		assertEquals("async", ((Map<?, ?>) rs.get(1).getValue()).get("s")); // the peer's entries
	}
}
