/*
 * Defines the token validator error kinds. Each pairs a fixed numeric code with a short
 * description, and callers read both back through the getters.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter;

public enum TVErrorCode {
    
    /*
     * General exceptions
     *
     */
    TV_INTERNAL_ERROR(1,"ERROR CALLING TV METHOD"),
    
    TV_MISSING_REQUIRED_VALUE(2,"MISSING REQUIRED VALUE");
    
    
    private TVErrorCode(int code,String errorDesc){
        this.errorDesc = errorDesc;
        this.code = code;
    }
    
    private String errorDesc;
    private int code;
    
    public String getErrorDesc (){
        return this.errorDesc;
    } 
    
    public int getErrorCode(){
        return this.code;
    }

}
