/*
 * Login request body with the user name, password and e-mail to sign in with.
 */
package com.brivoTra.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoginRequestDto {
    private String userName;
    private String passWord;
    private String email;
}
