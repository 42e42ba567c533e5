package at.prilara.regkassen.verification.modules.dep;

/**
 * The container module of the Prüftool's DEP check (PrueftoolDEPMainModule); it checks each
 * receipt as DepContainerModule does.
 */
public class PrueftoolSingleContainerModule extends DepContainerModule {
}
