package com.allavan.common.muo;

import com.allavan.data.datacontext.UserObject;

/**
 * 自定义登录回调处理器接口</br>
 * 用户可以自行实现本接口以完成对用户登录名的验证
 * 
 */
public interface IUserLoginCallback {

	/**
	 * 验证用户登录信息，如果成功登录则返回一个表示登录用户信息的UserObject对象，
	 * 登录信息非法则需要抛出一个IllegalUserException
	 * 
	 * @param userCredential
	 * @return
	 * @throws IllegalUserException
	 */
	public UserObject login(UserCredential userCredential)
			throws IllegalUserException;

}
