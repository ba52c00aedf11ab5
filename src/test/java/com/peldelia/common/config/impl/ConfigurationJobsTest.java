/*
 * Loads configuration end to end in one JVM and checks what the load leaves behind. setUp creates
 * config, work and server folders in a temporary directory and points system properties at them.
 * It writes a user-config.xml holding System, Mail and Schedule modules and three MBean groups.
 * Tests load that file through ConfigurationHelper and unload it in finally. They then read the
 * resulting values through the environment helper and EmailCache's static fields, and check the
 * MBeans on the platform server. Further tests cover contribution deploy, redeploy and undeploy,
 * SpecialMethod's checks, configuration download zips and user config read as a data object.
 */
package com.peldelia.common.config.impl;

import static org.junit.Assert.*;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.common.config.mbean.ConfigurationDownload;
import com.allavan.common.config.mbean.EnvironmentConfigModel;
import com.allavan.common.config.mbean.IConfigModel;
import com.allavan.common.config.mbean.SpecialMethod;
import com.allavan.common.mail.mbean.MailConfigModel;
import com.allavan.common.management.mbean.AppMbeanConfigHandler;
import com.allavan.common.management.mbean.MbeanConfigModel;
import com.allavan.foundation.eoscommon.ConfigurationUtil;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.resource.ContributionMetaData;
import com.allavan.system.application.mbean.ContributionModel;
import com.peldelia.common.mail.impl.EmailCache;
import com.peldelia.ext.common.config.EnvironmentConfigHelper;
import com.peldelia.ext.common.config.startup.ContributionEosinfModelLoader;
import com.peldelia.ext.runtime.resource.model.IModelResource;
import com.peldelia.ext.runtime.resource.model.ModelResource;
import com.peldelia.ext.runtime.resource.model.ResourceCollection;

import commonj.sdo.DataObject;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipFile;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The configuration jobs as the starter joins them: the app config loaded through ConfigurationHelper. */
public class ConfigurationJobsTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Set once in setUp and shared by every test.
	 */
	private static File config, sys, user;

	/**
	 * The tests look up and invoke the MBeans registered by loading here.
	 */
	private static final MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();

	/**
	 * Two config-type groups naming a Handler and one management-type group naming a Class.
	 */
	private static final String MBEANS = "<module name=\"Mbean\">" + mbean("EnvironmentConfig", "config", "Handler", com.allavan.common.config.mbean.EnvironmentConfigHandler.class.getName())
			+ mbean("MailConfig", "config", "Handler", com.allavan.common.mail.mbean.MailConfigHandler.class.getName())
			+ mbean("SpecialMethod", "management", "Class", SpecialMethod.class.getName()) + "</module>";

	private static String mbean(String name, String type, String key, String cls) {
		// Builds one group with Type, the given key (Handler or Class) set to the class name, and
		// ConfigFileType config.
		return "<group name=\"" + name + "\"><configValue key=\"Type\">" + type + "</configValue><configValue key=\"" + key + "\">" + cls
				+ "</configValue><configValue key=\"ConfigFileType\">config</configValue></group>";
	}

	private static void write(File f, String text) throws Exception {
		// Creates parent folders, so nested paths such as conf/server.xml can be written.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	@BeforeClass
	public static void setUp() throws Exception {
		com.allavan.runtime.core.TraceLoggerFactory.configure(null);
		config = tmp.newFolder("config");
		sys = tmp.newFolder("work", "system");
		user = tmp.newFolder("work", "user");
		System.setProperty("allavan.app.name", "cfgtest");
		System.setProperty("allavan.app.config", config.getPath());
		System.setProperty("allavan.app.work.system", sys.getPath());
		System.setProperty("allavan.app.work.user", user.getPath());
		// ConfigurationDownload writes its zips under temp in this folder.
		System.setProperty("allavan.server.work", tmp.newFolder("serverwork").getPath());
		System.setProperty("allavan.appServerType", "tomcat");
		System.setProperty("catalina.base", tmp.newFolder("tomcat").getPath());
		// Gives zipWebServerConfig a conf/server.xml to pack.
		write(new File(System.getProperty("catalina.base"), "conf/server.xml"), "<Server/>");
		// Values checked later: thread pool count 4, MaxMsgQueueSize 77, mail host, port and user,
		// and the two Schedule values read by userConfigAsDataObject.
		write(new File(config, "user-config.xml"), "<configuration><module name=\"System\"><group name=\"Default\">"
				+ "<configValue key=\"ThreadPoolCount\">4</configValue><configValue key=\"MaxMsgQueueSize\">77</configValue></group></module>"
				+ "<module name=\"Mail\"><group name=\"Default\"><configValue key=\"Host\">127.0.0.1</configValue>"
				+ "<configValue key=\"Port\">25</configValue><configValue key=\"UserName\">u</configValue></group></module>"
				+ "<module name=\"Schedule\"><group name=\"Default\"><configValue key=\"IsSchedulerStart\">true</configValue>"
				+ "<configValue key=\"CheckHeartBeatPeriod\">5</configValue></group></module>" + MBEANS + "</configuration>");
	}

	private static Configuration[] appConfig() {
		// Reads the file again on each call, so the checks after confirm and apply see what is on
		// disk.
		return new Configuration[] { Configuration.initConfiguration(new File(config, "user-config.xml").getPath()) };
	}

	private static ObjectName name(String type, String contribution, String name) throws Exception {
		// For example, ("config", null, "MailConfig") gives
		// type=config,app=cfgtest,name=MailConfig under the fixed domain; a contribution goes in
		// before name.
		return new ObjectName("com.allavan:type=" + type + ",app=cfgtest" + (contribution == null ? "" : ",contribution=" + contribution) + ",name=" + name);
	}

	private static Object field(String name) throws Exception {
		Field f = EmailCache.class.getDeclaredField(name);
		f.setAccessible(true);
		// The fields are static, hence get(null); setAccessible is needed because they are
		// private.
		return f.get(null);
	}

	/** Jobs 1-4 and the unload rule: start registers the MBeans and starts the handlers, stop undoes it. */
	@Test
	public void appConfigLoadsHandlersAndMBeans() throws Exception {
		Configuration[] configs = appConfig();
		ConfigurationHelper.initLoad(configs, ConfigurationHelper.APP);
		try {
			// job 2: System module loaded over the built-in system config
			assertEquals(4, EnvironmentConfigHelper.getThreadPoolCount());
			assertEquals("77", EnvironmentConfigHelper.getSystemConfigValue("MaxMsgQueueSize"));
			assertNull(EnvironmentConfigHelper.getSystemConfigValue("Absent"));
			// job 3: Mail module reaches EmailCache
			assertEquals("127.0.0.1", field("hostName"));
			// Compared as Integer 25, so the field holds a number, not the string from the file.
			assertEquals(25, field("port"));
			assertEquals("u", field("user"));
			// job 4: management MBean
			ObjectName special = name("management", null, "SpecialMethod");
			assertEquals(Boolean.TRUE, mbs.invoke(special, "classPresent", new Object[] { "java.util.List" }, new String[] { "java.lang.String" }));
			// job 1: Config MBean load / apply / confirm
			ObjectName mail = name("config", null, "MailConfig");
			String[] sig = { IConfigModel.class.getName() };
			MailConfigModel m = (MailConfigModel) mbs.invoke(mail, "load", null, null);
			assertEquals("127.0.0.1", m.getHost());
			m.setHost("localhost");
			m.setPassword("pw");
			// After confirm both the running EmailCache and the file on disk hold the new host.
			mbs.invoke(mail, "confirm", new Object[] { m }, sig);
			assertEquals("localhost", field("hostName"));
			assertEquals("pw", field("password"));
			assertEquals("localhost", appConfig()[0].getModule("Mail").getConfigValue("Default", "Host"));
			ObjectName env = name("config", null, "EnvironmentConfig");
			EnvironmentConfigModel e = (EnvironmentConfigModel) mbs.invoke(env, "load", null, null);
			e.setThreadPoolCount(8);
			// apply changes the running value to 8 while the file keeps 4.
			mbs.invoke(env, "apply", new Object[] { e }, sig);
			assertEquals(8, EnvironmentConfigHelper.getThreadPoolCount());
			assertEquals("4", appConfig()[0].getModule("System").getConfigValue("Default", "ThreadPoolCount"));
		} finally {
			// Unloads even when an assertion fails, so the check below and later tests start with
			// no MBeans of this app.
			ConfigurationHelper.unLoad(configs, ConfigurationHelper.APP);
		}
		assertEquals(0, mbs.queryNames(new ObjectName("com.allavan:app=cfgtest,*"), null).size());
	}

	/** Stale MBean groups: a saved model without a group drops it from the file, and apply unregisters it. */
	@Test
	public void staleMBeanGroupsAreRemoved() throws Exception {
		File f = new File(tmp.getRoot(), "stale.xml");
		// Uses its own file, so the shared user-config.xml is left unchanged.
		write(f, "<configuration><module name=\"System\"><group name=\"Default\"/></module>" + MBEANS + "</configuration>");
		Configuration[] configs = { Configuration.initConfiguration(f.getPath()) };
		ConfigurationHelper.initLoad(configs, ConfigurationHelper.APP);
		try {
			assertTrue(mbs.isRegistered(name("management", null, "SpecialMethod")));
			AppMbeanConfigHandler h = new AppMbeanConfigHandler(configs);
			MbeanConfigModel all = h.doLoad(), kept = new MbeanConfigModel();
			kept.putMbeanModel(all.getMbeanModel("MailConfig"));
			// Saving a model with only MailConfig rewrites the Mbean module without the other
			// groups.
			h.doSave(kept);
			assertArrayEquals(new String[] { "MailConfig" }, Configuration.initConfiguration(f.getPath()).getModule("Mbean").groupNames());
			// Reapplying unregisters SpecialMethod, whose group is gone, and keeps MailConfig.
			ConfigurationHelper.reloadAndApply(configs, ConfigurationHelper.APP);
			assertFalse(mbs.isRegistered(name("management", null, "SpecialMethod")));
			assertTrue(mbs.isRegistered(name("config", null, "MailConfig")));
		} finally {
			ConfigurationHelper.unLoad(configs, ConfigurationHelper.APP);
		}
		assertFalse(mbs.isRegistered(name("config", null, "MailConfig")));
	}

	/** Job 5: a contribution's config deployed, redeployed and undeployed. */
	@Test
	public void contributionDeployRedeployUndeploy() throws Exception {
		// Contribution config placed under the user work folder in c1/META-INF.
		File file = new File(user, "c1/META-INF/contribution.eosinf");
		write(file, "<configuration><module name=\"Mbean\">" + mbean("SpecialMethod", "management", "Class", SpecialMethod.class.getName()) + "</module></configuration>");
		IModelResource[] res = { new ModelResource(new ContributionMetaData("c1"), file.getPath()) };
		ContributionEosinfModelLoader loader = new ContributionEosinfModelLoader();
		// The ResourceCollection slots are deployed, redeployed and undeployed resources in that
		// order, and the MBean name carries contribution=c1.
		loader.load(new ResourceCollection(res, null, null));
		assertTrue(mbs.isRegistered(name("management", "c1", "SpecialMethod")));
		// The group is renamed before redeploy, so redeploy must unregister the old MBean and
		// register the new one.
		write(file, "<configuration><module name=\"Mbean\">" + mbean("Special2", "management", "Class", SpecialMethod.class.getName()) + "</module></configuration>");
		loader.load(new ResourceCollection(null, res, null));
		assertFalse(mbs.isRegistered(name("management", "c1", "SpecialMethod")));
		assertTrue(mbs.isRegistered(name("management", "c1", "Special2")));
		loader.load(new ResourceCollection(null, null, res));
		assertFalse(mbs.isRegistered(name("management", "c1", "Special2")));
		// Undeploy also drops the contribution's configuration.
		assertNull(ConfigurationFactory.getContributionConfiguration("c1"));
	}

	/** Job 6 (SpecialMethod): checks and the contributions under the working paths. */
	@Test
	public void specialMethodChecks() throws Exception {
		SpecialMethod s = new SpecialMethod();
		assertTrue(s.classAssignableFrom("java.util.ArrayList", "java.util.List"));
		// An unknown class gives false instead of an exception.
		assertFalse(s.classAssignableFrom("no.such.Clazz", "java.lang.Object"));
		assertFalse(s.classPresent("no.such.Clazz"));
		assertTrue(s.exists(config.getPath()));
		assertTrue(s.sdoClassPresent("commonj.sdo.String"));
		assertFalse(s.sdoClassPresent("no.such.Type"));
		// A manifest under the system work folder makes "a" a system contribution with version
		// 1.0.
		write(new File(sys, "a/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nBundle-Version: 1.0\n");
		List<ContributionModel> list = s.allContributions();
		assertEquals(1, list.size());
		assertEquals("a", list.get(0).getName());
		assertEquals("1.0", list.get(0).getCurrentVersion());
		assertTrue(list.get(0).isSystem());
		// an unreadable manifest leaves its contribution without version, and the others listed
		write(new File(user, "b/META-INF/MANIFEST.MF"), "Manifest-Version: 1.0\nnot a header\n");
		list = s.allContributions();
		assertEquals(2, list.size());
		assertEquals("b", list.get(1).getName());
		assertNull(list.get(1).getCurrentVersion());
	}

	/** Job 7: configuration download zips, returns its stamp, and removes the zip. */
	@Test
	public void configurationDownloadZipsAndRemoves() throws Exception {
		ConfigurationDownload d = new ConfigurationDownload();
		// Returns a stamp t; the zip is serverwork/temp/appsConfig_<t>.zip.
		String t = d.zipAppsConfig();
		File zip = new File(System.getProperty("allavan.server.work"), "temp/appsConfig_" + t + ".zip");
		ZipFile z = new ZipFile(zip);
		// Entries are prefixed with the config folder's name, "config".
		assertNotNull(z.getEntry(config.getName() + "/user-config.xml"));
		z.close();
		assertTrue(d.removeAppsConfigZipFile(t));
		assertFalse(zip.exists());
		String w = d.zipWebServerConfig();
		// The web server zip goes to the same temp folder, with paths relative to catalina.base.
		z = new ZipFile(new File(zip.getParentFile(), "webServerConfig_" + w + ".zip"));
		assertNotNull(z.getEntry("conf/server.xml"));
		z.close();
		assertTrue(d.removeWebServerZipFile(w));
	}

	/** User configuration as a data object: absent values read as null, 0 and false. */
	@Test
	public void userConfigAsDataObject() {
		// Read in triples of module, group and key: four triples, the last naming a module that
		// does not exist.
		DataObject o = ConfigurationUtil.getUserConfigMultiValue(new String[] { "Schedule", "Default", "IsSchedulerStart", "Schedule", "Default",
				"CheckHeartBeatPeriod", "Schedule", "Default", "Absent", "NoModule", "G", "K" });
		assertTrue(o.getBoolean("IsSchedulerStart"));
		assertEquals("5", o.getString("CheckHeartBeatPeriod"));
		assertNull(o.getString("Absent"));
		// Missing keys read as 0 for getInt and false for getBoolean.
		assertEquals(0, o.getInt("K"));
		assertFalse(o.getBoolean("Absent"));
	}
}
