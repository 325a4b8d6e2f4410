/*
 * Exposes role management over HTTP under /role, handing each request to the role manager service
 * and returning its result as the response body. Only deleteRole shapes its reply, wrapping the
 * service's flag in a delete-response DTO with a message.
 */
package com.brivoTra.roleManagement;

import com.brivoTra.dto.RoleDeleteResponseDTO;
import com.brivoTra.models.Folder;
import com.brivoTra.roleManagement.model.RoleManagerVo;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/role")

public class RoleManagerController {

	@Autowired
	private RoleManagerService service;

	@RequestMapping(value = "/saveOrUpdate", method = RequestMethod.POST)
	public  void saveOrUpdateRole(@RequestBody RoleManagerVo roleManagerVo) {
		service.saveOrUpdateRole(roleManagerVo);
	}
	
	@RequestMapping(value = "/getRole", method = RequestMethod.GET)
	public RoleManagerVo getRole(@RequestParam("roleId") String roleId) {
		return service.getRole(roleId);
	}
	
	@RequestMapping(value = "/deleteRole", method = RequestMethod.GET)
	public ResponseEntity<RoleDeleteResponseDTO> deleteRole(@RequestParam("roleId") String roleId) {
		// Boolean.TRUE.equals treats a null flag like false, so a null from the service yields the
		// failure message rather than an unboxing NullPointerException.
		Boolean deleteFlag =service.deleteRole(roleId);
		if (Boolean.TRUE.equals(deleteFlag)) {
			return ResponseEntity.ok().body(new RoleDeleteResponseDTO(true, "Role deleted successfully"));
		}
		// Both outcomes return HTTP 200, so callers must read the flag in the body to tell a
		// refused delete from a completed one.
		return ResponseEntity.ok().body(new RoleDeleteResponseDTO(false, "Reassign existing users to another role before deleting this user role"));
	}
	
	/**
	 * skip, limit and searchRole are required, so Spring rejects a request lacking any of them
	 * before the service is called; sortField, sortDirection and totalItems may be absent and then
	 * reach the service as null.
	 */
	@RequestMapping(value = "/getRoleList", method = RequestMethod.GET)
	public List<RoleManagerVo> getRoleList(@RequestParam("skip") Integer skip,
			@RequestParam("limit") Integer limit,
			@RequestParam("searchRole") String query,
			@RequestParam(required = false) String sortField,
			@RequestParam(required = false) String sortDirection,
			@RequestParam(required = false) Integer totalItems) {
	    
	    return service.getRoleList(skip, limit, query,sortField,sortDirection,totalItems);
	}
	
	@RequestMapping(value = "/getRoleListCount", method = RequestMethod.GET)
	public Integer getRoleListCount() {
		return service.getRoleListCount();
	}
	
	/**
	 * roleId is optional and reaches the service as null when absent.
	 */
	@RequestMapping(value = "/checkDuplicateRoleName", method = RequestMethod.GET)
	public  boolean checkDuplicateRoleName(@RequestParam("roleName") String roleName,
			@RequestParam(value = "roleId",required = false) String roleId) {
		return service.checkDuplicateRoleByRoleName(roleName, roleId);
	}
	
	/**
	 * Without roleId, the service receives null.
	 */
	@RequestMapping(value = "/getUnmappedApplicationsRole", method = RequestMethod.GET)
	public  List<Folder> getUnmappedApplicationsRole(@RequestParam(value = "roleId",required = false) String roleId) {
		return service.getUnmappedApplications(roleId);
	}
	

}
