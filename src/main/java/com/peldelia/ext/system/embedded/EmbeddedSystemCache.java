package com.peldelia.ext.system.embedded;

import com.allavan.runtime.core.ApplicationContext;

import java.io.File;

/**
 * The folders of the running server: home ({@code allavan.server.home}, default the working directory),
 * work ({@code allavan.server.work}, default {@code <java.io.tmpdir>/allavan-work}) and the external
 * configuration folder ({@code allavan.embedded.configDir}, default the application config folder).
 */
public class EmbeddedSystemCache {

	/**
	 * Built when the class loads, so the properties must be set before first use; later changes
	 * are not seen.
	 */
	private static final EmbeddedSystemCache instance = new EmbeddedSystemCache();

	private final String serverHome;

	private final String serverWorkDir;

	private final EmbeddedConfig embeddedConfig;

	private EmbeddedSystemCache() {
		// A relative path resolves against user.dir: with work set to tmp and user.dir /srv, the
		// folder is /srv/tmp.
		serverHome = new File(System.getProperty("allavan.server.home", System.getProperty("user.dir"))).getAbsolutePath();
		serverWorkDir = new File(System.getProperty("allavan.server.work",
				new File(System.getProperty("java.io.tmpdir"), "allavan-work").getPath())).getAbsolutePath();
		embeddedConfig = new EmbeddedConfig(System.getProperty("allavan.embedded.configDir",
				ApplicationContext.getInstance().getApplicationConfigPath()));
	}

	public static EmbeddedSystemCache getInstance() {
		return instance;
	}

	public String getServerHome() {
		return serverHome;
	}

	public String getServerWorkDir() {
		return serverWorkDir;
	}

	public EmbeddedConfig getEmbeddedConfig() {
		return embeddedConfig;
	}
}
