/*
 * REST endpoints under /user that pass each request straight to IUserManagerService and return its
 * result as the response body. None of the methods checks or transforms a parameter itself, so
 * validation and access rules live in the service and in the security setup.
 */
package com.brivoTra.userManager;

import com.brivoTra.models.Folder;
import com.brivoTra.models.UserManagerVo;
import com.brivoTra.roleManagement.model.RoleManagerVo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/user")
public class UserManagerController {

	@Autowired
	private IUserManagerService service;

	/**
	 * The same body serves both create and update; the service decides which one applies.
	 */
	@RequestMapping(value = "/saveOrUpdate", method = RequestMethod.POST)
	public void saveOrUpdateUser(@RequestBody UserManagerVo userManagerVo) {
		service.saveOrUpdateUser(userManagerVo);
	}

	@RequestMapping(value = "/getUser", method = RequestMethod.GET)
	public UserManagerVo getUser(@RequestParam("userId") String userId) {
		return service.getUser(userId);
	}

	/**
	 * Deletion is mapped to GET, so a plain link or a repeated GET request also triggers it.
	 */
	@RequestMapping(value = "/deleteUser", method = RequestMethod.GET)
	public void deleteUser(@RequestParam("userId") String userId) {
		service.deleteUser(userId);
	}

	/**
	 * skip, limit and searchUser are required, and a request missing any of them is rejected by
	 * Spring before the service runs. sortField, sortDirection and totalItems may be null.
	 */
	@RequestMapping(value = "/getUserList", method = RequestMethod.GET)
	public List<UserManagerVo> getUserList(@RequestParam("skip") Integer skip,
			@RequestParam("limit") Integer limit,
			@RequestParam("searchUser") String searchUser,
			@RequestParam(required = false) String sortField,
			@RequestParam(required = false) String sortDirection,
			@RequestParam(required = false) Integer totalItems) {
		return service.getUserList(skip, limit, searchUser, sortField, sortDirection, totalItems);
	}

	@RequestMapping(value = "/getUsersByCreatedBy", method = RequestMethod.GET)
	public List<UserManagerVo> getUsersByCreatedBy(@RequestParam("createdBy") String createdBy) {
		return service.getUsersByCreatedBy(createdBy);
	}

	/**
	 * Only searchUser is required here; skip and limit may reach the service as null.
	 */
	@RequestMapping(value = "/getUserListCount", method = RequestMethod.GET)
	public Integer getUserListCount(@RequestParam(required = false) Integer skip,
			@RequestParam(required = false) Integer limit,
			@RequestParam("searchUser") String searchUser) {
		return service.getUserListCount(skip, limit, searchUser);
	}

	@RequestMapping(value = "/getUserRole", method = RequestMethod.GET)
	public RoleManagerVo getUserRole(@RequestParam("userId") String userId) {
		return service.getUserRole(userId);
	}

	@RequestMapping(value = "/getUserDetail", method = RequestMethod.GET)
	public UserManagerVo getUserDetail(@RequestParam("userId") String userId) {
		return service.getUserDetail(userId);
	}

	/**
	 * userId is optional and reaches the service as null when absent.
	 */
	@RequestMapping(value = "/getUnmappedApplications", method = RequestMethod.GET)
	public List<Folder> getUnmappedApplications(@RequestParam(value = "userId", required = false) String userId) {
		return service.getUnmappedApplications(userId);
	}

	/**
	 * An absent userId arrives as an empty string rather than null, and email may be null.
	 */
	@RequestMapping(value = "/checkDuplicateUserName", method = RequestMethod.GET)
	public String checkDuplicateUserName(@RequestParam("userName") String userName,
			@RequestParam(value = "email", required = false) String email,
			@RequestParam(value = "userId", required = false, defaultValue = "") String userId) {
		return service.checkDuplicateUserByUserName(userName, email, userId);
	}
}
