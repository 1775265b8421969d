/*
 * A JAXB-mapped name and value pair from a token validator reply, both bound as XML attributes.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlAttribute;

/**
 * One attribute the token validator returns, written as
 * &lt;ReturnAttribute name="..." value="..."/&gt;.
 */
@XmlAccessorType(value = XmlAccessType.FIELD)
public class ReturnAttribute {
	/**
	 * With FIELD access, JAXB reads and writes these private fields directly, so the class needs
	 * no setters.
	 */
	@XmlAttribute
	private String name;

	@XmlAttribute
	private String value;

	/**
	 * JAXB needs this no-argument constructor to create instances while unmarshalling.
	 */
	public ReturnAttribute() {
	}

	public ReturnAttribute(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}

	public String toString() {
		return "ReturnAttribute [name=" + this.name + ", value=" + this.value + "]";
	}
}
