package com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter;

import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorRequestDTO;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorResponseDTO;

/**
 * The key file path is read again on every authenticate call, so a new path set here takes effect
 * on the next call.
 */
public interface TokenValidatorWrapper {
    
    
    /**
     * Authenticate the user against the token validator
     * 
     * @param requestDTO
     * @return
     * @throws TokenValidatorWrapperException
     */
    public TokenValidatorResponseDTO authenticate(TokenValidatorRequestDTO requestDTO);

    
    /**
     * Setter for the AgentKeyFilePath
     * 
     * @param agentKeyFilePath
     */
    public void setAgentKeyFilePath(String agentKeyFilePath);
    
    
    /**
     * Setter for the PrimaryTVBaseURL
     * 
     * @param tvBaseURL
     */
    public void setPrimaryTvBaseUrl(String tvBaseURL);
    
}
