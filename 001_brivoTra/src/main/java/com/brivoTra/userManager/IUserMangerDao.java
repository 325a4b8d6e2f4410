/*
 * MongoDB access to users, their permissions, their role maps and role look-ups, used by the user
 * management service.
 */
package com.brivoTra.userManager;

import com.brivoTra.models.UserPermissions;
import com.brivoTra.models.Users;
import com.brivoTra.roleManagement.Entity.RolePermission;
import com.brivoTra.roleManagement.Entity.Roles;

import java.util.List;

public interface IUserMangerDao {

	Users saveUser(Users user);

	void saveUserPermissions(UserPermissions userPermissions);

	void saveUserRole(UserRoleMap userRoleMap);

	Users getUserByUserId(String userId);

	/**
	 * In UserManagerDaoImpl, this and getUserByUserNameEncrpted run the same query, and both skip
	 * users marked deleted.
	 */
	Users getUserByUserName(String userName);

	Users getUserByUserNameEncrpted(String userName);

	Users findByEmail(String email);

	UserPermissions getUserPermissionsByUserId(String userId);

	UserRoleMap getUserRole(String userId);

	RolePermission getRolePermission(String roleId);

	Roles getIdByName(String roleName);

	List<Users> getApplicationUsers();

	List<Users> getUsersByCreatedBy(String createdBy);

	/**
	 * The skip and limit values page results that are sorted newest first by createdDate.
	 */
	List<Users> getFrontendUsersByAdmin(int skip, Integer limit, String searchUser);

	List<Users> getFrontendUsersByCreatedBy(String createdBy, int skip, Integer limit, String searchUser);

	/**
	 * The implementation counts every matching user; skip and limit do not narrow the count.
	 */
	Integer getFrontendUsersCountByAdmin(Integer skip, Integer limit, String searchUser);

	Integer getFrontendUsersCountByCreatedBy(String createdBy);

	/**
	 * Sets the isDeleted flag on the user instead of removing the document.
	 */
	void deleteUser(String userId);
}
