package de.belvirel.events;

import de.belvirel.model.LoginResult;
import de.lorletec.api.jobs.BaseEvent;

/**
 * Fired, if login with username and password is done.
 *
 */
public class LoginUsernamePassEvent extends BaseEvent<LoginResult> {
}
