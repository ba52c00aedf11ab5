/*
 * Unchecked exception a login callback throws to reject a credential; both constructors pass the
 * same fixed error code to the parent.
 */
package com.allavan.common.muo;

import com.allavan.system.exception.EOSRuntimeException;

/**
 * 
 * 非法用户异常
 * 
 */
public class IllegalUserException extends EOSRuntimeException {
    private static final long serialVersionUID = 1l;

    public IllegalUserException() {
        super("12101002");
    }

    public IllegalUserException(String erroInfo) {
        super("12101002", erroInfo);
    }

}
