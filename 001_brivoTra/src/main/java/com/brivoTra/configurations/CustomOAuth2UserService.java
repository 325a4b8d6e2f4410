/*
 * Turns an OAuth2 login into an application principal. The provider's user-info attributes supply
 * the email, and the email is matched against the local user store. A missing or deleted user
 * fails the login. A found user gets authorities built from its stored roles and is recorded in
 * LoginUserContextHolder. The principal handed back to Spring Security carries only the local
 * username and email.
 */
package com.brivoTra.configurations;

import com.brivoTra.models.LoginUserContextHolder;
import com.brivoTra.models.Users;
import com.brivoTra.userManager.UserManagerDaoImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.client.userinfo.DefaultOAuth2UserService;
import org.springframework.security.oauth2.client.userinfo.OAuth2UserRequest;
import org.springframework.security.oauth2.core.user.DefaultOAuth2User;
import org.springframework.security.oauth2.core.user.OAuth2User;
import org.springframework.stereotype.Service;

@Service
public class CustomOAuth2UserService extends DefaultOAuth2UserService {
	private static Logger logger = LoggerFactory.getLogger(CustomOAuth2UserService.class);

	@Autowired
	private UserManagerDaoImpl usersRepository;

	@Override
	public OAuth2User loadUser(OAuth2UserRequest oAuth2UserRequest){
		// The superclass calls the provider's user-info endpoint, and only its email attribute is
		// used below.
		OAuth2User oAuth2User = super.loadUser(oAuth2UserRequest);
		logger.info("MongoUserDetailsService loadUserByUsername begins");
		Users user = usersRepository.findByEmail((String)oAuth2User.getAttribute("email"));
		// A user that is absent or marked deleted goes to the else branch, so such an account
		// cannot log in even if the provider authenticated it.
		if (user != null && !user.getIsDeleted()) {
			// Every accepted user gets the base authority, plus one authority per stored role. For
			// example, roles ["ADMIN","EDITOR"] give APPLICATION_USER, ADMIN and EDITOR.
			List<GrantedAuthority> authorities = new ArrayList<>();
			authorities.add(new SimpleGrantedAuthority("APPLICATION_USER"));
			if (user.getRoles() != null) {
				for(String role : user.getRoles()){
					authorities.add(new SimpleGrantedAuthority(role));
				}
			}
			// The name and id are stored before the principal is built, so later code in the same
			// login can read them from the holder.
			LoginUserContextHolder.setLoggedInUserName(user.getUsername());
			LoginUserContextHolder.setLoggedInUserID(user.get_id().toString());
			// The provider's own attributes are dropped here, and "name" is named as the key for
			// the principal's name.
			Map<String, Object> userAttributes = new HashMap<>();
			userAttributes.put("name", user.getUsername());
			userAttributes.put("email", user.getEmail());
			return new DefaultOAuth2User(authorities, userAttributes, "name");
		}else{
			logger.error("MongoUserDetailsService loadUserByUsername: user is empty");
			throw new UsernameNotFoundException("User not found");
		}
	}
}
