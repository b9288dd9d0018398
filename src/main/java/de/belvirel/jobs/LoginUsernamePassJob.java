/*
 * Logs in with username and password and returns a LoginResult. On success, the credentials and
 * token go to Preferences and the tenant's allowed projects are fetched. An error message is set
 * when the login fails or no projects exist.
 */
package de.belvirel.jobs;

import de.belvirel.R;
import de.belvirel.api.RestClient;
import de.belvirel.events.LoginUsernamePassEvent;
import de.belvirel.helper.Preferences;
import de.belvirel.model.LoginResult;
import de.lorletec.api.jobs.BaseJob;
import de.lorletec.api.model.Login;
import de.lorletec.api.model.Project;

import java.util.ArrayList;

public class LoginUsernamePassJob extends BaseJob<LoginResult, LoginUsernamePassEvent> {
    private String username;
    private String pass;

    public LoginUsernamePassJob(String username, String pass, String eventId) {
        super(eventId);
        this.username = username;
        this.pass = pass;
    }

    @Override
    protected LoginResult getApiResult() {
        final RestClient c = RestClient.getInstance();
        Login res = c.login(this.username, this.pass);

        LoginResult loginResult = new LoginResult();

        if (res == null) {
            loginResult.error = getApplicationContext().getString(R.string.wrong_user_password);
        } else {
            // Credentials are saved before the projects call, so they stay stored even when the
            // result reports no projects.
            Preferences.getInstance().login(this.username, this.pass, res.token);
            // wenn der Login gleich gesetzt ist, holen wir nun die Projekte fuer diesen Tenant
            ArrayList<Project> projects = RestClient.getInstance().getAllowedProjects(res.getUser().getTenant());
            // getAllowedProjects must not return null here, and an empty list becomes the error
            // message.
            if (projects.isEmpty()) {
                loginResult.error = "There are no projects defined for this user";
            } else {
                loginResult.username = this.username;
                loginResult.pass = this.pass;
                loginResult.allowedProjects = projects;
            }
        }

        return loginResult;
    }
}
