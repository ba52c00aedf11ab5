/*
 * Gathers information for log records from the current data context in DataContextManager: the
 * request's unique ID, the current user, the names of the top two contexts on the context stack,
 * and a truncated text form of a context. Pageflow contexts are handled by reflection. A static
 * block looks up a pageflow runtime context class and two of its methods once, and every later use
 * checks that class for null first, skipping the pageflow part when the class could not be loaded.
 * It also builds engine trace logger names and compares log4j levels.
 */
package com.peldelia.common.logging.impl;

import com.allavan.data.datacontext.ContextStack;
import com.allavan.data.datacontext.DataContextManager;
import com.allavan.data.datacontext.IDataContext;
import com.allavan.data.datacontext.IMUODataContext;
import com.allavan.data.datacontext.ISessionMap;
import com.allavan.data.datacontext.IUserObject;
import com.allavan.runtime.resource.ContributionMetaData;
import com.peldelia.ext.common.logging.LoggerContext;

import java.lang.reflect.Method;

import org.apache.log4j.Level;

/**   
 * 描述: 记录日志时所需的信息帮助类,主要负责获得记录日志时所需的关联信息. 
 * 获得使用请求ID,当前用户等相关信息.
 */
public class LoggerInfoHelper {
	private LoggerInfoHelper() {
		
	}
	/**
	 * 最大的长度
	 */
	private static int MAX_LOG_CONTEXT_LENGTH = 5000 ;
	
	private static String PREFIX_ENGINE_TRACE_LOGGER = "engine_trace";

	  /*
	   * pageflow反射使用的方法
	   */
  private static Class PAGEFLOW_CONTEXT_CLASS;
  private static transient Method PAGEFLOW_CONTEXT_ACTION_METHOD;
  private static transient Method PAGEFLOW_FLOW_CONTEXT_METHOD;

  static {
		// The class is loaded without being initialized (the second argument is false), through
		// this class's loader. Any failure is swallowed and leaves the fields null.
		try {
			PAGEFLOW_CONTEXT_CLASS = Class.forName(
					"com.peldelia.engine.core.impl.context.PageflowRuntimeContext",
					false, LoggerInfoHelper.class.getClassLoader());
			PAGEFLOW_CONTEXT_ACTION_METHOD = PAGEFLOW_CONTEXT_CLASS
					.getMethod("getCurrentAction");
			PAGEFLOW_FLOW_CONTEXT_METHOD = PAGEFLOW_CONTEXT_CLASS
					.getMethod("getFlowContext");
		} catch (Exception ignore) {
		}
	}
  /**
   * 获得engine日志记录器的名字,根据上下文和请求来获得
   * @param loggerType 日志类型
   * @return 获得engine日志的名字
   */
  public static String getEngineLoggerName(String loggerType) {
    // The name is built as engine_trace.loggerType, then .contributionName, then .contextQName,
    // with null or empty parts skipped. For example, type flow, contribution c1 and top context
    // p.q give engine_trace.flow.c1.p.q.
    StringBuffer engine = new StringBuffer(PREFIX_ENGINE_TRACE_LOGGER);
    LoggerContext loggerContext = getCurrentLoggerContext();
    engine.append('.').append(loggerType);
    ContributionMetaData meta = DataContextManager.current().getContributionMetaData();
    if (meta != null) {
      String contributionName = meta.getName();
      if (contributionName != null && contributionName.length() > 0) {
        engine.append('.').append(contributionName);
      }
    }
    // The qualified name comes from the top of the context stack through getCurrentLoggerContext.
    // With an empty stack it is never set, so no suffix is added.
    String contextQName = loggerContext.getContextQName();
    if (contextQName != null && contextQName.length() > 0) {
      engine.append('.').append(contextQName);
    }
    return engine.toString();
  }
  
  /**
   * 获得日志记录器的唯一名称,根据请求ID来获得
   */
  public static String getLoggerUniqueID() {
    // The current data context must have a context stack, because getUniqueID is called on it
    // directly.
    return DataContextManager.current().getContextStack().getUniqueID();
  }
  
  /**
   * 获得当前用户信息
   * 若为当前用户空则返回长度为3个的字符串数据
   * @return 返回当前用户数据,顺序为[userIp,userId,userName]
   */
  public static String[] getCurrentUserInfo() {
    try {
    // The user object is looked up in the session context first and then in the MUO data context.
    // Any exception along the way falls through to the empty result.
    ISessionMap sessionMap = DataContextManager.current().getSessionCtx();
    IUserObject userObject = null;
    if (sessionMap != null) {
      userObject = sessionMap.getUserObject();
    }
    if (userObject == null) {
      IMUODataContext muo = DataContextManager.current().getMUODataContext();
      if (muo != null) {
        userObject = muo.getUserObject();
      }
    }
    if (userObject != null) {
      return new String[] { userObject.getUserRemoteIP(), userObject.getUserId(), userObject.getUserName()};
    }
    } catch (Exception ignore) {
      
    }
    // The fallback is an array of three nulls, so callers can index [ip, id, name] without
    // checking the length.
    return new String[3];
  }
  /**
   * 获得上下文XML字符串.长度有限制.
   * @param context 上下文
   */
  public static String getContextXmlString(IDataContext context){
    StringBuffer msg = new StringBuffer();
    msg.append("[@context][" + getContextString(context) + "]");
    // For a pageflow context, the flow context returned by getFlowContext is added as a second
    // truncated section, giving [@context][...][@pageflowContext][...]. If the reflective call
    // fails, only that second section is dropped.
    if (PAGEFLOW_CONTEXT_CLASS != null && PAGEFLOW_CONTEXT_CLASS.isAssignableFrom(context.getClass())) {
      try {
        msg.append("[@pageflowContext][").append(getContextString((IDataContext) PAGEFLOW_FLOW_CONTEXT_METHOD.invoke(context)) + "]");
      } catch (Exception ignore) {
        
      }
    }
    return msg.toString();
  }
  
  private static String getContextString(IDataContext context) {
    // Truncation happens before the newlines are replaced. Each \n and \r becomes a single space,
    // so the length stays the same and the entry stays on one line. A null context becomes the
    // text null.
    String s = subString(String.valueOf(context));
    s = s.replaceAll("\n", " ");
    s = s.replaceAll("\r", " ");
    return s;
  }
  private static String subString(String str) {
    return subString(str, MAX_LOG_CONTEXT_LENGTH);
  }

  private static String subString(String source, int maxLength) {
    // Text shorter than maxLength is returned unchanged. At or above it, the first maxLength
    // characters are kept, so 6000 characters become 5000.
    if (source.length() < maxLength) {
      return source;
    }
    return source.substring(0, maxLength);
  }
  /**
   * 获得当前上下文信息
   * @return 当前信息上下文,当前上下文
   */
  public static LoggerContext getCurrentLoggerContext() {
    LoggerContext logcontext = new LoggerContext();
    ContextStack contextStack = DataContextManager.current().getContextStack();
    // The last element of the stack is taken as the current context and the one before it as the
    // parent. With one element only the current fields are set, and with none the LoggerContext
    // stays empty.
    if (contextStack.size() > 0) {
      IDataContext dataContext = contextStack.get(contextStack.size() - 1);
      if (dataContext != null) {
        String qName = dataContext.getName();
        logcontext.setContextQName(qName);
        //如果是pageflow. 存在pageflow的action名称
        if (PAGEFLOW_CONTEXT_CLASS != null && PAGEFLOW_CONTEXT_CLASS.isAssignableFrom(dataContext.getClass())) {
          try {
            logcontext.setContextActionName((String)PAGEFLOW_CONTEXT_ACTION_METHOD.invoke(dataContext));
          } catch (Exception ignore) {
            
          }
        }
      }
    }
    if (contextStack.size() > 1) {
      IDataContext dataContext = contextStack.get(contextStack.size() - 2);
      if (dataContext != null) {
        logcontext.setContextParentQName(dataContext.getName());
        if (PAGEFLOW_CONTEXT_CLASS != null && PAGEFLOW_CONTEXT_CLASS.isAssignableFrom(dataContext.getClass())) {
          try {
            logcontext.setContextParentActionName((String)PAGEFLOW_CONTEXT_ACTION_METHOD.invoke(dataContext));
          } catch (Exception ignore) {
            
          }
        }
      }
    }
    return logcontext;
  }
  /**
   * 比较两个日志级别的等级,判断r1是否小于等于r2
   * @param r1 日志级1
   * @param r2 日志级2
   * @return boolean r1是否小于等于r2
   */
  public static boolean isLessOrEqual(Level r1 , Level r2){
	// Returns true when r1's integer value is at least r2's. For example, ERROR (40000) against
	// INFO (20000) gives true. A null r1 returns true; otherwise a null r2 returns false.
	if(r1 == null){
		return true;
	}
	if(r2 == null){
		return false;
	}
    if(r1.toInt() >= r2.toInt()){
    	return true;
    }
    return false;
  }
}
