package com.dramevex.EZTVCommunicator;

import java.util.ArrayList;

public class EZTVErrorException extends Exception {

    public static final int COULDNOTFINDGROUPERRORCODE = 123454321;

	private static final long serialVersionUID = 1L;
	
	private ArrayList<Error> errors;
    
    public EZTVErrorException() {
        super();
        
        errors = new ArrayList<Error>();
    }
    
    public EZTVErrorException(int code, String message) {
        super();
        this.errors = new ArrayList<Error>();
        this.errors.add(new Error(code, message));
    }
    
    /**
     * This method adds an Error containing the code and message.<br/>
     * @param code
     * @param message
     */
    public void addError(int code, String message) {
        errors.add(new Error(code, message));
    }
    
    /**
     * This method will return the number of error in this object.<br/>
     * @return
     */
    public int getSize() {
        return errors.size();
    }
    
    /**
     * This method will return the error code of the specified error.<br/>
     * @param index
     * @return
     */
    public int getCode(int index) {
        return errors.get(index).code;
    }
    
    /**
     * This method will return the message of the specificed error.<br/>
     * @param index
     * @return
     */
    public String getMessage(int index) {
        return errors.get(index).message;
    }
    
    /**
     * This is the standard Exception getMessage.<br/>
     * @return Returns the first message if any are present.
     */
    @Override
    public String getMessage() {
        if (errors.size() > 0) {
            return getMessage(0);
        }
        return null;
    }        
    
    @Override
    public String toString() {
        String tmp = "Errors{\n";
        for (Error e : errors) {
            tmp += e.code + ":" + e.message;
        }
        tmp += "\n}";
        return tmp;
    }
    
    class Error {
        public int code;
        public String message;
        
        public Error(int code, String message) {
            this.code = code;
            this.message = message;
        }
    }
}
