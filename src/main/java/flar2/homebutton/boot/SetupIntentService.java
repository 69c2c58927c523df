package flar2.homebutton.boot;

import app.TouchSetupService;

/**
 * The boot service the manifest names and BootCompleteReceiver starts: app.TouchSetupService's work.
 */
public class SetupIntentService extends TouchSetupService {
}
