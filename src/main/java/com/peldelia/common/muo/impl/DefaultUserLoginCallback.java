/*
 * Turns a login credential into a user object. With no credential it returns the portal virtual
 * user from the custom object provider. Otherwise it builds a new UserObject named after the
 * credential's user name, with a newly generated ID and the credential set as its attributes.
 */
package com.peldelia.common.muo.impl;

import com.allavan.common.muo.IUserLoginCallback;
import com.allavan.common.muo.IllegalUserException;
import com.allavan.common.muo.UserCredential;
import com.allavan.common.muo.VirtualUserObjectTypes;
import com.allavan.data.datacontext.UserObject;
import com.peldelia.ext.common.muo.CustomObjectProviderProvider;
import com.peldelia.ext.data.sdo.DataUtil;

/**   
 * 描述: 默认用户登陆回调类
 * 
 * <ul>
 * <li>1.若用户凭证为空,返回一个门户用户信息,<br>
 * 由 {@linkplain CustomObjectProviderProvider#getProvider} 提供的虚拟用户</li>
 * <li>2.若用户凭证不为空,构造一个用户信息并返回<br>
 * {@linkplain UserObject#setUserId} 用户ID 由 DataUtil.createID() 生成<br>
 * {@linkplain UserObject#setUserName} 用户名称为此凭证中的用户名<br>
 * {@linkplain UserObject#setAttributes} 设置用户信息属性
 * </li>
 * </ul>
 */
public class DefaultUserLoginCallback implements IUserLoginCallback {

  @SuppressWarnings("deprecation")
  public UserObject login(UserCredential credential) throws IllegalUserException {
    
    if (credential == null) { //若凭证为空,返回一个门户虚拟用户
      return (UserObject)CustomObjectProviderProvider.getProvider().getVirtualUserObject(VirtualUserObjectTypes.PORTAL_USER);
    }
    UserObject userObject = new UserObject();
    
    userObject.setUserName(credential.getUserName());
    // A new ID is generated on every login, so the same user name logging in twice gets two
    // different user IDs.
    userObject.setUserId(DataUtil.createID());
    userObject.setAttributes(credential);
    return userObject;
  }

}
