package at.prilara.regkassen.verification.modules.dep;

import at.prilara.regkassen.verification.modules.NoDbLogVerificationModule;

/**
 * The container module of the Prüftool's DEP check (PrueftoolDEPMainModule); it checks each
 * receipt as DepContainerModule does, but with NoDbLogVerificationModule, so no result is logged.
 */
public class PrueftoolSingleContainerModule extends DepContainerModule {

	public PrueftoolSingleContainerModule() {
		super(new NoDbLogVerificationModule());
	}
}
