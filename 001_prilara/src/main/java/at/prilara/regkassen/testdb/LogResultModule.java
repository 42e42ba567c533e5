/*
 * Handles result logging. When doCache is set and failLog is not, it parses the RESULT_FULL JSON
 * input with RKObjectMapper. The parsed result is stored in the shared cache under the HASH input
 * value, which is what CacheModule later looks up. failLog makes the call fail without touching
 * the cache.
 */
package at.prilara.regkassen.testdb;

import at.prilara.regkassen.verification.common.BaseVerificationModule;
import at.prilara.regkassen.verification.common.annotations.VerificationModule;
import at.prilara.regkassen.verification.common.data.VerificationID;
import at.prilara.regkassen.verification.common.data.VerificationResult;
import at.prilara.regkassen.verification.common.data.VerificationState;
import at.prilara.regkassen.verification.common.rpc.RKObjectMapper;

import java.io.IOException;

import static at.prilara.regkassen.verification.common.data.VerificationInputOutput.*;

@VerificationModule(
        inputProperties = {RESULT_FULL, VERFICATION_HIGH_LEVEL_STATE, HASH, TOKEN},
        verificationID = VerificationID.DBCALL_LOG_VERIFICATION_RESULT,
        version = 1)
class LogResultModule extends BaseVerificationModule {
    final MockDBModule mockDBModule;

    LogResultModule(MockDBModule mockDBModule) {
        this.mockDBModule = mockDBModule;
    }

    @Override
    protected VerificationResult doVerify(VerificationResult prepared) {
        // With doCache off nothing is parsed or stored, so a malformed RESULT_FULL still passes.
        if(!mockDBModule.failLog && mockDBModule.doCache) {
            try {
                VerificationResult original = RKObjectMapper.load(prepared.getInputData(RESULT_FULL).getValue(), VerificationResult.class);
                // put replaces any earlier entry for the same hash, so the latest logged result is
                // the one a later cache lookup sees.
                mockDBModule.cache.put(prepared.getInputData(HASH).getValue(), original);
            } catch (IOException e) {
                // A parse failure gives FAIL even though logging was not configured to fail.
                prepared.setVerificationState(VerificationState.FAIL);
                return prepared;
            }
        }

        prepared.setVerificationState(mockDBModule.failLog ? VerificationState.FAIL : VerificationState.PASS);
        return prepared;
    }
}
