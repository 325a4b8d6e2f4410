/*
 * Stores and queries users, user permissions and user role maps in MongoDB through
 * MongoOperations. Name, email, role and list queries add isDeleted != true, which in MongoDB also
 * matches documents without the field. The front-end user lists and counts share frontendUsers(),
 * so a list and its count apply the same name filter.
 */
package com.brivoTra.userManager;

import com.brivoTra.models.UserPermissions;
import com.brivoTra.models.Users;
import com.brivoTra.roleManagement.Entity.RolePermission;
import com.brivoTra.roleManagement.Entity.Roles;

import java.util.List;
import java.util.regex.Pattern;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Sort;
import org.springframework.data.mongodb.core.MongoOperations;
import org.springframework.data.mongodb.core.query.Criteria;
import org.springframework.data.mongodb.core.query.Query;
import org.springframework.data.mongodb.core.query.Update;
import org.springframework.stereotype.Repository;

/**
 * Users, their permissions and role maps in MongoDB. A deleted user is kept with isDeleted=true,
 * so the names of the users it created stay resolvable; the look-ups by name and e-mail skip it.
 */
@Repository
public class UserManagerDaoImpl implements IUserMangerDao {

	@Autowired
	private MongoOperations mongoOperations;

	@Override
	public Users saveUser(Users user) {
		mongoOperations.save(user);
		return user;
	}

	@Override
	public void saveUserPermissions(UserPermissions userPermissions) {
		mongoOperations.save(userPermissions);
	}

	/**
	 * One role map per user: the new map replaces the user's previous one.
	 */
	@Override
	public void saveUserRole(UserRoleMap userRoleMap) {
		// Removing before saving keeps at most one map per userId. Without the removal, a second
		// save would add another document, and getUserRole's findOne would return whichever map
		// the query met first.
		mongoOperations.remove(new Query(Criteria.where("userId").is(userRoleMap.getUserId())), UserRoleMap.class);
		mongoOperations.save(userRoleMap);
	}

	@Override
	public Users getUserByUserId(String userId) {
		// A null id returns null without querying the database.
		if (userId == null) {
			return null;
		}
		return mongoOperations.findOne(new Query(Criteria.where("_id").is(userId)), Users.class);
	}

	@Override
	public Users getUserByUserName(String userName) {
		return findByUsername(userName);
	}

	@Override
	public Users getUserByUserNameEncrpted(String userName) {
		return findByUsername(userName);
	}

	/**
	 * Both name look-ups end here, and so do those that need a match by exact username.
	 */
	public Users findByUsername(String userName) {
		Query query = new Query(Criteria.where("username").is(userName).and("isDeleted").ne(true));
		return mongoOperations.findOne(query, Users.class);
	}

	@Override
	public Users findByEmail(String email) {
		Query query = new Query(Criteria.where("email").is(email).and("isDeleted").ne(true));
		return mongoOperations.findOne(query, Users.class);
	}

	@Override
	public UserPermissions getUserPermissionsByUserId(String userId) {
		return mongoOperations.findOne(new Query(Criteria.where("userId").is(userId)), UserPermissions.class);
	}

	@Override
	public UserRoleMap getUserRole(String userId) {
		return mongoOperations.findOne(new Query(Criteria.where("userId").is(userId)), UserRoleMap.class);
	}

	@Override
	public RolePermission getRolePermission(String roleId) {
		Query query = new Query(Criteria.where("roleId").is(roleId).and("isDeleted").ne(true));
		return mongoOperations.findOne(query, RolePermission.class);
	}

	@Override
	public Roles getIdByName(String roleName) {
		Query query = new Query(Criteria.where("roleName").is(roleName).and("isDeleted").ne(true));
		return mongoOperations.findOne(query, Roles.class);
	}

	@Override
	public List<Users> getApplicationUsers() {
		Query query = new Query(Criteria.where("isDeleted").ne(true).and("isApplication").is(true));
		return mongoOperations.find(query, Users.class);
	}

	@Override
	public List<Users> getUsersByCreatedBy(String createdBy) {
		Query query = new Query(Criteria.where("isDeleted").ne(true).and("createdById").is(createdBy));
		return mongoOperations.find(query, Users.class);
	}

	public List<Users> getUsersByRoleId(List<String> roleIds) {
		// Matches users whose roleIds array shares at least one id with the given list.
		Query query = new Query(Criteria.where("isDeleted").ne(true).and("roleIds").in(roleIds));
		return mongoOperations.find(query, Users.class);
	}

	@Override
	public List<Users> getFrontendUsersByAdmin(int skip, Integer limit, String searchUser) {
		Query query = new Query(frontendUsers(searchUser));
		// Newest first; with skip 20 and limit 10 the call returns the 21st to 30th newest
		// matching users.
		query.with(Sort.by(Sort.Direction.DESC, "createdDate"));
		query.skip(skip);
		query.limit(limit);
		return mongoOperations.find(query, Users.class);
	}

	@Override
	public List<Users> getFrontendUsersByCreatedBy(String createdBy, int skip, Integer limit, String searchUser) {
		// The same filter as the admin list, narrowed to non-admin users created by createdBy. A
		// user whose isAdminUser is missing does not match is(false).
		Query query = new Query(frontendUsers(searchUser).and("isAdminUser").is(false).and("createdById").is(createdBy));
		query.with(Sort.by(Sort.Direction.DESC, "createdDate"));
		query.skip(skip);
		query.limit(limit);
		return mongoOperations.find(query, Users.class);
	}

	/**
	 * The number of users the admin's list holds for the search; skip and limit page the list, not the count.
	 */
	@Override
	public Integer getFrontendUsersCountByAdmin(Integer skip, Integer limit, String searchUser) {
		// Uses the same criteria as getFrontendUsersByAdmin, so the count matches the full result
		// of the list before paging.
		return (int) mongoOperations.count(new Query(frontendUsers(searchUser)), Users.class);
	}

	@Override
	public Integer getFrontendUsersCountByCreatedBy(String createdBy) {
		// Passing null means no name filter, so this counts every front-end non-admin user the
		// creator made.
		Query query = new Query(
				frontendUsers(null).and("isAdminUser").is(false).and("createdById").is(createdBy));
		return (int) mongoOperations.count(query, Users.class);
	}

	@Override
	public void deleteUser(String userId) {
		// A soft delete: the document stays, and every query here with isDeleted != true stops
		// seeing it.
		mongoOperations.updateFirst(new Query(Criteria.where("_id").is(userId)), Update.update("isDeleted", true),
				Users.class);
	}

	/** Users who sign in through the front end (not application accounts), optionally matching a name. */
	private Criteria frontendUsers(String searchUser) {
		// is(false) requires isApplication to be stored as false; documents without the field are
		// left out.
		Criteria criteria = Criteria.where("isDeleted").ne(true).and("isApplication").is(false);
		// A blank search or the literal text "undefined" means no name filter.
		if (searchUser != null && !searchUser.trim().isEmpty() && !searchUser.equals("undefined")) {
			// Pattern.quote makes the search literal, and (?i) makes it case-insensitive. The
			// match is a substring, so "jo" finds "John" and "majo".
			criteria = criteria.and("username").regex("(?i)" + Pattern.quote(searchUser.trim()));
		}
		return criteria;
	}
}
