/*
 * Contract for checking credentials into a token response and for reporting the current user's
 * permission flags.
 */
package com.brivoTra.auth;

import com.brivoTra.dto.LoginResponseDto;
import com.brivoTra.exception.DVException;
import com.brivoTra.models.UserManagerVo;

public interface IAuthservice {

	LoginResponseDto validateLoginUserDetails(String username, String password) throws DVException;

	UserManagerVo getLoggedInUser();

}
