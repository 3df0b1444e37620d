package com.salesforce.sds.pki;

/**
 * Casts a vote for an access decision.
 *
 * @param <S> The type that this access decision voter supports.
 */
public interface AccessDecisionVoter<S> {

	/** Access granted - positive vote. */
	int ACCESS_GRANTED = 1;

	/** Access abstained - no opinion. */
	int ACCESS_ABSTAIN = 0;

	/** Access denied - negative vote. */
	int ACCESS_DENIED = -1;

	/**
	 * Votes on whether the given {@link Authentication} may access the object.
	 *
	 * @param authentication the authentication to vote on
	 * @param object the secured object
	 * @return {@link #ACCESS_GRANTED}, {@link #ACCESS_ABSTAIN} or {@link #ACCESS_DENIED}
	 */
	int vote(Authentication authentication, S object);
}
