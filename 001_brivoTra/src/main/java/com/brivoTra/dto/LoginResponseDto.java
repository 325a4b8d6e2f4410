/*
 * Login reply with the issued access token and a flag marking an external user.
 */
package com.brivoTra.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class LoginResponseDto {
    private String accessToken;
    private boolean externalUser;
}
