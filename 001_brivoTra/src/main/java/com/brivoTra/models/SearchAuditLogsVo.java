package com.brivoTra.models;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/**
 * Search of the audit logs: the column filters, and whose logs (all for a super admin).
 */
@Getter
@Setter
public class SearchAuditLogsVo {
	private List<SearchField> searchField;
	private String userName;
	private boolean isSuperAdmin;

	public boolean isIsSuperAdmin() {
		return isSuperAdmin;
	}

	public void setIsSuperAdmin(boolean isSuperAdmin) {
		this.isSuperAdmin = isSuperAdmin;
	}
}
