/*
 * Statistic message for the "Service" type that also carries a method name. StatisticControl2
 * appends the method name to the name when counting frequency, so each method of a service gets
 * its own count. compare orders two such messages by ascending count.
 */
package com.peldelia.ext.common.statistic;

import com.allavan.common.statistic.StatisticMessage;

public class ServiceStatisticMessage extends StatisticMessage {

	private static final long serialVersionUID = -7925404574221434436L;
	
	/**
	 * 服务的名称，例如：script:1/demo.helloworld/HelloWorld
	 * name就是上面的demo.helloworld这一段，所有的服务用这个作为统计的唯一标识
	 * 服务方法的名称，例如该服务的方法：hello_3
	 * methodName = hello_3
	 * 下面的私有变量存放这一个方法的名称
	 */
	private String methodName;

	/**
	 * Leaves methodName null, so the frequency key built by string concatenation is the name
	 * followed by "null".
	 */
	public ServiceStatisticMessage(String name) {
		super(name, "Service");
	}
	
	public ServiceStatisticMessage(String name, String methodName) {
		super(name, "Service");
		this.methodName = methodName;
	}
	
	/**
	 * The three- and four-argument forms also take a request id, and the last one a request IP;
	 * requestID comes before methodName in the parameter order.
	 */
	public ServiceStatisticMessage(String requestName, String requestID, String methodName){
		super(requestName, "Service", requestID);
		this.methodName = methodName;
	}
	
	public ServiceStatisticMessage(String requestName, String requestID, String methodName,
			String requestIP){
		super(requestName, "Service", requestID, requestIP);
		this.methodName = methodName;
	}
	
	/**
	 * @return the methodName
	 */
	public String getMethodName() {
		return this.methodName;
	}

	/**
	 * @param methodName the methodName to set
	 */
	public void setMethodName(String methodName) {
		this.methodName = methodName;
	}

	@Override
	public int compare(Object arg1, Object arg2) {
		if(arg1 instanceof ServiceStatisticMessage && arg2 instanceof ServiceStatisticMessage){
			if(((ServiceStatisticMessage)arg1).getCount() > ((ServiceStatisticMessage)arg2).getCount()){
				return 1;
			}else if(((ServiceStatisticMessage)arg1).getCount() == ((ServiceStatisticMessage)arg2).getCount()){
				return 0;
			}else{
				return -1;
			}
		}else{
			return 0;
		}
	}
}
