/*
 * Statistic message for the "Pageflow" type that also carries an action. StatisticControl2 appends
 * the action to the name to form the frequency key, so each name and action pair gets its own
 * count. compare orders two such messages by ascending count and returns 0 for other classes.
 */
package com.peldelia.ext.common.statistic;

import com.allavan.common.statistic.StatisticMessage;

public class PageflowStatisticMessage extends StatisticMessage {

	private static final long serialVersionUID = 4160008271643643493L;
	
	/**
	 * pageflow的名称：例如：
	 * url_pageflows_test1：最后面的test1就是名称
	 */
	private String action;

	/**
	 * The action may be null; with name "orders" and a null action the frequency key becomes
	 * "ordersnull" by string concatenation.
	 */
	public PageflowStatisticMessage(String requestName, String action) {
		super(requestName, "Pageflow");
		this.action = action;
	}
	
	public PageflowStatisticMessage(String requestName, String requestID, String action){
		super(requestName, "Pageflow", requestID);
		this.action = action;
	}
	
	public PageflowStatisticMessage(String requestName, String requestID, String action, 
			String requestIP){
		super(requestName, "Pageflow", requestID, requestIP);
		this.action = action;
	}
	
	/**
	 * @return the action
	 */
	public String getAction() {
		return action;
	}

	/**
	 * @param action the action to set
	 */
	public void setAction(String action) {
		this.action = action;
	}

	@Override
	public int compare(Object arg1, Object arg2) {
		if(arg1 instanceof PageflowStatisticMessage && arg2 instanceof PageflowStatisticMessage){
			if(((PageflowStatisticMessage)arg1).getCount() > ((PageflowStatisticMessage)arg2).getCount()){
				return 1;
			}else if(((PageflowStatisticMessage)arg1).getCount() == ((PageflowStatisticMessage)arg2).getCount()){
				return 0;
			}else{
				return -1;
			}
		}else{
			return 0;
		}
	}
}
