package com.peldelia.common.cache.impl.cluster;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectStreamClass;

import org.jgroups.util.ContextObjectInputStream;

/**
 * 反序列化集群消息的输入流: 先用应用的类加载器解析类(JGroups的线程没有应用的上下文类加载器)，再交给父类.
 */
public class EOSContextObjectInputStream extends ContextObjectInputStream {

	public EOSContextObjectInputStream(InputStream in) throws IOException {
		super(in);
	}

	@Override
	protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
		ClassLoader loader = ClusterUtil.class.getClassLoader();
		if (loader == null) {
			loader = Thread.currentThread().getContextClassLoader();
		}
		if (loader != null) {
			try {
				return Class.forName(desc.getName(), false, loader);
			} catch (ClassNotFoundException ignore) {
				// fall back to the default resolution
			}
		}
		return super.resolveClass(desc);
	}
}
