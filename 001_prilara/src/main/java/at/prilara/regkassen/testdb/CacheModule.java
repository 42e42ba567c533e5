/*
 * Answers the cached-result lookup against the shared mock's cache. A call passes when a result is
 * stored for the same receipt hash value, that stored result passed, and it carries the same SID.
 * The registration time of that stored result is then copied to the output. LogResultModule fills
 * the cache, and only while doCache is set. The alwaysCached flag makes every call pass.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationInputOutput;
import at.prilara.regkassen.verification.common.data.VerificationProperty;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;

@VerificationModule(
        inputProperties = {VerificationInputOutput.SID, VerificationInputOutput.HASH},
        verificationID = VerificationID.DBCALL_CHECK_CACHED_RESULT,
        version = 1)
class CacheModule extends BaseVerificationModule {

    // The MockDBModule that built this module; its flags and cache map decide the outcome.
    final MockDBModule mockDBModule;

    CacheModule(MockDBModule mockDBModule) {
        this.mockDBModule = mockDBModule;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult prepared) {
        // alwaysCached takes precedence over doCache and the cache content, and no verification
        // time output is added on this path.
        if(mockDBModule.alwaysCached) {
            prepared.setVerificationState(VerificationState.PASS);
            return prepared;
        }

        VerificationProperty verificationTime;
        VerificationProperty hash = prepared.getInputData(VerificationInputOutput.HASH);
        // the cache is keyed by the hash value, not by the property
        String hashValue = hash == null ? null : hash.getValue();

        // The lookup runs only with doCache set. The null check is required because
        // ConcurrentHashMap.containsKey throws on a null key. Only a result that passed for the
        // same SID is a hit.
        if(mockDBModule.doCache && hashValue != null && mockDBModule.cache.containsKey(hashValue)
                && mockDBModule.cache.get(hashValue).getVerificationState() == VerificationState.PASS
                && prepared.getInputData(VerificationInputOutput.SID).getValue().equals(mockDBModule.cache.get(hashValue).getInputData(VerificationInputOutput.SID).getValue())) {
            // The stored result is read again from the map here, so the guard and this read assume
            // no concurrent replacement of the entry.
            VerificationResult original =  mockDBModule.cache.get(hashValue);
            // Takes the TIMEOFVERIFICATION output of the stored result's
            // DBCALL_VERIFICATION_REGISTERED sub-result, so the caller gets the time the first
            // verification was registered.
            verificationTime = original.getSubResult(VerificationID.DBCALL_VERIFICATION_REGISTERED).getOutputData(VerificationInputOutput.TIMEOFVERIFICATION);
            prepared.addOutput(verificationTime);
            prepared.setVerificationState(VerificationState.PASS);
        } else {
            // A missing entry, a stored non-PASS result, a different SID or doCache being off all
            // end here, with no output added.
            prepared.setVerificationState(VerificationState.FAIL);
        }

        return prepared;
    }
}
