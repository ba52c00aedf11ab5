package com.allavan.common.statistic;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The Class <code>StatisticMessage</code> describes those information as follows 
 * such as name,type,begin time,end time,execute time,execute count
 */
public class StatisticMessage implements Serializable , Comparator<Object> {

    /**
     * <code>serialVersionUID</code> 
     */
    private static final long serialVersionUID = 2505382429467036135L;	

    /**
     * <code>requestID</code> 
     */
	private String requestID;
	/**
     * <code>name</code> 
     */
	private String name;
	/**
     * <code>type</code> 
     */
	private String type;
	/**
     * <code>beginTime</code> 
     */
	private long beginTime;
	/**
     * <code>endTime</code> 
     */
	private long endTime;
	/**
     * <code>count</code> 
     */
	private long count;
    /**
     * <code>elapsedTime</code> 
     */
    private long elapsedTime;
    /**
     * <code>isNotSub</code> 
     */
    private boolean isNotSub;
    /**
     * <code>parent</code> 
     */
    private StatisticMessage parent;
    /**
     * <code>subStatisticMessage</code> 
     */
    private List<StatisticMessage> subStatisticMessage = new ArrayList<StatisticMessage>();
    /**
     * <code>others</code> 
     */
    private Object[] others;
    /**
     * <code>requestIP</code> 
     */
    private String requestIP;
    /** 
     * 得到requestIP 
     *
     * @return requestIP
     */
    public String getRequestIP() {
        return requestIP;
    }

    /** 
     * 设置requestIP 
     *
     * @param requestIP
     */
    public void setRequestIP(String requestIP) {
        this.requestIP = requestIP;
    }

    private long threadId;
    
    /*
     * 当前统计信息是否已经使用堆栈存放过
     */
    private boolean push;
    /*
     * 当前统计信息是否已经出栈过
     */
    private boolean pop;
    
	
    /**
     * Times, counts and parent/child links start at zero, null or empty and are filled in by
     * setters as the call is recorded.
     */
    public StatisticMessage() {
		super();
	}

    public StatisticMessage(String name) {
        super();
        this.name = name;
    }

    public StatisticMessage(String name , String type) {
        super();
        this.name = name;
        this.type = type;
    }
    
    public StatisticMessage(String name , String type, String requestID) {
        super();
        this.name = name;
        this.type = type;
        this.requestID = requestID;
    }
    
    public StatisticMessage(String name , String type, String requestID, String requestIP) {
        super();
        this.name = name;
        this.type = type;
        this.requestID = requestID;
        this.requestIP = requestIP;
    }

    /**
     * The params array is stored as given, so later changes to it by the caller show through
     * getOthers.
     */
    public StatisticMessage(String name , Object[] params) {
        super();
        this.name = name;
        this.others = params;
    }
    
    public StatisticMessage(String name , String type, Object[] params) {
        super();
        this.name = name;
        this.type = type;
        this.others = params;
    }
    
    public StatisticMessage( String name , String type, String requestID , Object[] params) {
        super();
        this.name = name;
        this.type = type;
        this.requestID = requestID;
        this.others = params;
    }
    
    /**
     * Returns the requestID.
     * 
     * @return the requestID
     */
    public String getRequestID() {
        return requestID;
    }
    

    /**
     * Sets the requestID.
     * 
     * @param requestID <code>String</code>
     */
    public void setRequestID(String requestID) {
        this.requestID = requestID;
    }

    /**
     * Returns the name.
     * 
     * @return the name
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name.
     * 
     * @param name <code>String</code>
     */
    public void setName(String name) {
        this.name = name;
    }


    /**
     * Returns the type.
     * 
     * @return the type
     */
    public String getType() {
        return type;
    }

    /**
     * Sets the type.
     * 
     * @param type <code>String</code>
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns the beginTime.
     * 
     * @return the beginTime
     */
    public long getBeginTime() {
        return beginTime;
    }

    /**
     * Sets the beginTime.
     * 
     * @param beginTime <code>long</code>
     */
    public void setBeginTime(long beginTime) {
        this.beginTime = beginTime;
    }

    /**
     * Returns the endTime.
     * 
     * @return the endTime
     */
    public long getEndTime() {
        return endTime;
    }

    /**
     * Sets the endTime.
     * 
     * @param endTime <code>long</code>
     */
    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    /**
     * Returns the count.
     * 
     * @return the count
     */
    public long getCount() {
        return count;
    }

    /**
     * Sets the count.
     * 
     * @param count <code>long</code>
     */
    public void setCount(long count) {
        this.count = count;
    }

    /**
     * Returns the parent.
     * 获取父节点的统计对象，如果当前统计对象为根节点，父节点为null
     * @return the parent
     */
    public StatisticMessage getParent() {
        return parent;
    }

    /**
     * Sets the parent.
     * 设置父节点的统计对象
     * @param parent <code>StatisticMessage</code>
     */
    public void setParent(StatisticMessage parent) {
        this.parent = parent;
    }
    
    /**
     * Returns the subStatisticMessage.
     * 获取所有子节点的统计对象
     * @return the subStatisticMessage
     */
    public List<StatisticMessage> getSubStatisticMessage() {
        return subStatisticMessage;
    }

    /**
     * Sets the subStatisticMessage.
     * 设置所有子节点的统计对象
     * @param subStatisticMessage <code>List<StatisticMessage></code>
     */
    public void setSubStatisticMessage(List<StatisticMessage> subStatisticMessage) {
        // Replaces the child list outright; passing null makes a later addSubStatisticMessage
        // throw NullPointerException.
        this.subStatisticMessage = subStatisticMessage;
    }

    /**
     * Derived from the two stamps, e.g. begin 1000 and end 1250 give 250; it is negative if
     * endTime was never set but beginTime was.
     */
    public long getExecuteTime() {
	    return endTime - beginTime;
	}
	
    public Object[] getOthers() {
        return others;
    }

    public void setOthers(Object[] others) {
        this.others = others;
    }

    /**
     * 将子统计对象增加到集合中
     * 
     * @param message <code>StatisticMessage</code>
     */
    public void addSubStatisticMessage(StatisticMessage message) {
        subStatisticMessage.add(message);
    }

    public boolean isNotSub() {
        return isNotSub;
    }

    public void setNotSub(boolean isNotSub) {
        this.isNotSub = isNotSub;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    public void setElapsedTime(long elapsedTime) {
        this.elapsedTime = elapsedTime;
    }

    /**
     * 比较函数,按照执行总数进行比较
     */
    public int compare(Object arg1, Object arg2) {
        // Orders by count ascending; equal counts compare as equal.
        if(arg1 instanceof StatisticMessage && arg2 instanceof StatisticMessage){
            if(((StatisticMessage)arg1).getCount() > ((StatisticMessage)arg2).getCount())
                return 1;
            else if(((StatisticMessage)arg1).getCount() == ((StatisticMessage)arg2).getCount())
                return 0;
            else
                return -1;
        }
        // Any pair where either argument is not a StatisticMessage, including null, compares as
        // equal.
        return 0;
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

	/**
	 * Push and pop flags record whether this message has already gone onto and come off the
	 * collector stack.
	 */
	public boolean isPush() {
		return push;
	}

	public void setPush(boolean push) {
		this.push = push;
	}

	public boolean isPop() {
		return pop;
	}

	public void setPop(boolean pop) {
		this.pop = pop;
	}
    
}
