/*
 * Reads the agent key file named by args[1] and builds a TokenValidatorWrapperImpl for the URL in
 * args[0]. It then sends one verifycredentials request with TokenValidation credentials for the
 * user, passcode and attribute list given in args[2] to args[4]. It prints the mapped return code
 * with the server's message, then each requested attribute. All five arguments are read by index,
 * so fewer throw ArrayIndexOutOfBoundsException.
 */
package com.drametix.keycloak.agent.example;

import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TVRequestCredentialType;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TVRequestType;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorRequestDTO;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorResponseDTO;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TokenValidatorReturn;
import com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter.TokenValidatorWrapperImpl;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Authenticates one user against a token validator:
 * {@code java -jar example.jar URL KEYFILE USER PASSCODE ATTRIBUTES}.
 */
public final class AuthenticateExample {

    private AuthenticateExample() {
    }

    public static void main(String[] args) throws Exception {
        // Keycloak's part: it registers the BouncyCastle provider at start.
        Security.addProvider(new BouncyCastleProvider());

        // The wrapper is given the file's text, not its path.
        String keyFileContent = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        // The empty second argument leaves no second server URL to fail over to.
        TokenValidatorWrapperImpl tokenValidator = new TokenValidatorWrapperImpl(args[0], "", keyFileContent);
        TokenValidatorRequestDTO request = new TokenValidatorRequestDTO.TokenValidatorRequestBuilder()
                .username(args[2])
                .password(args[3])
                .tvRequestType(TVRequestType.verifycredentials)
                .tvRequestCredentialType(TVRequestCredentialType.TokenValidation)
                .reqAttr(args[4])
                .build();

        TokenValidatorResponseDTO response = tokenValidator.authenticate(request);
        // authenticate gives null when no usable reply arrives, for example when the server is
        // unreachable.
        if (response == null) {
            System.out.println("no reply from the token validator");
            return;
        }
        // getEnum maps the return code, for example "1" to AUTH_SUCCESS; an unknown or null code
        // gives AUTH_FAILURE.
        System.out.println(TokenValidatorReturn.getEnum(response.getReturnValue()) + ": " + response.getMessage());
        // The builder derives this attribute list from the comma-separated args[4]. An attribute
        // the reply lacks prints as an empty string.
        for (String attribute : request.getReqAttr()) {
            System.out.println(attribute + " = " + response.getAttribute(attribute));
        }
    }
}
