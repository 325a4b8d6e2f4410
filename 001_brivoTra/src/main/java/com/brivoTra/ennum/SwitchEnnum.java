package com.brivoTra.ennum;

/**
 * Status of a backup schedule: only started schedules (code 1) are run.
 */
public enum SwitchEnnum {

	START(1, "Start"),
	STOP(0, "Stop");

	private Integer code;

	private String description;

	private SwitchEnnum(Integer code, String description) {
		setCode(code);
		setDescription(description);
	}

	public Integer getCode() {
		return code;
	}

	private void setCode(Integer code) {
		this.code = code;
	}

	public String getDescription() {
		return description;
	}

	private void setDescription(String description) {
		this.description = description;
	}
}
