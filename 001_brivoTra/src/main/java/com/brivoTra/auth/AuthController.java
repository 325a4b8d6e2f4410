/*
 * Exposes login, logout and current-user lookups under /auth. Login and the current-user lookup
 * delegate to IAuthservice, while logout answers on its own.
 */
package com.brivoTra.auth;

import com.brivoTra.dto.LoginResponseDto;
import com.brivoTra.exception.DVException;
import com.brivoTra.models.UserManagerVo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.ResponseEntity;
import org.springframework.security.core.AuthenticationException;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/auth")
public class AuthController {
	
	private static final Logger logger = LoggerFactory.getLogger(AuthController.class);


	@Autowired
	private IAuthservice iAuthservice;

	/**
	 * Credentials arrive as query parameters. An unknown user or a wrong password reaches the
	 * caller as the DVException thrown by the service.
	 */
	@GetMapping("/login")
	public ResponseEntity<LoginResponseDto> login(@RequestParam("userName") String username, @RequestParam("password") String password)throws DVException {
		LoginResponseDto responseDto = iAuthservice.validateLoginUserDetails(username, password);
		return ResponseEntity.ok(responseDto);
	}
	/**
	 * Only logs and answers true; no token, session or context state is touched here.
	 */
	@GetMapping("/logout")
	public boolean logOut() throws AuthenticationException {
		logger.info("entered into the logut method====================");
		return true;
	}
	/**
	 * Yields an empty UserManagerVo with default flags when LoginUserContextHolder holds no user
	 * id.
	 */
	@GetMapping("/getLoggedInUser")
	public UserManagerVo getLoggedInUser()throws AuthenticationException {
		return iAuthservice.getLoggedInUser();
		
	}
}
