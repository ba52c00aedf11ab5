/*
 * A map holding login input under fixed keys, handed to a login callback; the typed accessors read
 * and write the userName and password entries, while other entries may be put through the raw map.
 */
package com.allavan.common.muo;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * 
 * 用户信息对象
 * 
 * </p>
 */
@SuppressWarnings("unchecked" )
public class UserCredential extends HashMap implements Serializable, Map {

    public static final String USER_NAME = "userName";

    public static final String PASSWORD = "password";

    public void setUserName(String userName) {
        put(USER_NAME, userName);
    }

    public String getUserName() {
        // Any non-null stored value is returned through toString, so a non-String entry still
        // reads as text; an absent key gives null.
        Object result = get(USER_NAME);
        return result == null ? null : result.toString();
    }

    public void setPassword(String pwd) {
        put(PASSWORD, pwd);
    }

    public String getPassword() {
        Object result = get(PASSWORD);
        return result == null ? null : result.toString();
    }

}
