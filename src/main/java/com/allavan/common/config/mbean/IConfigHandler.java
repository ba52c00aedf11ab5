/*
 * Backend contract that Config delegates its load, save and apply calls to.
 */
package com.allavan.common.config.mbean;

public interface IConfigHandler<M extends IConfigModel> {
    M doLoad();

    void doSave(M m);

    void doApply(M m);
}
