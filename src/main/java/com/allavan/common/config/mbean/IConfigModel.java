package com.allavan.common.config.mbean;

import java.io.Serializable;

/**
 * 《MBeans Specification 9.6 Model MBeans》 中规定"the ModelMBeanInfo information must be [Serializable]"<br/>
 */
public interface IConfigModel extends Serializable {

}
