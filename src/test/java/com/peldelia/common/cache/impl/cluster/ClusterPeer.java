/*
 * Runs a second JVM for the cluster tests and drives it from the test. main either starts a full
 * runtime from the remaining arguments or creates one REPL_SYNC JGroups cache named "jc". It then
 * prints ">READY" and runs stdin commands on caches looked up by name. Peer, in the test JVM,
 * launches main as a child java process with the same class path. A daemon thread queues each '>'
 * line, and call writes one command and takes the next queued answer. Answers match commands only
 * by order, because each command yields exactly one answer line, so calls must not overlap.
 */
package com.peldelia.common.cache.impl.cluster;

import com.allavan.common.cache.CacheFactory;
import com.allavan.common.cache.CacheProperty;
import com.allavan.common.cache.ICache;
import com.allavan.runtime.core.RuntimeStarter;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * The second process of the cluster tests. Args: "jgroups" or "runtime", then name=value settings.
 * Commands on stdin, answers on stdout prefixed with '>': "c put k v", "c remove k", "c clear",
 * "c wait k v" (v "null" = absent; polls up to 10 s), "quit".
 */
public class ClusterPeer {

	/** A clustered in-memory cache over JGroups on loopback, ports 18210-18211. */
	public static CacheProperty jgroupsCache(String name, String mode) {
		// Starts from a local cache property and turns it into a clustered one bound to loopback.
		CacheProperty p = CacheProperty.newLocalCacheProperty(name);
		p.setClustered(Boolean.TRUE);
		CacheProperty.CacheClusterProperty cluster = new CacheProperty.CacheClusterProperty();
		cluster.setBindAddr("127.0.0.1");
		cluster.setBindPort(18210);
		p.setClusterProperty(cluster);
		// The mode string, e.g. "REPL_SYNC", goes in as the CacheMode other-property.
		p.getOtherProperties().setProperty("CacheMode", mode);
		return p;
	}

	public static void main(String[] args) throws Exception {
		PrintStream out = System.out;
		RuntimeStarter starter = null;
		// args[0] picks the mode; in "runtime" mode the name=value settings after it are handed to
		// RuntimeStarter.
		if (args[0].equals("runtime")) {
			starter = new RuntimeStarter(Arrays.copyOfRange(args, 1, args.length));
			starter.start();
		} else {
			CacheFactory.getInstance().createCache(jgroupsCache("jc", "REPL_SYNC"));
		}
		// Printed only once the cache or runtime is up; the Peer constructor waits up to 60 s for
		// it.
		out.println(">READY");
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		// Ends on "quit" or on end of input, e.g. when the test JVM closes the pipe.
		for (String line; (line = in.readLine()) != null && !line.equals("quit");) {
			// Split on single spaces, so keys and values cannot contain spaces; w[0] is the cache
			// name and w[1] the verb.
			String[] w = line.split(" ");
			// Looked up on every line, so caches that the runtime builds later are still found.
			ICache<Object, Object> c = (ICache<Object, Object>) CacheFactory.getInstance().findCache(w[0]);
			if (w[1].equals("put")) {
				c.put(w[2], w[3]);
			} else if (w[1].equals("remove")) {
				c.remove(w[2]);
			} else if (w[1].equals("clear")) {
				c.clear();
			} else if (w[1].equals("wait")) {
				Object v = null;
				// Polls every 100 ms until 10 s have passed.
				for (long end = System.currentTimeMillis() + 10000; System.currentTimeMillis() < end; Thread.sleep(100)) {
					// String.valueOf(null) is "null", so "wait k null" succeeds once k is absent;
					// v keeps the last value read and is printed even on timeout, so the test sees
					// what was there.
					if (String.valueOf(v = c.get(w[2])).equals(w[3])) {
						break;
					}
				}
				out.println(">" + v);
				// Skips ">OK", so a wait also produces exactly one answer.
				continue;
			}
			out.println(">OK");
		}
		if (starter != null) {
			starter.stop();
		} else {
			CacheFactory.getInstance().destroyCache();
		}
		// Ends the process even if threads started by the cluster or runtime are still running.
		System.exit(0);
	}

	/** The peer process, seen from the test. */
	public static class Peer {
		private final Process process;

		/**
		 * Filled by the reader thread and drained by answer.
		 */
		private final BlockingQueue<String> answers = new LinkedBlockingQueue<String>();

		public Peer(String... args) throws Exception {
			// Uses the same java executable and class path as the test JVM, and opens java.lang to
			// unnamed modules for the child.
			List<String> cmd = new ArrayList<String>(Arrays.asList(new File(System.getProperty("java.home"), "bin/java").getPath(),
					"--add-opens", "java.base/java.lang=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
					ClusterPeer.class.getName()));
			cmd.addAll(Arrays.asList(args));
			// Merges stderr into stdout so the one reader drains both and the child cannot block
			// on a full stderr pipe.
			process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			Thread reader = new Thread() {
				public void run() {
					try {
						BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()));
						for (String line; (line = r.readLine()) != null;) {
							// Only '>' lines are answers, with the prefix stripped; other output
							// is printed when peer.verbose is set and otherwise dropped.
							if (line.startsWith(">")) {
								answers.add(line.substring(1));
							} else if (System.getProperty("peer.verbose") != null) {
								System.out.println("peer| " + line);
							}
						}
					} catch (Exception ignore) {
					}
				}
			};
			// Daemon, so the reader never keeps the test JVM alive.
			reader.setDaemon(true);
			reader.start();
			expect("READY", 60);
		}

		public String call(String command) throws Exception {
			// The newline ends the line for the child's readLine, and the flush pushes the command
			// through the pipe now.
			process.getOutputStream().write((command + "\n").getBytes());
			process.getOutputStream().flush();
			return answer(30);
		}

		private String answer(int seconds) throws Exception {
			// poll returns null on timeout, which becomes an AssertionError.
			String a = answers.poll(seconds, TimeUnit.SECONDS);
			if (a == null) {
				throw new AssertionError("no answer from the peer");
			}
			return a;
		}

		public void expect(String answer, int seconds) throws Exception {
			String a = answer(seconds);
			// Any other answer fails, and the failure message shows what the peer sent.
			if (!answer.equals(a)) {
				throw new AssertionError("peer: " + a);
			}
		}

		/** Asks the peer to stop; kills it when it does not end within 20 s. */
		public void stop() throws Exception {
			try {
				process.getOutputStream().write("quit\n".getBytes());
				process.getOutputStream().flush();
			} catch (Exception ignore) {
			}
			// waitFor returns false after 20 s without exit; the process is then killed and given
			// 10 s more.
			if (!process.waitFor(20, TimeUnit.SECONDS)) {
				process.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
			}
		}
	}
}
