/*
 * Fifteen named response values mixing case styles, such as Accepted, Challenge_Grid and
 * outer_window, so any lookup by name must match the spelling exactly.
 */
package com.drametix.keycloak.agent.tokenvalidatoradapter.dto.tv;

public enum TVResponse {
	Accepted,
	Challenge,
	Challenge_Grid,
	Push,
	Rejected,
	outer_window,
	change_password,
	static_change_failed,
	password,
	challengeResponse,
	sms,
	server_pin_provided,
	user_pin_change,
	quick_log_otp,
	ipaddress_outSide_range_denied;
}
