package com.brivoTra.versioning;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Marks methods whose upload response is saved for versioning.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface FIleUploadVersioning {

}
