/*
 * Statistic message for the "Bizflow" type: each constructor passes the given name, and optionally
 * a request id and IP, to StatisticMessage with that fixed type, and compare orders two such
 * messages by ascending count.
 */
package com.peldelia.ext.common.statistic;

import com.allavan.common.statistic.StatisticMessage;

public class BizflowStatisticMessage extends StatisticMessage {

	private static final long serialVersionUID = -87178720296469628L;

	/**
	 * 个数统计的对象是bizflow,那么作为唯一标识的字段应该是bizflow的名称，例如；
	 * io.bizflow.1.0.bfd.bfd:上面的name就是这个名称
	 * @param name String
	 */
	public BizflowStatisticMessage(String name) {
		super(name, "Bizflow");
	}
	
	/**
	 * Adds the request id to the superclass state; the next constructor adds the request IP as
	 * well.
	 */
	public BizflowStatisticMessage(String name, String requestID){
		super(name, "Bizflow", requestID);
	}
	
	public BizflowStatisticMessage(String name, String requestID, String requestIP){
		super(name, "Bizflow", requestID, requestIP);
	}

	@Override
	public int compare(Object arg1, Object arg2) {
		// Orders by count only; other argument types compare as equal.
		if(arg1 instanceof BizflowStatisticMessage && arg2 instanceof BizflowStatisticMessage){
			if(((BizflowStatisticMessage)arg1).getCount() > ((BizflowStatisticMessage)arg2).getCount()){
				return 1;
			}else if(((BizflowStatisticMessage)arg1).getCount() == ((BizflowStatisticMessage)arg2).getCount()){
				return 0;
			}else{
				return -1;
			}
		}else{
			return 0;
		}
	}
}
