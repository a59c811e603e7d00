package sab.gt.activity.lorvavia.challenge;

/**
 * What the challenge screen asks for: a PIN to log in (plain, seamless or from the contact-us
 * path), or a PIN plus a challenge string whose response it generates. Bundles store the ordinal.
 */
public enum LorvaViaChallengeMode {
	PIN,
	PIN_SEAMLESS,
	CONTACT_US_PIN,
	PIN_AND_CHALLENGE
}
