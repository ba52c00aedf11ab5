/*
 * Tests, without a network, how a clustered HashMapCache sends a change and how that change is
 * replayed. A recorder stands in for the IClusterCaller and records each outgoing call as cluster
 * name, target name, method and arguments. The test rebuilds a recorded put as a JGroups
 * MethodCall and round-trips it through the service's marshaller. It invokes the call on the
 * LocalClusterTargetRegistry singleton and expects only the cache with the same name in that
 * cluster to apply it. It then checks a direct local call with the sender flag and a
 * Java-serialized ClusterMessage batch.
 */
package com.peldelia.common.cache.impl.cluster;

import static org.junit.Assert.*;

import com.allavan.common.cache.CacheProperty;
import com.peldelia.common.cache.impl.HashMapCache;
import com.peldelia.common.cache.impl.cluster.mbeannotify.ClusterMessage;
import com.peldelia.ext.system.cluster.Response;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jgroups.blocks.MethodCall;
import org.junit.Test;

/** The rules of issue 8: a change sent as a call, marshalled, and replayed on the target found by its cluster and name. */
public class ClusterReplayTest {

	/**
	 * In order of sending: index 0 is the state request made when the first cache is built, and
	 * later entries follow cache operations.
	 */
	private final List<Object[]> sent = new ArrayList<Object[]>();

	private final IClusterCaller recorder = new IClusterCaller() {
		public void start() {
		}

		// Records the call and answers with no responses at all.
		public List<Response> callRemoteMethod(String clusterName, String selfTargetName, Method method, Object[] args) {
			sent.add(new Object[] { clusterName, selfTargetName, method, args });
			return Collections.emptyList();
		}
	};

	private HashMapCache<Object, Object> cache(String name, String clusterName) {
		CacheProperty p = CacheProperty.newLocalCacheProperty(name);
		p.setClustered(Boolean.TRUE);
		p.setClusterProperty(new CacheProperty.CacheClusterProperty());
		p.getClusterProperty().setClusterName(clusterName);
		// The cache takes the recorder as its caller, so nothing leaves this JVM.
		return new HashMapCache<Object, Object>(recorder, p);
	}

	@Test
	public void marshalledAndReplayedOnTheNamedTarget() throws Throwable {
		HashMapCache<Object, Object> sender = cache("users", "g");
		assertEquals("getCacheMap", ((Method) sent.get(0)[2]).getName()); // state asked for on start
		sender.put("k", "v");
		Object[] call = sent.get(1);
		// The cluster id is the cluster name and cache name joined by ':', here "g" and "users".
		assertEquals("g:users", call[0]);
		assertArrayEquals(new Object[] { "k", "v", Boolean.FALSE }, (Object[]) call[3]); // not sent on again

		// A second cache with the same name and cluster plays the copy on another node.
		HashMapCache<Object, Object> receiver = cache("users", "g"); // the same cache on "another node"
		HashMapCache<Object, Object> other = cache("others", "g"); // same cluster name, other cache
		Method m = (Method) call[2];
		// Six arguments: cluster id, target name, method name, parameter types, call arguments,
		// and false; the class array must list the same types in the same order.
		MethodCall mc = new MethodCall("callMethodInCluster", new Object[] { call[0], call[1], m.getName(),
				m.getParameterTypes(), call[3], Boolean.FALSE }, new Class[] { String.class, String.class, String.class,
				Class[].class, Object[].class, boolean.class });
		JGroupsService.UseMarshaller marshaller = new JGroupsService.UseMarshaller();
		// Round-trips the call through the marshaller, so every part of it must serialize.
		mc = (MethodCall) marshaller.objectFromByteBuffer(marshaller.objectToByteBuffer(mc));
		// Exactly one response is expected, and the put must reach receiver but not other, which
		// shares the cluster name but not the cache name.
		List<Response> rs = (List<Response>) mc.invoke(LocalClusterTargetRegistry.getInstance());
		assertEquals(1, rs.size());
		assertEquals("v", receiver.get("k"));
		assertNull(other.get("k"));

		// the same call made locally only marks the sender's own target
		receiver.removeValue("k", false);
		LocalClusterTargetRegistry.getInstance().callMethodInCluster("g:users", "users", "putValue", m.getParameterTypes(),
				(Object[]) call[3], true);
		assertNull(receiver.get("k"));

		// the JMX path carries it as a ClusterMessage
		sender.remove("k");
		// The last recorded call is the remove just made.
		call = sent.get(sent.size() - 1);
		ClusterMessage msg = new ClusterMessage("nodeA", false, "g:users", "users", (Method) call[2], (Object[]) call[3]);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// The array is serialized and read back before replay, as it would arrive over JMX.
		new ObjectOutputStream(bytes).writeObject(new ClusterMessage[] { msg });
		// Puts k back first so that the replayed remove has something to remove.
		receiver.putValue("k", "v", false);
		LocalClusterTargetRegistry.getInstance().CallMethodBlockInClusterAsync(
				(ClusterMessage[]) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject(), false);
		assertNull(receiver.get("k"));
	}
}
