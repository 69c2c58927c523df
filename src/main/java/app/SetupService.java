package app;

/**
 * The concrete {@link TouchSetupService} that BootCompleteReceiver starts at boot.
 */
public class SetupService extends TouchSetupService {
}
