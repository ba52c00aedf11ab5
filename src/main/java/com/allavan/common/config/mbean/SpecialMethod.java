/*
 * Answers runtime queries for management clients: whether a class or SDO type is present, whether
 * one class is assignable to another, whether a file or URL can be reached, and which
 * contributions are installed. Class lookups fall back through a chain of loaders and return null
 * instead of throwing, so every class check reports false on any failure. Contributions are found
 * by scanning the system and user working directories for subdirectories that hold a manifest.
 */
package com.allavan.common.config.mbean;

import com.allavan.runtime.core.ApplicationContext;
import com.allavan.runtime.core.TraceLoggerFactory;
import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ContributionModel;
import com.allavan.system.logging.Logger;
import com.allavan.system.utility.ClassUtil;
import com.peldelia.ext.data.sdo.helper.ExtendedTypeHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Manifest;

import org.apache.commons.lang.ClassUtils;

public class SpecialMethod implements SpecialMethodMBean {
	
	/**
	 * The loader of this class, tried before the thread context loader in the one-argument
	 * lookups.
	 */
	private static ClassLoader defaultLoader = SpecialMethod.class.getClassLoader();
	private static final String MANIFEST_NAME = "META-INF/MANIFEST.MF";

	private static Logger log = TraceLoggerFactory.getLogger(SpecialMethod.class);

	public boolean sdoClassPresent(String sdoClassName) {
		try {
			// Any Throwable, including a linkage error, counts as the type being absent.
			return ExtendedTypeHelper.eINSTANCE.getType(sdoClassName) != null;
		} catch (Throwable _ignore) {
			return false;
		}
	}
	
	public boolean classPresent(String fullClassName) {
		if (loadClass(fullClassName) != null) {
			return true;
		}
		return false;
	}
	
	public boolean classPresent(String fullClassName, ClassLoader classLoader) {
		if (loadClass(fullClassName, classLoader) != null) {
			return true;
		}
		return false;
	}
	
	public boolean classAssignableFrom(String subFullClassName, String parentFullClassName) {
		Class subClass = loadClass(subFullClassName);
		Class parentClass = loadClass(parentFullClassName);
		// If either name fails to load, the loaded class is null and the result is false.
		return subClass != null && parentClass != null && ClassUtils.isAssignable(subClass, parentClass);
	}

	public boolean classAssignableFrom(String subFullClassName, String parentFullClassName, ClassLoader classLoader) {
		Class subClass = loadClass(subFullClassName, classLoader);
		Class parentClass = loadClass(parentFullClassName, classLoader);
		return subClass != null && parentClass != null && ClassUtils.isAssignable(subClass, parentClass);
	}

	/**
	 * Lookup order is the given loader, then this class's loader, then the thread context loader.
	 * The result is null only when all three fail.
	 */
	private static Class loadClass(String fullClassName, ClassLoader classLoader) {
		try {
			return ClassUtil.getClass(classLoader, fullClassName);
		} catch (Throwable e) {
			// 尝试使用默认的类加载器
			return loadClass(fullClassName);
		}
	}
	
	private static Class loadClass(String fullClassName) {
		try {
			return ClassUtil.getClass(defaultLoader, fullClassName);
		} catch (Throwable e) {
			try {
				return ClassUtil.getClass(Thread.currentThread().getContextClassLoader(), fullClassName);
			} catch (Throwable _ignore) {
				return null;
			}
		}
	}
	
	public boolean exists(String fullFilePath) {
		try {
			// A null path makes the File constructor throw, which is caught and reported as false.
			return (new File(fullFilePath)).exists();
		} catch(Exception e) {
			return false;
		}
	}

	public boolean exists(File file) {
		try {
			return file.exists();
		} catch(Exception e) {
			return false;
		}
	}
	
	public boolean exists(URL url) {
		InputStream in = null;
		try {
			in = url.openStream();
			// Reachable means the stream opened. The stream is closed at once and no content is
			// read.
			return in != null;
		} catch (Exception e) {
			return false;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public ServerContext serverContext() {
		return ServerContext.getInstance();
	}
	
	public List<ContributionModel> allContributions() {
		List<ContributionModel> contributions = new ArrayList<ContributionModel> ();
		
		File systemFile = new File(ApplicationContext.getInstance().getApplicationSystemWorkingPath());
		File userFile = new File(ApplicationContext.getInstance().getApplicationUserWorkingPath());
		
		// System contributions are added before user ones, so all system entries come first in the
		// list.
		if(systemFile.exists() && systemFile.isDirectory()){
			// listFiles also returns plain files, but nothing exists beneath a plain file, so
			// those are skipped.
			for (File file :systemFile.listFiles()){
				File manifestFile= new File(file,MANIFEST_NAME);
				if (manifestFile.exists()) {
					// The directory name serves as both the name and the display name.
					ContributionModel model = new ContributionModel(file.getName());
					model.setDisplayName(model.getName());
					model.setSystem(true);
					
					// readManifestFromFile returns null on a read error; the contribution is then
					// listed without version and dependences.
					Manifest manifest = readManifestFromFile(manifestFile);
					if (manifest != null) {
						// Both values come from the main attributes, and an absent attribute gives
						// null.
						model.setCurrentVersion(manifest.getMainAttributes().getValue("Bundle-Version"));
						model.setDependences(manifest.getMainAttributes().getValue("Require-Bundle"));
					}
					
					contributions.add(model);
				}
				
			}
		}
		
		if (userFile.exists() && userFile.isDirectory()) {
			// User contributions are handled the same way but with system set to false.
			for (File file : userFile.listFiles()) {
				File manifestFile = new File(file, MANIFEST_NAME);
				if (manifestFile.exists()) {
					ContributionModel model = new ContributionModel(file.getName());
					model.setDisplayName(model.getName());
					model.setSystem(false);
					
					Manifest manifest = readManifestFromFile(manifestFile);
					if (manifest != null) {
						model.setCurrentVersion(manifest.getMainAttributes().getValue("Bundle-Version"));
						model.setDependences(manifest.getMainAttributes().getValue("Require-Bundle"));
					}
					
					contributions.add(model);
				}
			}
		}
		
		return contributions;
	}

	/**
	 * Returns null, after logging the error, if the file cannot be read or parsed.
	 */
	private static Manifest readManifestFromFile(File propertyFile) {
		Manifest props = null;
		InputStream in = null;
		try {
			in = new FileInputStream(propertyFile);
			props = new Manifest(in);
		} catch (IOException e) {
			log.error("Cannot read the manifest file " + propertyFile, e);
		} finally {
			try {
				// This runs even when opening failed. A null stream then raises an exception here
				// that the empty catch absorbs, and the method still returns null.
				in.close();
			} catch (Exception e) {
			}
		}

		return props;
	}

}
