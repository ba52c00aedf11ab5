/*
 * Only hands the stream to the JGroups parent class; the way classes are resolved comes entirely
 * from ContextObjectInputStream.
 */
package com.peldelia.common.cache.impl.cluster;

import java.io.IOException;
import java.io.InputStream;

import org.jgroups.util.ContextObjectInputStream;

/**
 * 反序列化集群消息的输入流: 父类先用上下文类加载器解析类，再用本类的类加载器(应用的类加载器，JGroups的线程没有应用的上下文类加载器时).
 */
public class EOSContextObjectInputStream extends ContextObjectInputStream {

	public EOSContextObjectInputStream(InputStream in) throws IOException {
		super(in);
	}
}
