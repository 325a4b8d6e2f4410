/*
 * Reads and writes role and role-permission documents through MongoOperations. Most lookups
 * exclude documents whose isDeleted flag is true. The frontend listing methods come in pairs: one
 * is scoped to a creator and excludes admin and application roles, and the other covers all
 * non-application roles. Each has a matching count method.
 */
package com.brivoTra.roleManagement;

import com.brivoTra.roleManagement.Entity.RolePermission;
import com.brivoTra.roleManagement.Entity.Roles;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.stereotype.Repository;

@Repository
public class RoleManagerDaoImpl {

	@Autowired
	private MongoOperations mongoOperations;

	public Roles getRoleByRoleId(String RoleId) {
		// ne(true) also matches documents where isDeleted is false or missing, so roles saved
		// without the flag count as live.
		Query query = new Query(Criteria.where("_id").is(RoleId).and("isDeleted").ne(true));

		Roles Role = mongoOperations.findOne(query, Roles.class);

		return Role;
	}

	public RolePermission getRolePermissionsByRoleId(String RoleId) {
		Query query = new Query(Criteria.where("roleId").is(RoleId).and("isDeleted").ne(true));

		RolePermission RolePermissions = mongoOperations.findOne(query, RolePermission.class);
		return RolePermissions;
	}

	/**
	 * save inserts when the id is unset and replaces the whole stored document otherwise; a
	 * generated id is written back into the passed object.
	 */
	public Roles saveRole(Roles role) {
		mongoOperations.save(role);
		return role;
	}

	public RolePermission saveRolePermissions(RolePermission RolePermissions) {
		mongoOperations.save(RolePermissions);
		return RolePermissions;
	}

	public List<Roles> getApplicationRoles() {
		Query query = new Query(Criteria.where("isDeleted").ne(true).and("isApplication").is(true));
		return mongoOperations.find(query, Roles.class);
	}

	public List<Roles> getFrontendRolesByCreatedBy(String createdBy, Integer skip, Integer limit, String searchRole) {
		Query query = null;
		// A null, blank or literal "undefined" search term drops the name filter.
		if (searchRole == null || searchRole.trim().isEmpty() || searchRole.equals("undefined")) {
			query = new Query(Criteria.where("isDeleted").ne(true).and("isApplication").is(false)
					.and("isAdminUser").is(false).and("createdById").is(createdBy));
		} else {
			// Pattern.quote makes the term match literally and (?i) ignores case. The regex is
			// unanchored, so "a.b" matches "XA.By" but not "axb".
			String regexPattern = "(?i)" + Pattern.quote(searchRole);
			query = new Query(Criteria.where("roleName").regex(regexPattern).and("isDeleted").ne(true).and("isApplication").is(false)
						.and("isAdminUser").is(false).and("createdById").is(createdBy));

		}

		// Paging applies after filtering. No sort is set, so page order follows the database's
		// natural order.
		query.skip(skip);
		query.limit(limit);
		return mongoOperations.find(query, Roles.class);
	}

	public List<Roles> getFrontendRolesByAdmin(Integer skip, Integer limit, String searchRole) {
		Query query = null;
		if (searchRole == null || searchRole.trim().isEmpty() || searchRole.equals("undefined")) {
			query = new Query(Criteria.where("isDeleted").ne(true).and("isApplication").is(false));
		} else {
			String regexPattern = "(?i)" + Pattern.quote(searchRole);
			query = new Query(Criteria.where("roleName").regex(regexPattern).and("isDeleted").ne(true).and("isApplication").is(false));

		}

		// Newest first, set before paging: skip 10 with limit 10 returns the 11th to 20th newest
		// matching roles.
		query.with(Sort.by(Sort.Direction.DESC, "createdDate"));
		query.skip(skip);
		query.limit(limit);
		return mongoOperations.find(query, Roles.class);
	}

	public Integer getFrontendRolesCountByCreatedBy(String createdBy) {
		Query query = new Query(Criteria.where("isDeleted").ne(true).and("isApplication").is(false)
				.and("isAdminUser").is(false).and("createdById").is(createdBy));
		// Loads every matching document and returns the list size. The criteria mirror the
		// unsearched branch of getFrontendRolesByCreatedBy, so any search term is ignored.
		return mongoOperations.find(query, Roles.class).size();
	}

	public Integer getFrontendRolesCountByAdmin() {
		Query query = new Query(Criteria.where("isDeleted").ne(true).and("isApplication").is(false));
		return mongoOperations.find(query, Roles.class).size();
	}


	public Roles getRoleByRoleNameAndPassword(String roleName) {
		Query query = new Query(Criteria.where("roleName").is(roleName).and("isDeleted").ne(true).and("isApplication").ne(true));
		return mongoOperations.findOne(query, Roles.class);
	}

	/**
	 * Removes the Roles document whatever its isDeleted flag; the RolePermission document keyed by
	 * this roleId is not touched here.
	 */
	public void deleteRole(String roleId) {
		Query query = new Query(Criteria.where("_id").is(roleId));
		mongoOperations.remove(query, Roles.class);
	}
	
	/**
	 * Given a roleId, that role is excluded, so keeping its own name is not reported as a clash;
	 * without one, any role with the name matches. The match is exact and case-sensitive, and null
	 * means no clash.
	 */
	public Roles getRoleByRoleName(String roleName,String roleId) {
		Query query=null;
		if(roleId !=null) {
			query = new Query(Criteria.where("roleName").is(roleName).and("_id").ne(roleId));
		}else {
			query = new Query(Criteria.where("roleName").is(roleName));
		}
		return mongoOperations.findOne(query,Roles.class);
	}

}
