/*
 * Supplies Spring Security's user lookup from the user store. A missing or deleted user is
 * rejected with UsernameNotFoundException. Otherwise the method builds a Spring Security User with
 * the stored password and a list of authorities. Every accepted user gets APPLICATION_USER, admin
 * users also get ADMIN, and each stored role string is added as its own authority. As a side
 * effect, the user's name and id are written to LoginUserContextHolder.
 */
package com.brivoTra.security;

import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.Users;
import com.brivoTra.userManager.UserManagerDaoImpl;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.stereotype.Component;

@Component
public class MongoUserDetailsService implements UserDetailsService{

	private static Logger logger = LoggerFactory.getLogger(MongoUserDetailsService.class);
	
	@Autowired
	private UserManagerDaoImpl UsersRepository;
	
	public MongoUserDetailsService(){
		
	}
	@Override
	public UserDetails loadUserByUsername(String username) throws UsernameNotFoundException {
		logger.info("MongoUserDetailsService loadUserByUsername begins...");
		Users userObj = UsersRepository.findByUsername(username);
		if (userObj != null && !userObj.getIsDeleted()) {

			List<SimpleGrantedAuthority> authorities = new ArrayList<>();
			// Stored roles are added after the fixed ones without removing duplicates, so a user
			// whose roles include ADMIN gets it twice.
			if (userObj.isAdminUser) { 
				authorities.add(new SimpleGrantedAuthority(SecurityConstants.ADMIN));
			} 
			
			authorities.add(new SimpleGrantedAuthority(SecurityConstants.APPLICATION_USER));
			
			if(userObj.getRoles() != null) {
				for(String role : userObj.getRoles() ) {
					authorities.add(new SimpleGrantedAuthority(role));
				}
			}

			// This runs during lookup, which Spring Security performs before it checks the
			// password. The holder is therefore set even for a login attempt that then fails.
			LoginUserContextHolder.setLoggedInUserName(userObj.getUsername());
			LoginUserContextHolder.setLoggedInUserID(userObj.get_id().toString());
			logger.info("MongoUserDetailsService loadUserByUsername completed successfully");
			return new org.springframework.security.core.userdetails.User(userObj.getUsername(), userObj.getPassword(), authorities);
		}else {
			logger.error("MongoUserDetailsService loadUserByUsername: user is empty");
			// A missing user and a deleted user both produce this same exception and message, so
			// callers cannot tell the two cases apart.
			throw new UsernameNotFoundException("User not found");
		}
	}
}
