package com.allavan.common.config.mbean;

import com.allavan.system.ServerContext;
import com.allavan.system.application.mbean.ContributionModel;

import java.io.File;
import java.net.URL;
import java.util.List;

/**
 * Helper checks for classes, SDO types, files and URLs that report absence as false instead of
 * throwing, plus server and contribution lookups.
 */
public interface SpecialMethodMBean {
	
	/**
	 * 检测系统中是否存在指定的类型
	 * @param sdoClassName 类型全名称，如com.peldelia.mytype
	 * @return true:存在; false:不存在
	 */
	boolean sdoClassPresent(String sdoClassName);
	
	/**
	 * 由当前默认类加载器检测是否存在指定的类型
	 * @param fullClassName 类型全名称，如java.util.List
	 * @return true:存在; false:不存在
	 */
	boolean classPresent(String fullClassName);
	
	/**
	 * 由指定的类加载器检测是否存在指定的类型
	 * @param fullClassName 类型全名称，如java.util.List
	 * @param classLoader 指定的类加载器
	 * @return true:存在; false:不存在
	 */
	boolean classPresent(String fullClassName, ClassLoader classLoader);

	/**
	 * 由当前默认类加载器检测<b>子类</b>类型是否能够赋值给<b>父类</b>类型，相当于instanceof关系
	 * @param subFullClassName 子类型全名称，如java.util.ArrayList
	 * @param parentFullClassName 父类型全名称，如java.util.List
	 * @return true:可以赋值; false:不能赋值
	 */
	boolean classAssignableFrom(String subFullClassName, String parentFullClassName);
	
	/**
	 * 由指定的类加载器类检测<b>子类</b>类型是否能够赋值给<b>父类</b>类型，相当于instanceof关系
	 * @param subFullClassName 子类型全名称，如java.util.ArrayList
	 * @param parentFullClassName 父类型全名称，如java.util.List
	 * @param classLoader 指定的类加载器
	 * @return true:可以赋值; false:不能赋值
	 */
	boolean classAssignableFrom(String subFullClassName, String parentFullClassName, ClassLoader classLoader);
	
	/**
	 * 检测某个文件是否存在
	 * @param fullFilePath 文件全路径，如/aaa/bb.xml
	 * @return true:存在; false:不存在
	 */
	boolean exists(String fullFilePath);
	
	/**
	 * 检测某个文件是否存在
	 * @param file 文件
	 * @return true:存在; false:不存在
	 */
	boolean exists(File file);
	
	/**
	 * 检测某个url是否可访问
	 * @param url URL地址，如classpath:/META-INF/sample-context.xml
	 * @return true:存在; false:不存在
	 */
	boolean exists(URL url);

	ServerContext serverContext();
	
	List<ContributionModel> allContributions();
}
