/*
 * An application name with a flag saying whether it is active.
 */
package com.brivoTra.models;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class ServerStatusVo {
	private String applicationName;
	private boolean active;
}
