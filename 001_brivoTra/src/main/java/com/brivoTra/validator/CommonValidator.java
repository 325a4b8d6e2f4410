package com.brivoTra.validator;

import com.brivoTra.exception.DVException;
import com.brivoTra.exception.ErrorId;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class CommonValidator {

	private CommonValidator(){
		super();
	}
	
	
	/**
	 * Checks for valid positive integer value. 
	 * 
	 * @param id
	 * @param errorId
	 * @throws DVException
	 */
	public static void validateId(Integer id, ErrorId errorId) throws DVException {
		if(id == null || id<1){
			getLogger().error(String.format("Invalid Id :: %1$s", id));
			throw new DVException(errorId);
		}
	}

	/**
	 * Checks for valid non-negative double value
	 * 
	 * @param id
	 * @param errorId
	 * @throws DVException
	 */
	public static void validateDouble(Double id, ErrorId errorId) throws DVException {
		if(id == null || id<0){
			getLogger().error(String.format("Invalid Id :: %1$s", id));
			throw new DVException(errorId);
		}
	}
	
	/**
	 * Validate String value.
	 * @param value
	 * @param errorId
	 * @throws DVException
	 */
	public static void validateString(String value, ErrorId errorId) throws DVException {
		if (isBlank(value) || value.equals("NaN")) {
			throw new DVException(errorId);
		}
	}

	/**
	 * Validate Identity values.
	 * @param identity
	 * @param errorId
	 * @throws DVException
	 */
	public static void validateIdentity(String identity, ErrorId errorId) throws DVException {
		if (!isValidIdentity(identity)) {
			throw new DVException(errorId);
		}
	}

	
	
	 /**
     * Checks for valid Identity.
     * 
     * @param identity
     * @return true if Identity is valid.
     */
    public static boolean isValidIdentity(String identity) {
        return !isBlank(identity) && !identity.trim().equals("-1") && !identity.equalsIgnoreCase("undefined") && !identity.equalsIgnoreCase("null");
    }

    
   /**
    * check id is valid or not
    * @param id
    * @return
    */
    public static boolean isValidId(Integer id) {
        return !(id == null || id<1);
    }
    
    /**
	 * checks for non-blank string.
	 * 
	 * @param input
	 * @return true if string is not blank.
	 */
    public static boolean isValidString(String input) {
        return !isBlank(input);
    }

   /**
    * validate object value
    * @param obj
    * @param errorId
    * @throws DVException
    */
    public static void validateObject(Object obj, ErrorId errorId) throws DVException {
        if (obj == null) {
            throw new DVException(errorId);
        } else if (obj instanceof List && ((List<?>) obj).isEmpty()) {
            throw new DVException(errorId);
        } else if (obj instanceof Map && ((Map<?, ?>) obj).isEmpty()) {
            throw new DVException(errorId);
        }
    }
    /**
     * validate list 
     * @param list
     * @param errorId
     * @throws DVException
     */
     public static void validateList(List list, ErrorId errorId) throws DVException {
    	 
         if (list == null || list.isEmpty()) {
             throw new DVException(errorId);
         }
     }
   /**
    * checks input is blank or not
    * @param input
    * @return
    */
    public static boolean isBlank(String input) {
        return input == null || input.trim().isEmpty();
    }
    /**
     * check list is valid or not
     * @param list
     * @return
     */
    public static boolean isValidList(List<?> list) {
        return (list != null && !list.isEmpty());
    }
    
    
    /**
     * check object is valid or not
     * @param obj
     * @return
     */
    public static boolean isValidateObject(Object obj) {
        return obj != null;
    }
    
    /**
     * Returns the logger for this class.
     * @return
     */
    private static Logger getLogger()
    {
        return LoggerFactory.getLogger(CommonValidator.class);
        
    }

}
