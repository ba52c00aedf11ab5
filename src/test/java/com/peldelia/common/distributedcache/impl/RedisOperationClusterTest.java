/*
 * Runs the inherited Redis job tests against a three-node cluster: before any test, it writes a
 * user-config.xml whose Redis Url lists the three nodes into a temporary folder, then points the
 * allavan.app.config property at that folder.
 */
package com.peldelia.common.distributedcache.impl;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.rules.TemporaryFolder;

/** Jobs 1 and 3 against the three-node cluster on 127.0.0.1:7000-7002. */
public class RedisOperationClusterTest extends RedisOperationJobs {
	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void clusterConfig() throws Exception {
		File dir = tmp.newFolder("config");
		FileOutputStream out = new FileOutputStream(new File(dir, "user-config.xml"));
		out.write(("<configuration><module name=\"DistributeCache\"><group name=\"Redis\">"
				+ "<configValue key=\"Url\">127.0.0.1:7000, 127.0.0.1:7001,127.0.0.1:7002</configValue>"
				+ "</group></module></configuration>").getBytes("UTF-8"));
		out.close();
		// Set in @BeforeClass so the property is in place before any inherited test calls create.
		System.setProperty("allavan.app.config", dir.getPath());
	}
}
