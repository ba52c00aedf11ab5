/*
 * Serializable message that carries a raw body and its channel as byte arrays.
 */
package com.allavan.common.distributedcache;

import java.io.Serializable;

/**
 * 消息的接口类
 */

public interface IMessage extends  Serializable{

    byte[] getBody();

    byte[] getChannel();

    
}
