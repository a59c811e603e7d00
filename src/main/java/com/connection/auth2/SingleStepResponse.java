package com.connection.auth2;

import text.BigNumber;

/**
 * The answer to a single-step SSO challenge: H(H(seed | salt) | session token) (RejoinTokenHasher).
 */
public final class SingleStepResponse {

	private SingleStepResponse() {
	}

	public static BigNumber compute(BigNumber entityToken, long seed, long salt) {
		return RejoinTokenHasher.computeToken(entityToken, seed, salt);
	}
}
