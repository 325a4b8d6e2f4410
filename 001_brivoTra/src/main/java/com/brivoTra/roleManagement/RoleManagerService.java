/*
 * Contract the role REST controller calls to save, fetch, delete, list and count roles, check name
 * duplicates and list unmapped application folders.
 */
package com.brivoTra.roleManagement;

import com.brivoTra.models.Folder;
import com.brivoTra.roleManagement.model.RoleManagerVo;

import java.util.List;

public interface RoleManagerService {
	void saveOrUpdateRole(RoleManagerVo roleManagerVo);
	RoleManagerVo getRole(String roleId);
	/**
	 * Only Boolean.TRUE counts as a completed delete.
	 */
	Boolean deleteRole(String roleId);
	List<RoleManagerVo> getRoleList(Integer skip, Integer limit, String searchRole,String sortField,String sortDirection,Integer totalItems);
	Integer getRoleListCount();
	boolean checkDuplicateRoleByRoleName(String roleName,String roleId);
	List<Folder> getUnmappedApplications(String roleId);
}
