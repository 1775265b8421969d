/*
 * Feeds a plain, unencrypted CRYPTOCard reply to getUnmarshalledReq. It then checks the return
 * value, the request type and each ReturnAttribute in document order.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.tvadapter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.CryptoCardElement;
import com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv.TVRequestType;

import org.junit.jupiter.api.Test;

class TokenValidatorReplyTest {

    @Test
    void replyCarriesEachReturnAttribute() {
        // The two attributes appear in this order, and the list is expected to keep it.
        String reply = "<xml><CRYPTOCard><requesttype>verifycredentials</requesttype>"
                + "<return_value>1</return_value><ReturnAttributes>"
                + "<ReturnAttribute name=\"UPN\" value=\"alice@example.com\"/>"
                + "<ReturnAttribute name=\"Groups\" value=\"staff\"/></ReturnAttributes></CRYPTOCard></xml>";

        // The no-argument wrapper is enough here: the test needs no server URL and no key.
        CryptoCardElement card = new TokenValidatorWrapperImpl().getUnmarshalledReq(reply).getCryptoCardElement();

        assertEquals("1", card.getReturnValue());
        // The requesttype text "verifycredentials" maps to the enum constant of the same name.
        assertEquals(TVRequestType.verifycredentials, card.getRequestType());
        assertEquals(2, card.getReturnAttributes().size());
        assertEquals("UPN", card.getReturnAttributes().get(0).getName());
        assertEquals("alice@example.com", card.getReturnAttributes().get(0).getValue());
        assertEquals("Groups", card.getReturnAttributes().get(1).getName());
        assertEquals("staff", card.getReturnAttributes().get(1).getValue());
    }
}
