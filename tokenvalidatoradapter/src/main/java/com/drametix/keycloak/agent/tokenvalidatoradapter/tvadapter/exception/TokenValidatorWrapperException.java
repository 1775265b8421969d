/*
 * Unchecked exception that carries a message or a cause plus an optional TVErrorCode; callers read
 * the code through getCode.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter.exception;

import com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter.TVErrorCode;

public final class TokenValidatorWrapperException extends RuntimeException
{
  private static final long serialVersionUID = -2686713185274375835L;

  private TVErrorCode code;

  public TokenValidatorWrapperException(String message, TVErrorCode code)
  {
    super(message);
    setErrorCode(code);
  }

  /**
   * The code stays null here and in the Throwable constructor unless setErrorCode is called later.
   */
  public TokenValidatorWrapperException(String message)
  {
    super(message);
  }
  
  public TokenValidatorWrapperException(Throwable e)
  {
    super(e);
  }

  public TVErrorCode getCode()
  {
    return code;
  }

  /**
   * The code can be replaced after construction.
   */
  public void setErrorCode(TVErrorCode code)
  {
    this.code = code;
  }
}
