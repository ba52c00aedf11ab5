package com.peldelia.common.cache.impl.cluster.mbeannotify;

import static org.junit.Assert.*;

import com.allavan.common.cache.CacheFactory;
import com.allavan.common.cache.ICache;
import com.allavan.runtime.core.RuntimeStarter;
import com.allavan.system.management.MBeanServerFactory;
import com.peldelia.common.cache.impl.HashMapCache;
import com.peldelia.common.cache.impl.cluster.ClusterPeer;
import com.peldelia.common.cache.impl.cluster.LocalClusterTargetRegistry;
import com.peldelia.ext.system.cluster.Response;
import com.peldelia.ext.system.cluster.ServerLifecycleEvent;
import com.peldelia.ext.system.cluster.ServerLifecycleListenerManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import javax.management.ObjectName;

import org.junit.AfterClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Issue 8 job 2: caches declared in config with notify type 2, replicated through the ClusterNotifierMBean of
 * two started runtimes (JMX on 127.0.0.1:18220 and :18221), batched and synchronous; member stop/start events, a
 * service stopped and started again, a failing MBean on the peer.
 */
public class MBeanClusterTest {

	/**
	 * Both runtimes read user-config.xml from this folder, so they declare the same caches.
	 */
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static RuntimeStarter runtime;

	private static ClusterPeer.Peer peer;

	@AfterClass
	public static void end() throws Exception {
		if (peer != null) {
			peer.stop();
		}
		if (runtime != null) {
			runtime.stop();
		}
	}

	/**
	 * One cache group: clustered, NotifyType 2 and the given CacheMode, REPL_ASYNC or REPL_SYNC.
	 */
	private static String cache(String name, String mode) {
		return "<group name=\"" + name + "\"><configValue key=\"IsClustered\">true</configValue><configValue key=\"NotifyType\">2"
				+ "</configValue><configValue key=\"CacheMode\">" + mode + "</configValue></group>";
	}

	/**
	 * Polls up to 100 times at 100 ms, about 10 s. Values are compared as strings so that null can
	 * be awaited; on timeout the last assertion reports the real value.
	 */
	private static void await(ICache<Object, Object> c, String key, Object value) throws InterruptedException {
		for (int i = 0; i < 100 && !String.valueOf(value).equals(String.valueOf(c.get(key))); i++) {
			Thread.sleep(100);
		}
		assertEquals(value, c.get(key));
	}

	/** The notifier MBean of another application on nodeB, failing every call. */
	public static class Failing extends ClusterMessageConsumer {
		/**
		 * Every message fails, so any call that reaches this MBean cannot succeed.
		 */
		public List<Response> processMessage(ClusterMessage message) {
			throw new IllegalStateException("stopping");
		}
	}

	/** The member nodeB of the cache's cluster, waiting up to 10 s for it to be started. */
	private static ClusterMember member(String cache) throws InterruptedException {
		ClusterMember m = null;
		// Loops while nodeB is unknown or not yet started; after 100 tries it returns what it
		// found, possibly null, and the caller's assertion fails.
		for (int i = 0; i < 100 && ((m = MBeanClusterService.getInstance(cache).getClusterMember("nodeB")) == null || !m.isStarted()); i++) {
			Thread.sleep(100);
		}
		return m;
	}

	@Test
	public void replicatedThroughJmx() throws Exception {
		File dir = tmp.getRoot();
		// Written before either runtime starts: the notifier MBean, its config handler and the two
		// caches.
		Files.write(new File(dir, "user-config.xml").toPath(), ("<configuration><module name=\"Mbean\">"
				+ "<group name=\"AppCacheConfig\"><configValue key=\"Type\">config</configValue><configValue key=\"Handler\">"
				+ "com.allavan.common.cache.mbean.AppCacheConfigHandler</configValue><configValue key=\"ConfigFileType\">config"
				+ "</configValue></group><group name=\"ClusterNotifierMBean\"><configValue key=\"Type\">management</configValue>"
				+ "<configValue key=\"Class\">" + ClusterMessageConsumer.class.getName() + "</configValue></group></module>"
				+ "<module name=\"Cache\">" + cache("mcAsync", "REPL_ASYNC") + cache("mcSync", "REPL_SYNC") + "</module>"
				+ "</configuration>").getBytes(StandardCharsets.UTF_8));
		// Each runtime names the other in allavan.domain.servers with the other's admin port:
		// nodeA on 18220, nodeB on 18221.
		runtime = new RuntimeStarter("allavan.app.config=" + dir, "allavan.server.name=nodeA", "allavan.server.adminPort=18220",
				"allavan.domain.servers=nodeB=127.0.0.1:18221");
		runtime.start();
		ICache<Object, Object> async = (ICache<Object, Object>) CacheFactory.getInstance().findCache("mcAsync");
		ICache<Object, Object> sync = (ICache<Object, Object>) CacheFactory.getInstance().findCache("mcSync");
		// Put before nodeB exists, so nodeB can get the entry only from nodeA's state.
		async.put("before", "1");
		peer = new ClusterPeer.Peer("runtime", "allavan.app.config=" + dir, "allavan.server.name=nodeB",
				"allavan.server.adminPort=18221", "allavan.domain.servers=nodeA=127.0.0.1:18220");

		assertEquals("1", peer.call("mcAsync wait before 1")); // built on first use, with the state of nodeA
		assertTrue(member("mcAsync").isStarted()); // nodeA was told of the new member
		async.put("k", "v");
		assertEquals("v", peer.call("mcAsync wait k v"));
		assertEquals("OK", peer.call("mcAsync put back 2"));
		// Asynchronous mode, so the value is polled for rather than read once.
		await(async, "back", "2");
		async.remove("k");
		assertEquals("null", peer.call("mcAsync wait k null"));

		// The first read of mcSync on nodeB builds the cache there and makes nodeB a member.
		assertEquals("null", peer.call("mcSync wait x null"));
		assertTrue(member("mcSync").isStarted());
		assertEquals("OK", peer.call("mcSync put p 3"));
		assertEquals("3", sync.get("p")); // synchronous: there when the peer's put returned
		sync.put("q", "4");
		assertEquals("4", peer.call("mcSync wait q 4"));

		// After a stop and a start the members must join again before replication works.
		MBeanClusterService.getInstance("mcSync").stop();
		MBeanClusterService.getInstance("mcSync").start(); // the members join again
		sync.put("s", "6");
		assertEquals("6", peer.call("mcSync wait s 6"));

		// the events drop the MBeans known for nodeB; a failing one found there again is left out
		MBeanServerFactory.getMBeanServer("127.0.0.1", 18221).createMBean(Failing.class.getName(),
				new ObjectName("com.allavan:type=management,app=other,name=ClusterNotifierMBean"));
		// STOPPED leaves nodeB neither active nor started; STARTED below restores both flags on
		// the same member object.
		ServerLifecycleListenerManager.getRegistry().fire(new ServerLifecycleEvent("nodeB", ServerLifecycleEvent.STOPPED));
		ClusterMember nodeB = MBeanClusterService.getInstance("mcSync").getClusterMember("nodeB");
		assertFalse(nodeB.isActive() || nodeB.isStarted());
		ServerLifecycleListenerManager.getRegistry().fire(new ServerLifecycleEvent("nodeB", ServerLifecycleEvent.STARTED));
		assertTrue(nodeB.isActive() && nodeB.isStarted());
		// Puts still reach the peer, so the failing MBean found again is not used.
		async.put("f", "7");
		assertEquals("7", peer.call("mcAsync wait f 7"));
		sync.put("r", "5");
		assertEquals("5", peer.call("mcSync wait r 5"));

		// an async message for a cluster this server did not join is dropped, as a batch is
		MBeanClusterService.getInstance("mcLate");
		// mcLate's service exists only through this lookup and this server never joined it, so the
		// message yields null.
		assertNull(new ClusterMessageConsumer().processMessage(new ClusterMessage("nodeB", false, "mcLate", null,
				HashMapCache.class.getMethod("removeAll", boolean.class), new Object[] { Boolean.FALSE })));

		runtime.stop(); // destroys every cache: no target left, the members' threads end
		runtime = null;
		// No cache is left, so no target remains for the cluster and nodeB's member is stopped.
		assertFalse(LocalClusterTargetRegistry.getInstance().hasClusterTarget("mcSync"));
		assertTrue(nodeB.isStopped());
	}
}
