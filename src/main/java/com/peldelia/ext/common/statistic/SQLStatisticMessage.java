/*
 * Statistic message for the "Sql" type, counted by name alone in the frequency table; compare
 * orders two such messages by ascending count and returns 0 when either argument is another class.
 */
package com.peldelia.ext.common.statistic;

import com.allavan.common.statistic.StatisticMessage;

public class SQLStatisticMessage extends StatisticMessage {

	private static final long serialVersionUID = 1934481918808815709L;

	/**
	 * 个数统计的对象是SQL,那么作为唯一标识的字段应该是SQL语句，例如；
	 * select * from USR_EPTLe xample where ID=@ID@ and RES_TYPE=@RES_TYPE@ AND RES_ID LIKE @RES_ID
	 * name就是上面所谓的SQL语句
	 * @param name String
	 */
	public SQLStatisticMessage(String name) {
		super(name, "Sql");
	}
	
	public SQLStatisticMessage(String name, String requestID){
		super(name, "Sql", requestID);
	}

	/**
	 * E.g. counts 7 and 3 give 1, counts 3 and 7 give -1, and equal counts give 0.
	 */
	@Override
	public int compare(Object arg1, Object arg2) {
		if(arg1 instanceof SQLStatisticMessage && arg2 instanceof SQLStatisticMessage){
			if(((SQLStatisticMessage)arg1).getCount() > ((SQLStatisticMessage)arg2).getCount()){
				return 1;
			}else if(((SQLStatisticMessage)arg1).getCount() == ((SQLStatisticMessage)arg2).getCount()){
				return 0;
			}else{
				return -1;
			}
		}else{
			return 0;
		}
	}
}
