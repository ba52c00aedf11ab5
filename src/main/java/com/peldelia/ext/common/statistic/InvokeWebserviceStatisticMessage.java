package com.peldelia.ext.common.statistic;

import com.allavan.common.statistic.StatisticMessage;

public class InvokeWebserviceStatisticMessage extends StatisticMessage {

	private static final long serialVersionUID = -87178720296469628L;
	private String operationName = null;
	private String portName = null;
	private String serviceName = null;
	private String serviceURL = null;
	
	public InvokeWebserviceStatisticMessage(String requestID, String serviceURL,
			String serviceName, String portName, String operationName){
		// The name passed to the superclass is null; getName builds it from the four endpoint
		// fields.
		super(null, "InvokeWebService", requestID);
		this.setServiceURL(serviceURL);
		this.setServiceName(serviceName);
		this.setPortName(portName);
		this.setOperationName(operationName);
	}

	@Override
	public String getName(){
		// The built name is the key for frequency counting, e.g. "URL=u,service=s,port=p,op=o". A
		// null field appears as "null", so calls that differ only in a missing field still share a
		// key.
		StringBuffer buf = new StringBuffer();
		buf.append("URL=");
		buf.append(this.serviceURL);
		buf.append(",service=");
		buf.append(this.serviceName);
		buf.append(",port=");
		buf.append(this.portName);
		buf.append(",op=");
		buf.append(this.operationName);
		
		return buf.toString();
	}
	
	/**
	 * @return the operationName
	 */
	public String getOperationName() {
		return operationName;
	}

	/**
	 * @param operationName the operationName to set
	 */
	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	/**
	 * @return the portName
	 */
	public String getPortName() {
		return portName;
	}

	/**
	 * @param portName the portName to set
	 */
	public void setPortName(String portName) {
		this.portName = portName;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the serviceURL
	 */
	public String getServiceURL() {
		return serviceURL;
	}

	/**
	 * @param serviceURL the serviceURL to set
	 */
	public void setServiceURL(String serviceURL) {
		this.serviceURL = serviceURL;
	}

	@Override
	public int compare(Object obj1, Object obj2) {
		// Equal counts compare as 0, and so do messages of other classes.
		if(obj1 instanceof InvokeWebserviceStatisticMessage && obj2 instanceof InvokeWebserviceStatisticMessage){
			if(((InvokeWebserviceStatisticMessage)obj1).getCount() > ((InvokeWebserviceStatisticMessage)obj2).getCount()){
				return 1;
			}else if(((InvokeWebserviceStatisticMessage)obj1).getCount() == ((InvokeWebserviceStatisticMessage)obj2).getCount()){
				return 0;
			}else{
				return -1;
			}
		}else{
			return 0;
		}
	}
}
