/*
 * Wraps one CryptoCardElement under an xml root, so marshalling gives
 * <xml><CRYPTOCard>...</CRYPTOCard></xml>, with JAXB reaching cryptoCard through the field.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "xml")
@XmlAccessorType(value = XmlAccessType.FIELD)
public class SasTokenAuthReq {
	/**
	 * Null until set; while null, the root is written with no CRYPTOCard child.
	 */
	@XmlElement(name = "CRYPTOCard")
	private CryptoCardElement cryptoCard;

	public CryptoCardElement getCryptoCardElement() {
		return this.cryptoCard;
	}

	public void setCryptoCardElement(CryptoCardElement cryptoCardElement) {
		this.cryptoCard = cryptoCardElement;
	}

	public String toString() {
		return "SasTokenAuthReq [cryptoCardElement=" + this.cryptoCard + "]";
	}
}
