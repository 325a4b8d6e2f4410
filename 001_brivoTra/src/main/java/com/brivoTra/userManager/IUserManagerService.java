/*
 * User management operations behind UserManagerController: saving, reading, soft-deleting and
 * listing users, plus their roles, unmapped applications and duplicate-name checks. The controller
 * hands its request parameters straight to these methods.
 */
package com.brivoTra.userManager;

import com.brivoTra.models.Folder;
import com.brivoTra.models.UserManagerVo;
import com.brivoTra.roleManagement.model.RoleManagerVo;

import java.util.List;

public interface IUserManagerService {

	void saveOrUpdateUser(UserManagerVo userManagerVo);

	UserManagerVo getUser(String userId);

	void deleteUser(String userId);

	List<UserManagerVo> getUserList(Integer skip, Integer limit, String searchUser, String sortField,
			String sortDirection, Integer totalItems);

	List<UserManagerVo> getUsersByCreatedBy(String createdBy);

	Integer getUserListCount(Integer skip, Integer limit, String searchUser);

	RoleManagerVo getUserRole(String userId);

	UserManagerVo getUserDetail(String userId);

	List<Folder> getUnmappedApplications(String userId);

	/**
	 * The controller passes an empty string for userId when the request omits it.
	 */
	String checkDuplicateUserByUserName(String userName, String email, String userId);
}
