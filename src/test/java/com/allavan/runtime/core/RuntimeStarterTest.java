/*
 * Tests the runtime starter built from key=value arguments. start fills the server and application
 * contexts, opens a JMX connector on the admin port, and lets a contribution configuration be
 * loaded afterwards. stop closes the connector and drops that contribution configuration. The
 * second test shows that stop still closes the connector after start fails on a malformed
 * user-config.xml.
 */
package com.allavan.runtime.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.runtime.resource.ContributionMetaData;
import com.allavan.system.ServerContext;
import com.peldelia.ext.common.config.startup.ContributionEosinfModelLoader;
import com.peldelia.ext.runtime.resource.model.IModelResource;
import com.peldelia.ext.runtime.resource.model.ModelResource;
import com.peldelia.ext.runtime.resource.model.ResourceCollection;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class RuntimeStarterTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void startFillsContextsOpensJmxAndStopCloses() throws Exception {
		File config = tmp.newFolder("config");
		Files.write(new File(config, "user-config.xml").toPath(), "<configuration></configuration>".getBytes("UTF-8"));
		// One argument carries a -D prefix, and the asserted admin port shows the starter reads it
		// like the bare form.
		RuntimeStarter starter = new RuntimeStarter("allavan.server.name=s1", "-Dallavan.server.adminPort=18051",
				"allavan.app.name=app1", "allavan.app.config=" + config.getPath(),
				"allavan.app.work.system=" + tmp.newFolder("sys").getPath(), "allavan.app.work.user=" + tmp.newFolder("usr").getPath());
		starter.start();
		File c3 = tmp.newFile("c3.eosinf");
		Files.write(c3.toPath(), "<configuration></configuration>".getBytes("UTF-8"));
		// Loads a contribution named c3 so the end of the test can check that stop discards its
		// configuration.
		new ContributionEosinfModelLoader().load(new ResourceCollection(new IModelResource[] { new ModelResource(new ContributionMetaData("c3"), c3.getPath()) }, null, null));
		// The connector is reached through the RMI registry on the admin port under the name
		// jmxrmi.
		JMXServiceURL url = new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:18051/jmxrmi");
		try {
			assertEquals("s1", ServerContext.getInstance().getServerName());
			assertEquals(18051, ServerContext.getInstance().getAdminPort());
			assertEquals("app1", ApplicationContext.getInstance().getAppName());
			assertEquals(config.getPath(), ApplicationContext.getInstance().getApplicationConfigPath());
			JMXConnector jmx = JMXConnectorFactory.connect(url);
			assertTrue(jmx.getMBeanServerConnection().getMBeanCount() > 0);
			jmx.close();
		} finally {
			// stop runs in finally so a failed assertion does not leave the connector holding the
			// port.
			starter.stop();
		}
		try {
			// Connecting after stop must fail with IOException; a successful connection means the
			// connector outlived stop.
			JMXConnectorFactory.connect(url).close();
			fail("connector still open after stop");
		} catch (IOException expected) {
		}
		assertNull(ConfigurationFactory.getContributionConfiguration("c3"));
	}

	@Test
	public void stopAfterFailedStartClosesConnector() throws Exception {
		File config = tmp.newFolder("config");
		// The root element is never closed, so parsing fails and start throws
		// IllegalStateException.
		Files.write(new File(config, "user-config.xml").toPath(), "<configuration>".getBytes("UTF-8"));
		RuntimeStarter starter = new RuntimeStarter("allavan.server.adminPort=18052", "allavan.app.config=" + config.getPath());
		try {
			starter.start();
			fail("malformed user-config.xml started");
		} catch (IllegalStateException expected) {
		}
		starter.stop();
		try {
			JMXConnectorFactory.connect(new JMXServiceURL("service:jmx:rmi:///jndi/rmi://127.0.0.1:18052/jmxrmi")).close();
			fail("connector still open after stop");
		} catch (IOException expected) {
		}
	}
}
