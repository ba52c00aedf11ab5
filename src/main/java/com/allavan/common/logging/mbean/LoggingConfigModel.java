package com.allavan.common.logging.mbean;

import com.allavan.common.config.mbean.IConfigModel;

/**
 * Model of the logging configuration (group IsPrintContext). A null flag means the key is not
 * configured.
 */
public class LoggingConfigModel implements IConfigModel {

	private static final long serialVersionUID = 1L;

	/**
	 * Boxed rather than boolean so an unset key can be told apart from false. Unboxing a null flag
	 * throws NullPointerException.
	 */
	private Boolean sysPrintContextFlag;

	private Boolean enginePrintContextFlag;

	public Boolean getSysPrintContextFlag() {
		return sysPrintContextFlag;
	}

	public void setSysPrintContextFlag(Boolean sysPrintContextFlag) {
		this.sysPrintContextFlag = sysPrintContextFlag;
	}

	public Boolean getEnginePrintContextFlag() {
		return enginePrintContextFlag;
	}

	public void setEnginePrintContextFlag(Boolean enginePrintContextFlag) {
		this.enginePrintContextFlag = enginePrintContextFlag;
	}
}
