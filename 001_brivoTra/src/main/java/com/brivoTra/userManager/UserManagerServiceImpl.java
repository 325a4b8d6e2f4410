/*
 * Manages front-end user accounts through the user DAO: saveOrUpdateUser writes a Users record,
 * then its UserPermissions document and a UserRoleMap, and getUser and getUserDetail read them
 * back into a UserManagerVo, with getUserDetail also OR-ing in every mapped role's flags. The
 * listing and count methods scope results to the logged-in user from LoginUserContextHolder:
 * admins see all front-end users, and other users see only the ones they created.
 * getUnmappedApplications builds an application and folder tree that the current user may grant,
 * marking what a target user already holds. The authority strings on Users come from the
 * permission flags here and, for roles, from RoleManagerServiceImpl.
 */
package com.brivoTra.userManager;

import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.models.Applications;
import com.brivoTra.models.Folder;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.UserManagerVo;
import com.brivoTra.models.UserPermissions;
import com.brivoTra.models.Users;
import com.brivoTra.roleManagement.Entity.RolePermission;
import com.brivoTra.roleManagement.Entity.Roles;
import com.brivoTra.roleManagement.RoleManagerServiceImpl;
import com.brivoTra.roleManagement.model.RoleManagerVo;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class UserManagerServiceImpl implements IUserManagerService {
	/**
	 * Logs only the application-id matches found while building the checked folder tree.
	 */
	private static final Logger log = LoggerFactory.getLogger(UserManagerServiceImpl.class);

	/**
	 * Main store for users, permission documents, role maps and role permissions; every read and
	 * write in this class except file-group lookups goes through it.
	 */
	@Autowired
	private IUserMangerDao iUserMangerDao;

	/**
	 * Used only to load the file groups (folders) of each application user when the full
	 * application list is built.
	 */
	@Autowired
	private IDocumentViewerDao iDocumentViewerDao;

	/**
	 * Role service whose getRoleRolesBasedOnPermissions turns a role's flags into authority
	 * strings that are appended to the user's roles.
	 */
	@Autowired
	private RoleManagerServiceImpl impl;


	/**
	 * Creates the user when userId is null, otherwise loads and overwrites the stored one. The
	 * steps run in a fixed order: save the user first so its generated _id exists, then the
	 * permissions and role map keyed by that id, and finally a re-save of the user for each mapped
	 * role with the merged authority list.
	 */
	@Override
	public void saveOrUpdateUser(UserManagerVo userManagerVo) {

		// Taken straight from the roleId of each entry in the VO's role map; an absent map gives
		// an empty list rather than null.
		List<String> extractedRoleIds = extractRoleIds(userManagerVo);
		Users user = new Users();

		// ✅ Fetch existing user
		if (userManagerVo.getUserId() != null) {
			// Loading the stored record keeps fields this method never sets, such as the creator
			// and creation date, on an update.
			user = iUserMangerDao.getUserByUserId(userManagerVo.getUserId());
		}

		// ✅ Set user details
		user.setIsAdminUser(false);
		// Together with the line above, every user saved here is stored as a non-admin,
		// non-application account, even when an existing record had other values.
		user.setIsApplication(false);
		user.setUsername(userManagerVo.getUserName());
		user.setPassword(userManagerVo.getPassword());
		user.setEmail(userManagerVo.getEmail());
		// Initial authority list from the VO flags only; the role loop further down replaces it
		// with this list plus each role's authorities.
		user.setRoles(getUserRolesBasedOnPermissions(userManagerVo));
		user.setIsDeleted(false);
		// Creator id, name and timestamp are stamped only on creation, so updates keep the
		// original values loaded from the store.
		if (userManagerVo.getUserId() == null) {
			user.setCreatedById(LoginUserContextHolder.getAppUserID()); // Assuming logged-in user is the creator
			user.setCreatedByName(LoginUserContextHolder.getAppUserName()); // Assuming logged-in user is the creator
			user.setCreatedDate(LocalDateTime.now()); // Set creation timestamp
		}
		user.setRoleIds(extractedRoleIds);

		// Hashes only when the VO says the password changed; otherwise the value copied from the
		// VO above is stored as is, so an update must carry back the stored hash (getUser returns
		// it in the password field).
		BCryptPasswordEncoder passwordEncoder = new BCryptPasswordEncoder();
		if (userManagerVo.getIsPasswordChanged()) {
			user.setPassword(passwordEncoder.encode(userManagerVo.getPassword()));
		} else {
			// ✅ Keep the supplied password as is when it's not changed
			user.setPassword(user.getPassword());
		}

		// ✅ Save user to database
		user = iUserMangerDao.saveUser(user);

		// Reuses the user's existing permissions document when there is one, so an update changes
		// it rather than adding a second document for the same user id.
		UserPermissions userPermissions = iUserMangerDao.getUserPermissionsByUserId(user.get_id().toString());
		if (userPermissions == null) {
			userPermissions = new UserPermissions();
		}
		userPermissions.setUserId(user.get_id().toString());
		// ✅ Set user permission flags
		userPermissions.setShowDeleteOption(userManagerVo.getShowDeleteOption());
		userPermissions.setShowDownloadOption(userManagerVo.getShowDownloadOption());
		userPermissions.setShowFileExplorer(userManagerVo.getShowFileExplorer());
		userPermissions.setShowMailOption(userManagerVo.getShowMailOption());
		userPermissions.setShowPrintOption(userManagerVo.getShowPrintOption());
		userPermissions.setShowUploadOption(userManagerVo.getShowUploadOption());
		userPermissions.setShowUserManger(userManagerVo.getShowUserManger());
		userPermissions.setShowViewOption(userManagerVo.getShowViewOption());
		userPermissions.setShowAnnotations(userManagerVo.getShowAnnotations());
		userPermissions.setShowDashboard(userManagerVo.getShowDashboard());
		userPermissions.setTemplates(userManagerVo.getTemplates());
		userPermissions.setImportfile(userManagerVo.getImportfile());
		userPermissions.setVersions(userManagerVo.getVersions());
		userPermissions.setDocuments(userManagerVo.getDocuments());
		userPermissions.setDocumentlock(userManagerVo.getDocumentlock());
		userPermissions.setDocumentunlock(userManagerVo.getDocumentunlock());
		userPermissions.setShowBackup(userManagerVo.getShowBackup());
		userPermissions.setShowAppend(userManagerVo.getShowAppend());
		userPermissions.setShowEditOption(userManagerVo.getShowEditOption());
		userPermissions.setShowMoveOption(userManagerVo.getShowMoveOption());
		userPermissions.setShowViewLogOption(userManagerVo.getShowViewLogOption());
		userPermissions.setShowOrgDownload(userManagerVo.getShowOrgDownload());
		userPermissions.setShowBulkUpload(userManagerVo.getShowBulkUpload());
		userPermissions.setShowOcrContentDownload(userManagerVo.getShowOcrContentDownload());
		userPermissions.setShowShareOption(userManagerVo.getShowShareOption());

		// ✅ Set mapped applications if available
		List<Applications> mappedApplications = userManagerVo.getMappedApplications();
		// Every supplied application is flagged checked before it is stored; these are the VO's
		// own objects, so the caller's list is changed too. An absent list is stored as empty
		// rather than null.
		if (mappedApplications != null) {
			mappedApplications.forEach(applications -> applications.setChecked(true));
			userPermissions.setMappedApplications(mappedApplications);
		} else {
			userPermissions.setMappedApplications(new ArrayList<>());
		}

		// ✅ Save user roles properly
		UserRoleMap userRoleMap = new UserRoleMap();
		ArrayList<String> roleIds = new ArrayList<>();
		ArrayList<String> roleNames = new ArrayList<>();

		// Role ids for the UserRoleMap are resolved by looking each role up by name, not taken
		// from the VO's roleId, so this list can differ from extractedRoleIds if the two disagree.
		if (userManagerVo.getUserRoleMap() != null) {
			for (RoleManagerVo obj : userManagerVo.getUserRoleMap()) {
				Roles roles = this.iUserMangerDao.getIdByName(obj.getRoleName());
				roleIds.add(roles.get_id().toString());
				roleNames.add(obj.getRoleName());
			}
		}

		userRoleMap.setRoleIds(roleIds);
		userRoleMap.setRoleName(roleNames);
		userRoleMap.setUserId(user.get_id().toString());
		// The role map is built from a new object each time, carrying only the ids, names and user
		// id collected above.
		iUserMangerDao.saveUserRole(userRoleMap);
		userPermissions.setMappedUserRole(userManagerVo.getUserRoleMap() != null ? userManagerVo.getUserRoleMap() : new ArrayList<>());

		// ✅ Save user permissions
		iUserMangerDao.saveUserPermissions(userPermissions);
		// Recomputed from the VO flags so that role authorities are appended to a fresh list.
		// Example: file explorer and view set gives [FILE_MANGER_PAGE, FILE_MANAGER_VIEW]; one
		// mapped role with only upload then adds that role's strings, and the user is saved with
		// the combined list.
		List<String> allRoles = getUserRolesBasedOnPermissions(userManagerVo);
		for (RoleManagerVo role : userPermissions.getMappedUserRole()) {
			// Each role's stored flags are looked up by the VO's roleId and copied onto the role
			// entry, so the role service builds authorities from stored values rather than from
			// what the client sent.
			RolePermission roleVa = this.iUserMangerDao.getRolePermission(role.getRoleId());
			role.setShowFileExplorer(roleVa.getShowFileExplorer());
			role.setShowUploadOption(roleVa.getShowUploadOption());
			role.setShowViewOption(roleVa.getShowViewOption());
			role.setShowDeleteOption(roleVa.getShowDeleteOption());
			role.setShowUserManger(roleVa.getShowUserManger());
			role.setImportfile(roleVa.getImportfile());
			role.setMappedApplications(roleVa.getMappedApplications());

			// Authorities accumulate across roles, and the user is saved once per role; with no
			// mapped roles the loop never runs and the first save stands.
			allRoles.addAll(impl.getRoleRolesBasedOnPermissions(role));
			user.setRoles(allRoles);
			iUserMangerDao.saveUser(user);
		}

	}

	/**
	 * Returns the roleId of every role-map entry in order, duplicates and nulls included.
	 */
	private List<String> extractRoleIds(UserManagerVo userManagerVo) {
		if (userManagerVo.getUserRoleMap() == null) {
			return new ArrayList<>();
		}
		return userManagerVo.getUserRoleMap().stream().map(RoleManagerVo::getRoleId)
				.collect(java.util.stream.Collectors.toList());
	}

	/**
	 * Builds the edit view of one user by id: the basic fields always, and the flags, applications
	 * and role list only when a permissions document exists. The password field holds the stored
	 * value, which saveOrUpdateUser expects back when the password is unchanged.
	 */
	@Override
	public UserManagerVo getUser(String userId) {

		UserManagerVo userManagerVo = new UserManagerVo();

		Users user = iUserMangerDao.getUserByUserId(userId); // fetch user

		userManagerVo.setUserId(userId); // setting userId
		userManagerVo.setUserName(user.getUsername()); // setting username
		userManagerVo.setPassword(user.getPassword());
		userManagerVo.setEmail(user.getEmail());

		// Without a permissions document every flag stays at the UserManagerVo default and the
		// role map is left unset.
		UserPermissions userPermissions = iUserMangerDao.getUserPermissionsByUserId(userId);
		if (userPermissions != null) {

			userManagerVo.setMappedApplications(userPermissions.getMappedApplications());
			userManagerVo.setShowDeleteOption(userPermissions.getShowDeleteOption());
			userManagerVo.setShowDownloadOption(userPermissions.getShowDownloadOption());
			userManagerVo.setShowFileExplorer(userPermissions.getShowFileExplorer());
			userManagerVo.setShowMailOption(userPermissions.getShowMailOption());
			userManagerVo.setShowPrintOption(userPermissions.getShowPrintOption());
			userManagerVo.setShowUploadOption(userPermissions.getShowUploadOption());
			userManagerVo.setShowUserManger(userPermissions.getShowUserManger());
			userManagerVo.setShowViewOption(userPermissions.getShowViewOption());
			userManagerVo.setShowAnnotations(userPermissions.getShowAnnotations());
			userManagerVo.setShowDashboard(userPermissions.getShowDashboard());
			userManagerVo.setTemplates(userPermissions.getTemplates());
			userManagerVo.setImportfile(userPermissions.getImportfile());
			userManagerVo.setVersions(userPermissions.getVersions());
			userManagerVo.setDocuments(userPermissions.getDocuments());
			userManagerVo.setShowBackup(userPermissions.getShowBackup());
			userManagerVo.setDocumentlock(userPermissions.getDocumentlock());
			userManagerVo.setDocumentunlock(userPermissions.getDocumentunlock());
			userManagerVo.setShowAppend(userPermissions.getShowAppend());
			userManagerVo.setShowMoveOption(userPermissions.getShowMoveOption());
			userManagerVo.setShowEditOption(userPermissions.getShowEditOption());
			userManagerVo.setShowViewLogOption(userPermissions.getShowViewLogOption());
			userManagerVo.setShowOcrContentDownload(userPermissions.getShowOcrContentDownload());
			userManagerVo.setShowOrgDownload(userPermissions.getShowOrgDownload());
			userManagerVo.setShowBulkUpload(userPermissions.getShowBulkUpload());
			userManagerVo.setShowShareOption(userPermissions.getShowShareOption());

			// An empty or null stored role list is returned as an immutable empty list, so callers
			// can iterate without a null check but must not add to it.
			List<RoleManagerVo> roleManagerVos = userPermissions.getMappedUserRole();
			userManagerVo.setUserRoleMap(
					CollectionUtils.isEmpty(roleManagerVos) ? Collections.emptyList() : roleManagerVos);

		}

		return userManagerVo;
	}

	/**
	 * Delegates entirely to the DAO; the permissions document and role map are not touched here.
	 */
	@Override
	public void deleteUser(String userId) {

		iUserMangerDao.deleteUser(userId);

	}


	/**
	 * Returns one page of users visible to the logged-in user. With a usable sort field and
	 * direction it fetches up to totalItems matches from offset 0, sorts and pages them in memory;
	 * otherwise the DAO pages directly with skip and limit in its own order.
	 */
	@Override
	public List<UserManagerVo> getUserList(Integer skip, Integer limit, String searchUser, String sortField,
			String sortDirection, Integer totalItems) {
		List<UserManagerVo> vos = new ArrayList<>();

		// The logged-in user decides the scope: admins list all front-end users, and others list
		// only users whose creator id is their own.
		Users user = iUserMangerDao
				.getUserByUserId(LoginUserContextHolder.getAppUserID());

		// The client can send empty or "undefined" for an unset sort, so both values are checked
		// for those before the in-memory sort is used.
		if (sortField != null && !sortField.isEmpty() && !sortField.equals("undefined") && 
				sortDirection != null && !sortDirection.isEmpty() && !sortDirection.equals("undefined")) {


			// Fetch all users
			List<Users> users;
			if (user.getIsAdminUser()) {
				users = iUserMangerDao.getFrontendUsersByAdmin(0, totalItems, searchUser);
			} else {
				users = iUserMangerDao.getFrontendUsersByCreatedBy(user.get_id().toString(), 0, totalItems, searchUser);
			}

			// Define the comparator
			Comparator<Users> comparator = Comparator.comparing(u -> {
				// Keys are compared as lower-cased strings; an unknown sortField maps every user
				// to "", and since a sorted ordered stream is stable, the fetched order is kept.
				switch (sortField) {
				case "userName":
					return u.getUsername().toLowerCase();
				case "createdBy":
					return u.getCreatedByName().toLowerCase();
				case "createdDate":
					return u.getCreatedDate().toString();
				default:
					return "";
				}
			});

			// Apply sorting direction
			if ("desc".equalsIgnoreCase(sortDirection)) {
				// Any direction other than "desc", ignoring case, sorts ascending.
				comparator = comparator.reversed();
			}

			// Sort the list
			users = users.stream().sorted(comparator).collect(Collectors.toList());

			// Apply pagination
			int start = Math.min(skip, users.size());
			// Clamping both ends keeps subList in range. Example: 25 users, skip 20, limit 10
			// gives start 20, end 25 and five users; skip 30 gives start 25, end 25 and an empty
			// page.
			int end = Math.min(skip + limit, users.size());
			List<Users> paginatedUsers = users.subList(start, end);

			// Convert to UserManagerVo
			for (Users obj : paginatedUsers) {
				UserManagerVo vo = new UserManagerVo();
				vo.setUserId(obj.get_id().toString());
				vo.setUserName(obj.getUsername());
				vo.setEmail(obj.getEmail());

				// The creator's name is shown from a fresh lookup by creator id, one DAO call per
				// listed user, while the createdBy sort above uses the stored createdByName.
				Users createdByUser = iUserMangerDao.getUserByUserId(obj.getCreatedById());
				if (createdByUser != null) {
					vo.setCreatedBy(createdByUser.getUsername());
				}
				if (obj.getCreatedDate() != null) {
					vo.setCreatedDate(obj.getCreatedDate().toString());
				}
				vos.add(vo);
			}
		} else {
			// Unsorted path: the DAO applies skip, limit and the search text itself, and the
			// results are mapped the same way as in the sorted path.
			List<Users> users;
			if (user.getIsAdminUser()) {
				users = iUserMangerDao.getFrontendUsersByAdmin(skip, limit, searchUser);
			} else {
				users = iUserMangerDao.getFrontendUsersByCreatedBy(user.get_id().toString(), skip, limit, searchUser);
			}

			for (Users obj : users) {
				UserManagerVo vo = new UserManagerVo();
				vo.setUserId(obj.get_id().toString());
				vo.setUserName(obj.getUsername());
				vo.setEmail(obj.getEmail());

				Users createdby = iUserMangerDao.getUserByUserId(obj.getCreatedById());
				if (createdby != null) {
					vo.setCreatedBy(createdby.getUsername());
				}
				if (obj.getCreatedDate() != null) {
					vo.setCreatedDate(obj.getCreatedDate().toString());
				}
				vos.add(vo);

			}

		}

		return vos;
	}

	/**
	 * Maps every user created by the given id to a small VO with only id, name and creator.
	 */
	@Override
	public List<UserManagerVo> getUsersByCreatedBy(String createdBy) {

		List<Users> users = iUserMangerDao.getUsersByCreatedBy(createdBy);
		List<UserManagerVo> userVos = new ArrayList<>();

		for (Users user : users) {
			UserManagerVo vo = new UserManagerVo();
			vo.setUserId(user.get_id().toString()); // Setting UserId
			vo.setUserName(user.getUsername()); // Setting UserName
			// The creator field receives the argument as passed, an id, not the creator's user
			// name as in getUserList.
			vo.setCreatedBy(createdBy); // Setting CreatedBy

			userVos.add(vo); // Adding to list
		}

		return userVos; // Returning final list
	}

	/**
	 * Count for the pagination of getUserList, scoped the same way by the logged-in user's admin
	 * flag.
	 */
	@Override
	public Integer getUserListCount(Integer skip, Integer limit, String searchUser) {

		Users user = iUserMangerDao.getUserByUserId(LoginUserContextHolder.getAppUserID());
		if (user.getIsAdminUser()) {

			return iUserMangerDao.getFrontendUsersCountByAdmin(skip, limit, searchUser);
		} else {

			// The non-admin count uses only the creator id, without the skip, limit and search
			// text that the admin count receives.
			return iUserMangerDao.getFrontendUsersCountByCreatedBy(user.get_id().toString());

		}

	}

	/**
	 * Flattens a user's role map into a single RoleManagerVo; with several roles each pass
	 * overwrites the fields, so the result holds the last name and the flags of the last role id.
	 */
	@Override
	public RoleManagerVo getUserRole(String userId) {

		RoleManagerVo roleManagerVo = new RoleManagerVo();

		// Fetch UserRoleMap
		UserRoleMap roleMap = iUserMangerDao.getUserRole(userId);

		// Setting Role Name
		for (String roleName : roleMap.getRoleName()) {
			roleManagerVo.setRoleName(roleName);
		}

		// Fetching role details for each roleId
		for (String roleId : roleMap.getRoleIds()) {
			// Permissions are read per role id from the stored map, not from the user's
			// permissions document.
			RolePermission roleVa = iUserMangerDao.getRolePermission(roleId);
			roleManagerVo.setRoleId(roleVa.getRoleId());
			roleManagerVo.setMappedApplications(roleVa.getMappedApplications());
			roleManagerVo.setShowDeleteOption(roleVa.getShowDeleteOption());
			roleManagerVo.setShowDownloadOption(roleVa.getShowDownloadOption());
			roleManagerVo.setShowFileExplorer(roleVa.getShowFileExplorer());
			roleManagerVo.setShowMailOption(roleVa.getShowMailOption());
			roleManagerVo.setShowPrintOption(roleVa.getShowPrintOption());
			roleManagerVo.setShowUploadOption(roleVa.getShowUploadOption());
			roleManagerVo.setShowUserManger(roleVa.getShowUserManger());
			roleManagerVo.setShowViewOption(roleVa.getShowViewOption());
			roleManagerVo.setShowAnnotations(roleVa.getShowAnnotations());
			roleManagerVo.setShowDashboard(roleVa.getShowDashboard());
			roleManagerVo.setTemplates(roleVa.getTemplates());
			roleManagerVo.setImportfile(roleVa.getImportfile());
			roleManagerVo.setVersions(roleVa.getVersions());
			roleManagerVo.setDocuments(roleVa.getDocuments());
			roleManagerVo.setShowBackup(roleVa.getShowBackup());
			roleManagerVo.setDocumentlock(roleVa.getDocumentlock());
			roleManagerVo.setDocumentunlock(roleVa.getDocumentunlock());
			roleManagerVo.setShowAppend(roleVa.getShowAppend());
			roleManagerVo.setShowMoveOption(roleVa.getShowMoveOption());
			roleManagerVo.setShowEditOption(roleVa.getShowEditOption());
			roleManagerVo.setShowViewLogOption(roleVa.getShowViewLogOption());

		}

		return roleManagerVo;

	}

	/**
	 * Despite the parameter name, the lookup is by user name; an unknown name returns an empty VO
	 * instead of null.
	 */
	@Override
	public UserManagerVo getUserDetail(String userId) {
		UserManagerVo userManagerVo = new UserManagerVo();

		// Fetch user details based on username
		Users user = iUserMangerDao.getUserByUserName(userId);
		if (user == null) {
			// Handle case where user is not found
			return userManagerVo; // Returning empty Vo
		}

		userManagerVo.setUserId(user.get_id().toString()); // setting userId
		userManagerVo.setUserName(user.getUsername()); // setting username
		userManagerVo.setPassword(user.getPassword());
		userManagerVo.setEmail(user.getEmail());

		// Fetch user permissions
		UserPermissions userPermissions = iUserMangerDao.getUserPermissionsByUserId(user.get_id().toString());
		if (userPermissions != null) {
			userManagerVo.setMappedApplications(userPermissions.getMappedApplications());
			userManagerVo.setShowDeleteOption(userPermissions.getShowDeleteOption());
			userManagerVo.setShowDownloadOption(userPermissions.getShowDownloadOption());
			userManagerVo.setShowFileExplorer(userPermissions.getShowFileExplorer());
			userManagerVo.setShowMailOption(userPermissions.getShowMailOption());
			userManagerVo.setShowPrintOption(userPermissions.getShowPrintOption());
			userManagerVo.setShowUploadOption(userPermissions.getShowUploadOption());
			userManagerVo.setShowUserManger(userPermissions.getShowUserManger());
			userManagerVo.setShowViewOption(userPermissions.getShowViewOption());
			userManagerVo.setShowAnnotations(userPermissions.getShowAnnotations());
			userManagerVo.setShowDashboard(userPermissions.getShowDashboard());
			userManagerVo.setTemplates(userPermissions.getTemplates());
			userManagerVo.setImportfile(userPermissions.getImportfile());
			userManagerVo.setVersions(userPermissions.getVersions());
			userManagerVo.setDocuments(userPermissions.getDocuments());
			userManagerVo.setShowBackup(userPermissions.getShowBackup());
			userManagerVo.setDocumentlock(userPermissions.getDocumentlock());
			userManagerVo.setDocumentunlock(userPermissions.getDocumentunlock());
			userManagerVo.setShowAppend(userPermissions.getShowAppend());
			userManagerVo.setShowMoveOption(userPermissions.getShowMoveOption());
			userManagerVo.setShowEditOption(userPermissions.getShowEditOption());
			userManagerVo.setShowViewLogOption(userPermissions.getShowViewLogOption());
			userManagerVo.setShowOcrContentDownload(userPermissions.getShowOcrContentDownload());
			userManagerVo.setShowOrgDownload(userPermissions.getShowOrgDownload());
			userManagerVo.setShowBulkUpload(userPermissions.getShowBulkUpload());
			userManagerVo.setShowShareOption(userPermissions.getShowShareOption());

			// Handling user role map
			List<RoleManagerVo> roleManagerVos = userPermissions.getMappedUserRole();
			userManagerVo.setUserRoleMap(
					CollectionUtils.isEmpty(roleManagerVos) ? Collections.emptyList() : roleManagerVos);
		}

		// If user has mapped roles, merge in the role permissions
		if (userPermissions != null && !CollectionUtils.isEmpty(userPermissions.getMappedUserRole())) {
			for (RoleManagerVo role : userPermissions.getMappedUserRole()) {
				RolePermission roleVa = iUserMangerDao.getRolePermission(role.getRoleId());

				// Set permissions based on role permissions
				userManagerVo.setShowFileExplorer(userManagerVo.getShowFileExplorer() || roleVa.getShowFileExplorer());
				userManagerVo.setShowUserManger(userManagerVo.getShowUserManger() || roleVa.getShowUserManger());
				userManagerVo.setShowViewOption(userManagerVo.getShowViewOption() || roleVa.getShowViewOption());
				userManagerVo.setShowDeleteOption(userManagerVo.getShowDeleteOption() || roleVa.getShowDeleteOption());
				userManagerVo.setShowUploadOption(userManagerVo.getShowUploadOption() || roleVa.getShowUploadOption());
				userManagerVo
						.setShowDownloadOption(userManagerVo.getShowDownloadOption() || roleVa.getShowDownloadOption());
				userManagerVo.setShowPrintOption(userManagerVo.getShowPrintOption() || roleVa.getShowPrintOption());
				userManagerVo.setShowMailOption(userManagerVo.getShowMailOption() || roleVa.getShowMailOption());
				userManagerVo.setShowAnnotations(userManagerVo.getShowAnnotations() || roleVa.getShowAnnotations());
				userManagerVo.setShowDashboard(userManagerVo.getShowDashboard() || roleVa.getShowDashboard());
				userManagerVo.setShowBackup(userManagerVo.getShowBackup() || roleVa.getShowBackup());
				userManagerVo.setImportfile(userManagerVo.getImportfile() || roleVa.getImportfile());
				userManagerVo.setTemplates(userManagerVo.getTemplates() || roleVa.getTemplates());
				userManagerVo.setVersions(userManagerVo.getVersions() || roleVa.getVersions());
				userManagerVo.setDocuments(userManagerVo.getDocuments() || roleVa.getDocuments());
				userManagerVo.setDocumentlock(userManagerVo.getDocumentlock() || roleVa.getDocumentlock());
				userManagerVo.setDocumentunlock(userManagerVo.getDocumentunlock() || roleVa.getDocumentunlock());
				userManagerVo.setShowAppend(userManagerVo.getShowAppend() || roleVa.getShowAppend());
				userManagerVo.setShowMoveOption(userManagerVo.getShowMoveOption() || roleVa.getShowMoveOption());
				userManagerVo.setShowEditOption(userManagerVo.getShowEditOption() || roleVa.getShowEditOption());
				userManagerVo.setShowViewLogOption(userManagerVo.getShowViewLogOption() || roleVa.getShowViewLogOption());
				userManagerVo.setShowOrgDownload(userManagerVo.getShowOrgDownload() || roleVa.getShowOrgDownload());
				userManagerVo.setShowBulkUpload(userManagerVo.getShowBulkUpload() || roleVa.getShowBulkUpload());
				userManagerVo.setShowOcrContentDownload(
						userManagerVo.getShowOcrContentDownload() || roleVa.getShowOcrContentDownload());
				userManagerVo.setShowShareOption(userManagerVo.getShowShareOption() || roleVa.getShowShareOption());
			}
		}

		return userManagerVo;
	}

	/**
	 * Returns the applications the logged-in user can grant as a folder tree. For an existing
	 * target user, folders that user already holds carry their stored checked state; for null or
	 * the "add_user" marker, the tree is returned without target-user marks.
	 */
	@Override
	public List<Folder> getUnmappedApplications(String userId) {

		String currentuserId = LoginUserContextHolder.getAppUserID();

		// The source list is what the current session's user may see, not the target user's own
		// applications.
		List<Applications> application_List = getUserMappedAllApplications(currentuserId); // getting MappedApplications
		if (userId != null && !userId.equals("add_user")) { //checking userId exists to get user folder
			UserPermissions userPermissions = iUserMangerDao.getUserPermissionsByUserId(userId);
			if (userPermissions != null && userPermissions.getMappedApplications() != null) {
				List<Applications> unmapped = new ArrayList<>(); //to set all the mapped and unmapped folder
				for (Applications application : application_List) { //loop the file_group/Application
					// Applications are matched by id when deciding whether they are mapped, but
					// the inner loop below pairs them by name, so both must agree for checked
					// marks to carry over.
					if (userPermissions.getMappedApplications().stream().noneMatch(
							a -> a.getApplicationId().equals(application.getApplicationId()))) { //No match case condition to check the folder is Unmapped
						unmapped.add(application);
					} else {
						for (Applications mapApp : userPermissions.getMappedApplications()) { // loop to check mapped and unmapped folder for particular user
							if (mapApp.getApplicationName().equals(application.getApplicationName())) { //checking FileGroup/Application is mapped
								for (Folder mapFolder : mapApp.getFolder()) {
									// For each folder the target user holds, the folder with the
									// same id in the source application takes its checked state,
									// and the marks are copied down its subfolders; the list is
									// updated in place.
									for (int i = 0; i < application.getFolder().size(); i++) {
										if (mapFolder.getFolderid().equals(application.getFolder().get(i).getFolderid())) {
											Folder fol = application.getFolder().get(i);
											fol.setChecked(mapFolder.getChecked());
											if (application.getFolder().get(i).getSubfolders() != null) {
												checkSubFolder(application.getFolder().get(i).getSubfolders(),
														mapFolder.getSubfolders()); // ---->Set all the folder/SubFolder which is checked
											}
											fol.setSubfolders(application.getFolder().get(i).getSubfolders());
											List<Folder> folders = application.getFolder();
											folders.set(i, fol);
											application.setFolder(folders);
										}
									}
								}
							}
						}
						// Despite the list's name, mapped applications are added here too, so the
						// result holds every source application with the marks applied.
						unmapped.add(application);
					}
				}
				// The top-level checked flag is then set per application from the target user's
				// mapped list.
				return getFolderStructure(unmapped, userPermissions.getMappedApplications()); 
			} else {
				return getFolderStructure(application_List); // no mapped permissions for the user
			}
		} else { // userId is null or "add_user"
			return getFolderStructure(application_List);
		}
	}

	/**
	 * Wraps each application as a top-level Folder whose id and name are the application's and
	 * whose subfolders are its folders. Ids are matched against the mapped list ignoring case; if
	 * several match, the last match's checked value wins, and with no match the flag stays at the
	 * Folder default.
	 */
	public List<Folder> getFolderStructure(List<Applications> getFolderStructure, List<Applications> mappedApplications) {

		List<Folder> folders = new ArrayList<>();

		for (Applications application : getFolderStructure) {
			Folder folder = new Folder();
			if (mappedApplications != null) {

				for (Applications mappedApplication : mappedApplications) {

					if (application.getApplicationId().equalsIgnoreCase(mappedApplication.getApplicationId())) {
						log.info("Application id match with mapped application id: {}", mappedApplication.getApplicationId());
						folder.setChecked(mappedApplication.getChecked());

					}
				}
			}
			folder.setFolderid(application.getApplicationId());
			folder.setFolderName(application.getApplicationName());
			folder.setSubfolders(application.getFolder());
			folders.add(folder);
		}
		return folders;
	}

	/**
	 * Walks the mapped tree and, for each folder id, finds the first folder in the other list with
	 * the same id, copies its checked flag and recurses into both subfolder lists. Null lists,
	 * null entries and null ids are skipped, and folders with no counterpart are left unchanged.
	 */
	private void checkSubFolder(List<Folder> unMappedFolders, List<Folder> mappedFolders) { // set all the sub,subfolder which is checked. 
		if (unMappedFolders != null && mappedFolders != null) {
			for (Folder fol : mappedFolders) {
				if (fol != null && fol.getFolderid() != null) {

					Folder unMapped = unMappedFolders.stream()
							.filter(a -> a != null && a.getFolderid() != null && a.getFolderid().equals(fol.getFolderid())).findFirst().orElse(null);

					if (unMapped != null) {
						unMapped.setChecked(fol.getChecked());
						if (unMapped.getSubfolders() != null && fol.getSubfolders() != null) {
							checkSubFolder(unMapped.getSubfolders(), fol.getSubfolders());
						}
					}
				}
			}
		}
	}

	// convert applications to the folder structure
	private List<Folder> getFolderStructure(List<Applications> applicationList) {

		List<Folder> folders = new ArrayList<>();
		for (Applications application : applicationList) {
			Folder folder = new Folder();
			folder.setFolderid(application.getApplicationId());
			folder.setFolderName(application.getApplicationName());
			folder.setSubfolders(application.getFolder());
			folder.setChecked(application.getChecked());
			folders.add(folder);
		}

		return folders;
	}

	/**
	 * Returns an error message for the first clash found, or null when both values are free. The
	 * user name is checked before the email, so if both clash only the user name message is
	 * returned. A record matching userId is the user being edited and is not a clash; userId must
	 * be non-null, and an empty string means a new user.
	 */
	@Override
	public String checkDuplicateUserByUserName(String userName, String email, String userId ) {
		Users duplicateUser = null;

		// Check if the username already exists
		duplicateUser = iUserMangerDao.getUserByUserName(userName);
		if (duplicateUser != null) {
			if (!userId.isEmpty() && duplicateUser.get_id().toString().equals(userId)) {
				// If the user is updating themselves, allow it
			} else {
				return "UserName already exists";
			}
		}

		// Check if the email already exists
		duplicateUser = iUserMangerDao.findByEmail(email);
		if (duplicateUser != null) {
			if (!userId.isEmpty() && duplicateUser.get_id().toString().equals(userId)) {
				// If the user is updating themselves, allow it
			} else {
				return "Email id already exists";
			}
		}

		return null;
	}

	/**
	 * Maps permission flags to authority strings, with null counting as false. Both the upload and
	 * import flags add FILE_MANAGER_UPLOAD, so it can appear twice; for example, upload plus
	 * import gives [FILE_MANAGER_UPLOAD, FILE_MANAGER_UPLOAD].
	 */
	private List<String> getUserRolesBasedOnPermissions(UserManagerVo userManagerVo) {
		List<String> roles = new ArrayList<>();

		if (Boolean.TRUE.equals(userManagerVo.getShowFileExplorer()))
			roles.add("FILE_MANGER_PAGE");
		if (Boolean.TRUE.equals(userManagerVo.getShowUploadOption()))
			roles.add("FILE_MANAGER_UPLOAD");
		if (Boolean.TRUE.equals(userManagerVo.getShowViewOption()))
			roles.add("FILE_MANAGER_VIEW");
		if (Boolean.TRUE.equals(userManagerVo.getShowDeleteOption()))
			roles.add("FILE_MANAGER_DELETE");
		if (Boolean.TRUE.equals(userManagerVo.getShowUserManger()))
			roles.add("USER_MANAGER");
		if (Boolean.TRUE.equals(userManagerVo.getImportfile()))
			roles.add("FILE_MANAGER_UPLOAD");

		return roles;
	}

	// fetch application and file_group details for all application users
	private List<Applications> getMappedAllApplications() {
		// Each application user becomes one Applications entry: its _id is the application id, its
		// user name is the application name, and its file groups are the folders.
		List<Applications> applications = new ArrayList<>();
		List<Users> users = iUserMangerDao.getApplicationUsers(); // get application users
		for (Users user : users) {
			Applications app = new Applications();
			app.setApplicationId(user.get_id().toString());
			app.setApplicationName(user.getUsername());
			List<Folder> folder = iDocumentViewerDao.getListFileGroup(user.get_id().toString());
			app.setFolder(folder);
			applications.add(app);
		}
		return applications;
	}

	// fetch application and file_groups details
	private List<Applications> getUserMappedAllApplications(String userid) {
		// The admin check uses the logged-in user, while the permissions are those of the userid
		// argument; getUnmappedApplications passes the logged-in id, so the two coincide there.
		Users user = iUserMangerDao
				.getUserByUserId(LoginUserContextHolder.getAppUserID());
		UserPermissions userPermission = iUserMangerDao.getUserPermissionsByUserId(userid);
		// A non-admin with stored mapped applications gets those plus the applications of their
		// roles; admins and users without mapped applications get every application user's entry.
		if (userPermission != null && userPermission.getMappedApplications() != null
				&& Boolean.FALSE.equals(user.isAdminUser)) {
			List<Applications> applications = new ArrayList<>(userPermission.getMappedApplications());

			for (RoleManagerVo role : userPermission.getMappedUserRole()) {
				RolePermission rolePermission = iUserMangerDao.getRolePermission(role.getRoleId());
				if (rolePermission.getMappedApplications() != null) {
					// Role applications are added only when no entry already in the list has the
					// same id, ignoring case, so an application reachable both directly and
					// through a role, or through two roles, appears once.
					applications.addAll(rolePermission.getMappedApplications().stream().filter(
							app -> applications.stream().noneMatch(a -> a.getApplicationId().equalsIgnoreCase(app.getApplicationId())))
							.collect(Collectors.toList()));
				}
			}
			return applications;
		} else {
			return getMappedAllApplications();
		}
	}

	/**
	 * Replaces the autowired user DAO; every method above uses whichever instance was set last.
	 */
	public void setUserMangerDao(IUserMangerDao userMangerDao) {
		this.iUserMangerDao = userMangerDao;
	}

}
