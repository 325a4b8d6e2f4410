/*
 * Manages roles for a document system: saving a role with its permission flags and
 * application/folder mappings, reading them back, deleting, listing with search, sort and paging,
 * and building the application-and-folder tree shown when editing a role. Each role is stored as
 * two records. A Roles entry holds the name, the creator and a list of authority strings derived
 * from the flags. A RolePermission entry, keyed by the role's id text, holds the flags and the
 * mapped applications. The folder tree starts from the applications visible to the logged-in user,
 * overlays the checked state stored on the role being edited, and wraps each application as a
 * top-level Folder.
 */
package com.brivoTra.roleManagement;

import com.brivoTra.dao.IDocumentViewerDao;
import com.brivoTra.models.Applications;
import com.brivoTra.models.Folder;
import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.UserPermissions;
import com.brivoTra.models.Users;
import com.brivoTra.roleManagement.Entity.RolePermission;
import com.brivoTra.roleManagement.Entity.Roles;
import com.brivoTra.roleManagement.model.RoleManagerVo;
import com.brivoTra.userManager.IUserMangerDao;
import com.brivoTra.userManager.UserManagerDaoImpl;

import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.access.AccessDeniedException;
import org.springframework.stereotype.Service;
import org.springframework.util.CollectionUtils;

@Service
public class RoleManagerServiceImpl implements RoleManagerService{
	
	private static final Logger log = LoggerFactory.getLogger(RoleManagerServiceImpl.class);

	/**
	 * Role and role-permission persistence; the two records are read and written separately
	 * through it.
	 */
	@Autowired
	private RoleManagerDaoImpl roleManagerDao;
	
	/**
	 * Used for user lookups: the users holding a role, and the user record of a role's creator.
	 */
	@Autowired
	private UserManagerDaoImpl userManagerDao;
	
	/**
	 * Source of user permissions, role permissions and application users for the folder tree.
	 */
	@Autowired
	private IUserMangerDao iUserMangerDao;
	
	/**
	 * Supplies the folder list of each application user when the current user has no permission
	 * record.
	 */
	@Autowired 
	private IDocumentViewerDao iDocumentViewerDao;	
	
	/**
	 * With a roleId the stored role is loaded and overwritten; without one a fresh role gets the
	 * current user as creator and the current time. The role must be saved before the permission
	 * record, because that record is keyed by the saved role's id text.
	 */
	@Override
	public void saveOrUpdateRole(RoleManagerVo roleManagerVo) {
		Roles role = new Roles();
		if(roleManagerVo.getRoleId() != null) {
			role = roleManagerDao.getRoleByRoleId(roleManagerVo.getRoleId());
		}
		// These are set on every save, so updating a role also clears its deleted flag.
		role.setIsApplication(false);
		role.setRoleName(roleManagerVo.getRoleName());
		// Authority strings are recomputed from the flags on every save, so unticking a flag
		// removes its authority.
		role.setRoles(getRoleRolesBasedOnPermissions(roleManagerVo));
		role.setIsDeleted(false);
		if(roleManagerVo.getRoleId() == null) {
			role.setCreatedById(LoginUserContextHolder.getAppUserID());
			role.setCreatedByName(LoginUserContextHolder.getAppUserName());
			role.setCreatedDate(LocalDateTime.now());
		}
		role = roleManagerDao.saveRole(role);
		
		
		RolePermission rolePermissions = roleManagerDao.getRolePermissionsByRoleId(role.get_id().toString());
		// A role without a permission record gets a new one; otherwise the existing record is
		// updated, so each save keeps one record per role.
		if(rolePermissions == null) {
			rolePermissions = new RolePermission();
		}
		rolePermissions.setRoleId(role.get_id().toString());
		rolePermissions.setShowDeleteOption(roleManagerVo.getShowDeleteOption());
		rolePermissions.setShowDownloadOption(roleManagerVo.getShowDownloadOption());
		rolePermissions.setShowFileExplorer(roleManagerVo.getShowFileExplorer());
		rolePermissions.setShowMailOption(roleManagerVo.getShowMailOption());
		rolePermissions.setShowPrintOption(roleManagerVo.getShowPrintOption());
		rolePermissions.setShowUploadOption(roleManagerVo.getShowUploadOption());
		rolePermissions.setShowUserManger(roleManagerVo.getShowUserManger());
		rolePermissions.setShowViewOption(roleManagerVo.getShowViewOption());
	
		rolePermissions.setShowAnnotations(roleManagerVo.getShowAnnotations());
		rolePermissions.setShowDashboard(roleManagerVo.getShowDashboard());
		rolePermissions.setTemplates(roleManagerVo.getTemplates());
		rolePermissions.setImportfile(roleManagerVo.getImportfile());
		rolePermissions.setVersions(roleManagerVo.getVersions());
		rolePermissions.setDocuments(roleManagerVo.getDocuments());
		rolePermissions.setDocumentlock(roleManagerVo.getDocumentlock());
		rolePermissions.setDocumentunlock(roleManagerVo.getDocumentunlock());
		rolePermissions.setShowBackup(roleManagerVo.getShowBackup());
		rolePermissions.setShowAppend(roleManagerVo.getShowAppend());
		rolePermissions.setShowEditOption(roleManagerVo.getShowEditOption());
		rolePermissions.setShowMoveOption(roleManagerVo.getShowMoveOption());
		rolePermissions.setShowViewLogOption(roleManagerVo.getShowViewLogOption());
		rolePermissions.setShowOrgDownload(roleManagerVo.getShowOrgDownload());
		rolePermissions.setShowBulkUpload(roleManagerVo.getShowBulkUpload());
		rolePermissions.setShowOcrContentDownload(roleManagerVo.getShowOcrContentDownload());
		rolePermissions.setShowShareOption(roleManagerVo.getShowShareOption());
		
		// Every submitted application is marked checked before storage; a null list is stored as
		// empty so readers always get a list.
		if(roleManagerVo.getMappedApplications() != null) {
			roleManagerVo.getMappedApplications().stream().forEach(applications ->{
				applications.setChecked(true);
			});
			rolePermissions.setMappedApplications(roleManagerVo.getMappedApplications());;
		}else {
			rolePermissions.setMappedApplications(new ArrayList<Applications>());;
		}
		
		roleManagerDao.saveRolePermissions(rolePermissions);
	}

	/**
	 * Copies the role name and, if a permission record exists, all flags and mapped applications
	 * into a view object; without that record only the id and name are filled.
	 */
	@Override
	public RoleManagerVo getRole(String roleId) {
		RoleManagerVo UserManagerVo = new RoleManagerVo();
		
		Roles role = roleManagerDao.getRoleByRoleId(roleId);
		UserManagerVo.setRoleId(roleId);
		UserManagerVo.setRoleName(role.getRoleName());
		
		RolePermission rolePermission = roleManagerDao.getRolePermissionsByRoleId(roleId);
		if(rolePermission != null) {
			UserManagerVo.setMappedApplications(rolePermission.getMappedApplications());
			UserManagerVo.setShowDeleteOption(rolePermission.getShowDeleteOption());
			UserManagerVo.setShowDownloadOption(rolePermission.getShowDownloadOption());
			UserManagerVo.setShowFileExplorer(rolePermission.getShowFileExplorer());
			UserManagerVo.setShowMailOption(rolePermission.getShowMailOption());
			UserManagerVo.setShowPrintOption(rolePermission.getShowPrintOption());
			UserManagerVo.setShowUploadOption(rolePermission.getShowUploadOption());
			UserManagerVo.setShowUserManger(rolePermission.getShowUserManger());
			UserManagerVo.setShowViewOption(rolePermission.getShowViewOption());
			
			UserManagerVo.setShowAnnotations(rolePermission.getShowAnnotations());
			UserManagerVo.setShowDashboard(rolePermission.getShowDashboard());
			UserManagerVo.setTemplates(rolePermission.getTemplates());
			UserManagerVo.setImportfile(rolePermission.getImportfile());
			UserManagerVo.setVersions(rolePermission.getVersions());
			UserManagerVo.setDocuments(rolePermission.getDocuments());
			UserManagerVo.setShowBackup(rolePermission.getShowBackup());
			UserManagerVo.setDocumentlock(rolePermission.getDocumentlock());
			UserManagerVo.setDocumentunlock(rolePermission.getDocumentunlock());
			UserManagerVo.setShowAppend(rolePermission.getShowAppend());
			UserManagerVo.setShowMoveOption(rolePermission.getShowMoveOption());
			UserManagerVo.setShowEditOption(rolePermission.getShowEditOption());
			UserManagerVo.setShowViewLogOption(rolePermission.getShowViewLogOption());
			UserManagerVo.setShowOcrContentDownload(rolePermission.getShowOcrContentDownload());
			UserManagerVo.setShowOrgDownload(rolePermission.getShowOrgDownload());
			UserManagerVo.setShowBulkUpload(rolePermission.getShowBulkUpload());
			UserManagerVo.setShowShareOption(rolePermission.getShowShareOption());	
		}
		return UserManagerVo;
	}

	/**
	 * The role is deleted only when no user holds it; the returned flag is true when it was
	 * deleted and false when users still hold it.
	 */
	@Override
	public Boolean deleteRole(String roleId) throws AccessDeniedException{
		List<Users> users = userManagerDao.getUsersByRoleId(Collections.singletonList(roleId));
		Boolean deleteFlag = CollectionUtils.isEmpty(users);
		if(Boolean.TRUE.equals(deleteFlag)) {
			roleManagerDao.deleteRole(roleId);	
			log.info("User role deleted successfully.....");
		}
		return deleteFlag;
	}

	/**
	 * Takes one of two paths. With a usable sort field and direction, the first totalItems
	 * matching roles are fetched, sorted in memory and then cut to the skip/limit window.
	 * Otherwise the DAO pages directly and the order is whatever it returns. A null or empty
	 * value, or the literal text undefined, for either sort parameter selects the unsorted path.
	 */
	@Override
	public List<RoleManagerVo> getRoleList(Integer skip, Integer limit, String searchRole, String sortField,
			String sortDirection, Integer totalItems) {
		List<RoleManagerVo> vos =new ArrayList<>();
		if(sortField != null && !sortField.isEmpty() && !sortField.equals("undefined") && sortDirection != null && !sortDirection.isEmpty() && !sortDirection.equals("undefined")) {
			    // Fetch all roles from the database
		        List<Roles> roles = roleManagerDao.getFrontendRolesByAdmin(0, totalItems, searchRole);
		        // Define comparator for sorting
		        Comparator<Roles> comparator = Comparator.comparing(u -> {
		            // Keys are compared as text. Names and creator names are lower-cased so case
		            // is ignored, and dates compare by their text form. An unknown sort field
		            // gives every role the same empty key, and because sorting a stream is stable
		            // the fetched order is kept.
		            switch (sortField) {
		                case "roleName": return u.getRoleName().toLowerCase();
		                case "createdBy": return u.getCreatedByName().toLowerCase();
		                case "createdDate": return u.getCreatedDate().toString();
		                default: return "";
		            }
		        });

		        // Apply sorting
		        if ("desc".equalsIgnoreCase(sortDirection)) {
		            comparator = comparator.reversed();
		        }
		        roles = roles.stream().sorted(comparator).collect(Collectors.toList());

		        // Manually paginate the sorted list
		        int start = Math.min(skip, roles.size());
		        // Both bounds are clamped to the list size so subList stays in range. With 25
		        // roles, skip 20 and limit 10 give 20..25, five roles; skip 30 gives 25..25, an
		        // empty page.
		        int end = Math.min(skip + limit, roles.size());
		        List<Roles> paginatedRoles = roles.subList(start, end);

		        // Convert to ViewLayer DTO
		        for (Roles obj : paginatedRoles) {
		            RoleManagerVo vo = new RoleManagerVo();
		            vo.setRoleId(obj.get_id().toString());
		            vo.setRoleName(obj.getRoleName());
		            // The creator shown is the current username from the user record, not the
		            // stored createdByName; a missing user yields an empty string.
		            Users createdby = userManagerDao.getUserByUserId(obj.getCreatedById());
		            if (createdby != null) {
		                vo.setCreatedBy(createdby.getUsername());
		            } else {
		                vo.setCreatedBy("");
		            }
		            vo.setCreatedDate(obj.getCreatedDate().toString());
		            vos.add(vo);
		        }
		    }else {
		    	List<Roles> roles = roleManagerDao.getFrontendRolesByAdmin(skip, limit, searchRole);
			    for(Roles obj: roles) {
			    	RoleManagerVo vo = new RoleManagerVo();
			    	vo.setRoleId(obj.get_id().toString());
			    	vo.setRoleName(obj.getRoleName());
			    	Users createdby = userManagerDao.getUserByUserId(obj.getCreatedById());
			    	if (createdby != null) {
			    	    vo.setCreatedBy(createdby.getUsername());
			    	} else {
			    	    vo.setCreatedBy(""); // or null, or "Unknown"
			    	}
			    	vo.setCreatedDate(obj.getCreatedDate().toString());
			    	vos.add(vo);
			    }
		    }
		
		
		return vos;
	}

	@Override
	public Integer getRoleListCount() {
		// The count takes no search term and no paging.
		return roleManagerDao.getFrontendRolesCountByAdmin();
	}

	/**
	 * Returns true when the DAO finds a role with this name; the roleId is passed through to that
	 * lookup.
	 */
	@Override
	public boolean checkDuplicateRoleByRoleName(String roleName, String roleId) {
		Roles duplicateRole = roleManagerDao.getRoleByRoleName(roleName, roleId);
		
		if(duplicateRole != null)
			return true;
		else
			return false;
	}

	/**
	 * Maps flags to the authority strings stored on the role. Only flags that are exactly
	 * Boolean.TRUE count, so null and false both grant nothing. Both the upload flag and the
	 * import flag grant FILE_MANAGER_UPLOAD.
	 */
	public List<String> getRoleRolesBasedOnPermissions(RoleManagerVo roleManagerVo) {
		List<String> roles = new ArrayList<String>();
		if(Boolean.TRUE.equals(roleManagerVo.getShowFileExplorer())) {
			roles.add("FILE_MANGER_PAGE");
		}
		if(Boolean.TRUE.equals(roleManagerVo.getShowUploadOption())) {
			roles.add("FILE_MANAGER_UPLOAD");
		}
		if(Boolean.TRUE.equals(roleManagerVo.getShowViewOption())) {
			roles.add("FILE_MANAGER_VIEW");
		}
		if(Boolean.TRUE.equals(roleManagerVo.getShowDeleteOption())) {
			roles.add("FILE_MANAGER_DELETE");
		}
		if(Boolean.TRUE.equals(roleManagerVo.getShowUserManger())) {
			roles.add("USER_MANAGER");
		}
		if(Boolean.TRUE.equals(roleManagerVo.getImportfile())) {
			roles.add("FILE_MANAGER_UPLOAD");
		}
		return roles;
	}

	@Override
    public List<Folder> getUnmappedApplications(  String roleId) {
		  String currentuserId=LoginUserContextHolder.getAppUserID();
          List<Applications> applicationList = getUserMappedAllApplications(currentuserId);
		// Null or add_Role means no existing role, so nothing from a role is overlaid.
		if (roleId!=null && !roleId.equals("add_Role")) {
			RolePermission roleVa = iUserMangerDao.getRolePermission(roleId);
			if (roleVa != null && roleVa.getMappedApplications() != null) {
				List<Applications> unmapped = new ArrayList<>();
				for (Applications application : applicationList) {
					// Membership is tested by application id, but the folder overlay below pairs
					// applications by name.
					if (roleVa.getMappedApplications().stream().noneMatch(a -> a.getApplicationId().equals(application.getApplicationId()))) {
						unmapped.add(application);
					}else {
						for(Applications mapApp : roleVa.getMappedApplications()) {
							if(mapApp.getApplicationName().equals(application.getApplicationName())) {
								for(Folder mapFolder : mapApp.getFolder()) {
								   for(int i=0;i<application.getFolder().size();i++) {
									 // Top-level folders are paired by folder id. The checked flag
									 // is written onto the user's own folder object, and then
									 // nested subfolders are matched recursively.
									 if(mapFolder.getFolderid().equals(application.getFolder().get(i).getFolderid())) {
										 Folder fol = application.getFolder().get(i);
										 fol.setChecked(mapFolder.getChecked());
										 if(application.getFolder().get(i).getSubfolders()!=null) {
											 checkSubFolder(application.getFolder().get(i).getSubfolders(), mapFolder.getSubfolders());
										 }
										 fol.setSubfolders(application.getFolder().get(i).getSubfolders());
										List<Folder> folders=application.getFolder();
										folders.set(i, fol);
										application.setFolder(folders);
									 }
								   }
								}
							}
						}
						// Applications found in the role are added too, after their folders take
						// the role's flags, so the list holds all of the user's applications.
						unmapped.add(application);
					}
				}
				// A role with no permission record, or with no mapped applications, gets the plain
				// tree with the user's own flags.
				return getFolderStructure(unmapped, roleVa.getMappedApplications());
			} else {
				return getFolderStructure(applicationList);
			}
		} else {
			return getFolderStructure(applicationList);
		}

	}
	
    /**
     * Walks the role's folders. For each one with an id, it finds the first folder with that id at
     * the same level of the user's tree and copies its checked flag, descending only where both
     * sides have subfolders. Folders missing from either side are left as they are.
     */
    private void checkSubFolder(List<Folder> unMappedFolders, List<Folder> mappedFolders) {
		if(unMappedFolders==null || mappedFolders==null)return;
		
		for(Folder fol : mappedFolders) {
			if(fol==null || fol.getFolderid() == null) continue;
			Folder unMapped = unMappedFolders.stream().filter(a-> a != null && a.getFolderid() !=null && a.getFolderid().equals(fol.getFolderid())).findFirst().orElse(null);
			if(unMapped != null) {
				unMapped.setChecked(fol.getChecked());
				if(unMapped.getSubfolders()!=null && fol.getSubfolders()!=null) {
					checkSubFolder(unMapped.getSubfolders(), fol.getSubfolders());
				}
			}
		}
	}

	/**
	 * Each application becomes one Folder whose id and name are the application's and whose
	 * children are its folders, keeping the application's own checked flag.
	 */
	private List<Folder> getFolderStructure(List<Applications> applicationList){
    	List<Folder> folders= new ArrayList<Folder>();
    	for(Applications application : applicationList) {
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
    * Collects the applications a user can see: first those mapped to the user directly, then those
    * of each of the user's roles whose id is not already present, so the first occurrence of an id
    * wins. A user with no permission record sees every application user instead.
    */
   private List<Applications> getUserMappedAllApplications(String userid){
	    UserPermissions userPermission = iUserMangerDao.getUserPermissionsByUserId(userid);
		List<Applications> applications = new ArrayList<Applications>();
		if(userPermission != null) {
			if(userPermission.getMappedApplications()!=null)
			applications.addAll(userPermission.getMappedApplications());
			for(RoleManagerVo role : userPermission.getMappedUserRole()) {
				RolePermission roleVa = iUserMangerDao.getRolePermission(role.getRoleId());
				if(roleVa.getMappedApplications()!=null) {
					for(Applications application : roleVa.getMappedApplications()) {
						if (!applications.stream().anyMatch(a -> a.getApplicationId().equals(application.getApplicationId()))) {
							applications.add(application);
						}
					}
				}
			}
	       return applications;
		}else {
			return getMappedAllApplications();
		}
   } 
   
   /**
    * Treats each application user as an application, using the user's id as the application id,
    * the username as the name, and the folder list fetched for that id.
    */
   private List<Applications> getMappedAllApplications() {
	   List<Applications> applications = new ArrayList<Applications>();
	   List<Users> users = iUserMangerDao.getApplicationUsers ();
	   
	   for(Users user :users) {
		   Applications app = new Applications();
		   app.setApplicationId(user.get_id().toString());
		   app.setApplicationName(user.getUsername());
		   List<Folder> folder= iDocumentViewerDao.getListFileGroup(user.get_id().toString());
		   app.setFolder(folder);
		   applications.add(app);
	   }
	    return applications;
	}

  /**
   * Works like the single-list overload, but the top-level checked flag comes from the mapped
   * application whose id matches, ignoring case. When several match, the last one wins; with no
   * match the flag keeps the new Folder's default. The application's own checked flag is not used
   * here.
   */
  public List<Folder> getFolderStructure( List<Applications> getFolderStructure,  List<Applications> mappedApplications) {
    	List<Folder> folders= new ArrayList<Folder>();
    	for(Applications application : getFolderStructure) {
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

}
