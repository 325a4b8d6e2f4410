/*
 * Contract for issuing an access token for a given account name.
 */
package com.brivoTra.service;

import com.brivoTra.exception.DVException;
import com.brivoTra.models.AccessToken;

public interface ITokenGenerationService {

	AccessToken generateToken(String accountName) throws DVException;
}
