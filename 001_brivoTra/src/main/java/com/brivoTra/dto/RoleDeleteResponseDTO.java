/*
 * Pairs a delete-access flag with a message; the constructor sets both, and Lombok generates a
 * getter and setter for each.
 */
package com.brivoTra.dto;

import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
public class RoleDeleteResponseDTO {
    private boolean deleteAccess;
    private String message;

    public RoleDeleteResponseDTO(boolean deleteAccess, String message) {
        this.deleteAccess = deleteAccess;
        this.message = message;
    }
}
