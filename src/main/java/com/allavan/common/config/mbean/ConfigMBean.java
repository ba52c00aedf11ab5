/*
 * Management interface with load, save, apply and confirm for one model type.
 */
package com.allavan.common.config.mbean;

public interface ConfigMBean<M extends IConfigModel> {
    M load();

    void save(M m);

    void apply(M m);

    void confirm(M m);
}
