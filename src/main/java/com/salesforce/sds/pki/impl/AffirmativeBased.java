/*
 * Asks voters in list order and returns as soon as one grants, so decide returns normally only on
 * a grant and otherwise throws AccessDeniedException. The exception message separates the case
 * with at least one denial from the case where no voter had an opinion.
 */
package com.salesforce.sds.pki.impl;

import com.salesforce.sds.pki.AccessDecisionManager;
import com.salesforce.sds.pki.AccessDecisionVoter;
import com.salesforce.sds.pki.AccessDeniedException;
import com.salesforce.sds.pki.Authentication;

import io.opentelemetry.javaagent.slf4j.Logger;
import io.opentelemetry.javaagent.slf4j.LoggerFactory;

import java.util.List;

/**
 * Affirmative Access Decision Manager, granting access on a single ACCESS_GRANTED.
 *
 */
public class AffirmativeBased implements AccessDecisionManager {
    private static final Logger logger = LoggerFactory.getLogger(AffirmativeBased.class);

    List<AccessDecisionVoter<? extends Object>> decisionVoters;

    /**
     * Constructor for the voting
     *
     * @param decisionVoters    List of decision voters to vote on
     *
     */
    public AffirmativeBased(List<AccessDecisionVoter<? extends Object>> decisionVoters) {
        this.decisionVoters = decisionVoters;
    }

    @Override
    public void decide(Authentication authentication, Object object) throws AccessDeniedException {
        int deny = 0;

        // A denial does not stop the loop, because a later voter can still grant: votes of DENIED
        // then GRANTED return normally, while DENIED then ABSTAIN throw "some denied".
        for (AccessDecisionVoter voter : decisionVoters) {
            int result = voter.vote(authentication, object);
            if ( logger.isDebugEnabled() ) {
                logger.debug("Voter: " + voter + ", returned: " + result);
            }

            switch (result) {
                case AccessDecisionVoter.ACCESS_GRANTED:
                    return;

                case AccessDecisionVoter.ACCESS_DENIED:
                    deny++;
                    break;

                // Abstain, and any value other than 1 or -1, leaves the count unchanged.
                default:
                    break;
            }
        }

        // An empty voter list also reaches this point with deny at zero, so it is reported as all
        // abstained.
        if (deny > 0) {
            throw new AccessDeniedException("AffirmativeBased some denied", authentication);
        }else {
            throw new AccessDeniedException("AffirmativeBased, all abstained", authentication);
        }
    }
}
