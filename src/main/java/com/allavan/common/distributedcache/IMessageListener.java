/*
 * Callback that receives each message together with the subscription pattern it matched.
 */
package com.allavan.common.distributedcache;

/**
 * 消息的监听类
 */

public interface IMessageListener {

    void onMessage(IMessage message, byte[] pattern);

    
    
}
