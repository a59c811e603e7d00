package com.connection.auth2;

/**
 * The challenge of a single-step SSO login: a timestamp (seed) and a random nonce (salt), sent as
 * the JSON text of RejoinToken.
 */
public class SingleStepChallenge extends RejoinToken {

	public SingleStepChallenge(long timestamp, long nonce) {
		super(timestamp, nonce);
	}

	public static SingleStepChallenge create() {
		return new SingleStepChallenge(System.currentTimeMillis(), CryptoUtil.random.nextLong());
	}

	public String getChallenge() {
		return toJson();
	}

	public long getSeed() {
		return timestamp;
	}

	public long getSalt() {
		return nonce;
	}
}
