/*
 * Runs the runtime lifecycle from one object. main builds it; start brings the parts up in a fixed
 * order and registers a JVM shutdown hook; stop tears them down and releases the latch that main
 * waits on. The fields event, registry, connector and appConfig carry state from start to stop. A
 * null event marks a runtime that was never started or is already stopped, which makes stop a
 * no-op when repeated. Both methods are synchronized, so a stop from the hook waits for a start
 * that is still running.
 */
package com.allavan.runtime.core;

import com.allavan.common.config.ConfigurationFactory;
import com.allavan.infra.config.Configuration;
import com.allavan.runtime.resource.ContributionMetaData;
import com.allavan.system.ServerContext;
import com.allavan.system.logging.Logger;
import com.allavan.system.management.MBeanServerFactory;
import com.allavan.system.server.mbean.ServerModel;
import com.peldelia.common.config.impl.ConfigurationHelper;
import com.peldelia.ext.common.config.startup.ContributionEosinfModelLoader;
import com.peldelia.ext.common.logging.startup.AppLoggingStartupRuntimeListener;
import com.peldelia.ext.common.schedule.startup.AppScheduleStartupRuntimeListener;
import com.peldelia.ext.runtime.resource.model.IModelResource;
import com.peldelia.ext.runtime.resource.model.ModelResource;
import com.peldelia.ext.runtime.resource.model.ResourceCollection;
import com.peldelia.ext.system.cluster.ServerLifecycleEvent;
import com.peldelia.ext.system.cluster.ServerLifecycleListenerManager;
import com.peldelia.ext.system.helper.DomainHelper;
import com.peldelia.ext.system.management.LocalMBeanServerFactory;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMIServerSocketFactory;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;
import javax.management.remote.rmi.RMIConnectorServer;

/**
 * Starts and stops the runtime. Settings come as "name=value" arguments (or "-Dname=value"), set as
 * system properties, else from the system properties themselves (see {@link ServerContext} and
 * {@link ApplicationContext}). Start: contexts, trace log (&lt;config&gt;/log4j-trace.xml), JMX connector
 * on the local IP at the admin port, "server started" event, logging listener, application config
 * (&lt;config&gt;/user-config.xml), contributions (each folder of the system then user working path with
 * META-INF/contribution.eosinf), schedule listener. Stop runs the same steps in reverse, removing the
 * contributions registered at that time.
 */
public class RuntimeStarter {

	/**
	 * Static, so it exists before any configuration; until start configures the trace log, its
	 * output goes to the console that main sets up.
	 */
	private static Logger log = TraceLoggerFactory.getLogger(RuntimeStarter.class);

	/** The config file of a contribution, relative to its folder. */
	private static final String CONTRIBUTION_CONFIG = "META-INF/contribution.eosinf";

	private final String[] args;

	private RuntimeEvent event;

	private Registry registry;

	private JMXConnectorServer connector;

	private Configuration appConfig;

	private final AppLoggingStartupRuntimeListener loggingListener = new AppLoggingStartupRuntimeListener();

	private final AppScheduleStartupRuntimeListener scheduleListener = new AppScheduleStartupRuntimeListener();

	/**
	 * Calls stop when the JVM exits without a direct stop, for example on a signal. A direct stop
	 * removes this hook first.
	 */
	private final Thread shutdownHook = new Thread("runtime-shutdown") {
		public void run() {
			RuntimeStarter.this.stop();
		}
	};

	/**
	 * Counted down once, by stop; main blocks on it, so the main thread lives until the runtime
	 * has stopped.
	 */
	private final CountDownLatch stopped = new CountDownLatch(1);

	public RuntimeStarter(String... args) {
		// A null argument array is treated as empty, so start falls back to the system properties
		// already set.
		this.args = args == null ? new String[0] : args;
	}

	public static void main(String[] args) throws Exception {
		RuntimeStarter starter = new RuntimeStarter(args);
		// console until the start configures the trace log from the settings
		TraceLoggerFactory.configure(null);
		try {
			starter.start();
		} catch (Throwable t) {
			// the RMI registry would keep a half-started JVM alive
			log.error("Server start failed!", t);
			System.exit(1);
		}
		starter.stopped.await();
	}

	public synchronized void start() throws IOException {
		for (String arg : args) {
			// A "-Dname=value" argument and a "name=value" argument give the same setting. Only
			// the first '=' splits, so "a=b=c" sets a to "b=c". An argument with no '=', or with
			// '=' first such as "=x", is ignored because eq must be above 0.
			String setting = arg.startsWith("-D") ? arg.substring(2) : arg;
			int eq = setting.indexOf('=');
			if (eq > 0) {
				System.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
			}
		}
		// Both contexts read system properties when they load, so they are reloaded here to pick
		// up the properties just set.
		ServerContext.reload();
		ApplicationContext.reload();
		ServerContext server = ServerContext.getInstance();
		ApplicationContext app = ApplicationContext.getInstance();
		String configPath = app.getApplicationConfigPath();

		TraceLoggerFactory.configure(new File(configPath, "log4j-trace.xml").getPath());
		log.info("Starting server {0} ({1}:{2}), application {3}, config {4}",
				new Object[] { server.getServerName(), server.getLocalIP(), String.valueOf(server.getAdminPort()),
						app.getAppName(), new File(configPath).getAbsolutePath() });

		// The connector opens before the started event is fired and before any listener runs.
		startConnector(server.getLocalIP(), server.getAdminPort());

		ServerModel current = DomainHelper.getCurrentServer();
		for (ServerModel member : DomainHelper.listServers()) {
			log.info("Domain server {0} at {1}:{2}", new Object[] { member.getName(), member.getIp(), String.valueOf(member.getAdminPort()) });
		}
		ServerLifecycleListenerManager.getRegistry().fire(new ServerLifecycleEvent(current.getName(), ServerLifecycleEvent.STARTED));

		event = new RuntimeEvent(app);
		loggingListener.start(event);

		// A missing user-config.xml yields an empty configuration rather than a failure, since
		// initConfiguration tolerates an absent file.
		appConfig = Configuration.initConfiguration(new File(configPath, "user-config.xml").getPath());
		ConfigurationHelper.initLoad(new Configuration[] { appConfig }, ConfigurationHelper.APP);

		List<IModelResource> found = new ArrayList<IModelResource>();
		// System contributions are collected before user ones, and each path's folders are sorted
		// by name. For example, system folders b and c and user folder a reach the loader in the
		// order b, c, a.
		findContributions(app.getApplicationSystemWorkingPath(), found);
		findContributions(app.getApplicationUserWorkingPath(), found);
		new ContributionEosinfModelLoader().load(new ResourceCollection(found.toArray(new IModelResource[found.size()]), null, null));

		// Starts last, after the contributions are loaded; stop stops it first.
		scheduleListener.start(event);

		// The hook is registered only after a full start, so a failed start leaves no hook and
		// main simply exits.
		Runtime.getRuntime().addShutdownHook(shutdownHook);
		log.info("Server {0} started.", new Object[] { server.getServerName() });
	}

	public synchronized void stop() {
		// Guards against a second stop, for example one from the hook after an earlier direct
		// stop.
		if (event == null) {
			return;
		}
		try {
			// The JVM throws IllegalStateException here when the call comes from the hook during
			// shutdown; that case is ignored.
			Runtime.getRuntime().removeShutdownHook(shutdownHook);
		} catch (IllegalStateException alreadyShuttingDown) {
		}
		try {
			// A listener failure is logged instead of thrown, so the remaining teardown steps
			// still run.
			scheduleListener.stop(event);
		} catch (Throwable t) {
			log.error("Schedule listener stop error!", t);
		}
		List<IModelResource> registered = new ArrayList<IModelResource>();
		// The names are copied into an array first, so the list does not depend on the live key
		// set while the loader removes those contributions.
		for (String name : ConfigurationFactory.getContributionConfigurations().keySet().toArray(new String[0])) {
			registered.add(new ModelResource(new ContributionMetaData(name), null));
		}
		new ContributionEosinfModelLoader().load(new ResourceCollection(null, null, registered.toArray(new IModelResource[registered.size()])));
		// appConfig can be null if start failed after event was set but before the config was
		// read.
		if (appConfig != null) {
			ConfigurationHelper.unLoad(new Configuration[] { appConfig }, ConfigurationHelper.APP);
		}
		try {
			loggingListener.stop(event);
		} catch (Throwable t) {
			log.error("Logging listener stop error!", t);
		}
		ServerLifecycleListenerManager.getRegistry().fire(
				new ServerLifecycleEvent(DomainHelper.getCurrentServer().getName(), ServerLifecycleEvent.STOPPED));
		stopConnector();
		log.info("Server {0} stopped.", new Object[] { ServerContext.getInstance().getServerName() });
		TraceLoggerFactory.shutdown();
		// Clearing event makes any later stop return at once; the countDown then lets main return.
		event = null;
		stopped.countDown();
	}

	/**
	 * Each folder (sorted by name) of the working path that holds a contribution config file.
	 */
	private void findContributions(String workingPath, List<IModelResource> found) {
		// listFiles returns null when the path is not a readable folder, so a missing working path
		// adds nothing.
		File[] dirs = workingPath == null ? null : new File(workingPath).listFiles();
		if (dirs == null) {
			return;
		}
		// File ordering compares path names lexicographically, which gives a stable load order.
		Arrays.sort(dirs);
		for (File dir : dirs) {
			File config = new File(dir, CONTRIBUTION_CONFIG);
			// Plain files, and folders without the config file, are skipped.
			if (dir.isDirectory() && config.isFile()) {
				found.add(new ModelResource(new ContributionMetaData(dir.getName()), config.getAbsolutePath()));
			}
		}
	}

	/**
	 * RMI registry and JMX connector over the platform MBean server, both listening on ip:port only.
	 */
	private void startConnector(String ip, int port) throws IOException {
		// A port of zero or less skips the connector with a warning, and start carries on without
		// one.
		if (port <= 0) {
			log.warn("No admin port set (" + ServerContext.SERVER_ADMIN_PORT + "), no JMX connector opened.");
			return;
		}
		// RMI stubs carry this host name to clients. Setting it to the bound IP lets remote
		// clients reach the address the sockets listen on. A value set beforehand is kept.
		if (System.getProperty("java.rmi.server.hostname") == null) {
			System.setProperty("java.rmi.server.hostname", ip);
		}
		LocalServerSocketFactory socketFactory = new LocalServerSocketFactory(ip);
		registry = LocateRegistry.createRegistry(port, null, socketFactory);
		Map<String, Object> env = new HashMap<String, Object>();
		// The connector's RMI objects use the same factory, so they listen only on ip as well.
		env.put(RMIConnectorServer.RMI_SERVER_SOCKET_FACTORY_ATTRIBUTE, socketFactory);
		JMXServiceURL url = new JMXServiceURL(MBeanServerFactory.getServiceURL(ip, port));
		connector = JMXConnectorServerFactory.newJMXConnectorServer(url, env, LocalMBeanServerFactory.getLocalMBeanServer());
		connector.start();
		log.info("JMX connector started at {0}", new Object[] { url });
	}

	private void stopConnector() {
		try {
			if (connector != null) {
				connector.stop();
			}
			if (registry != null) {
				// A forced unexport releases the registry's port even with calls in progress, so
				// the registry no longer keeps the JVM alive.
				UnicastRemoteObject.unexportObject(registry, true);
			}
		} catch (IOException e) {
			log.warn("JMX connector stop error!", e);
		}
		// The fields are cleared even after a stop error, so a later start creates a new registry
		// and connector.
		connector = null;
		registry = null;
	}

	/**
	 * Server sockets bound to one local address.
	 */
	private static class LocalServerSocketFactory implements RMIServerSocketFactory, Serializable {

		private static final long serialVersionUID = 1L;

		private final String ip;

		LocalServerSocketFactory(String ip) {
			this.ip = ip;
		}

		public ServerSocket createServerSocket(int port) throws IOException {
			// A backlog of 0 makes ServerSocket use its default backlog. Binding to the given
			// address keeps the port off other interfaces.
			return new ServerSocket(port, 0, InetAddress.getByName(ip));
		}

		/**
		 * Equality by IP lets RMI treat the registry's and the connector's factories as the same.
		 * That allows both to share one listening port.
		 */
		public boolean equals(Object o) {
			return o instanceof LocalServerSocketFactory && ((LocalServerSocketFactory) o).ip.equals(ip);
		}

		public int hashCode() {
			return ip.hashCode();
		}
	}
}
