/*
 * Tests the launch path: the first-run wizard, a later run that skips it, a launch intent carrying
 * a programme, and a retry after a wizard save fails because the server is down. AppFlow.firstRun
 * drives the wizard, and Host starts activities, reports the top one and owns the test server.
 * serverInfo reads back the user info the server stored, using the current user's token.
 */
package com.ralnoren.android.ui;

import static com.ralnoren.android.AppFlow.list;
import static com.ralnoren.android.AppFlow.page;
import static com.ralnoren.android.AppFlow.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.EditText;

import com.ralnoren.android.AppFlow;
import com.ralnoren.android.R;
import com.ralnoren.android.api.ApiFacade;
import com.ralnoren.android.api.model.broadcast.ProgramModel;
import com.ralnoren.android.api.user.ApiUserFacade;
import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.fragments.WhatsOnFragment;
import com.ralnoren.android.ui.fragments.program.ProgramPageFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class LaunchActivityTest {

    /** Job 1: the first run goes through the wizard, saves the choice on the server, shows What's on and the wizard's dialog. */
    @Test
    public void firstRunSavesProviderAndOpensWhatsOnWithDialog() throws Exception {
        MainActivity main = AppFlow.firstRun(1, "M1 1AE");

        assertTrue(page(main) instanceof WhatsOnFragment);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The wizard's closing dialog is checked by its message text, compared as a String.
        assertEquals(main.getString(R.string.dialog_wizard_after_message), shadowOf(dialog).getMessage().toString());
        JSONObject info = serverInfo();
        assertEquals("2", info.getString("provider_id"));
        assertEquals("M1 1AE", info.getString("zip_code"));
    }

    /** Job 1: a later run with a saved provider and postcode skips the wizard. */
    @Test
    public void secondRunGoesStraightToMain() {
        MainActivity first = AppFlow.firstRun(0, "SW1A 1AA");
        first.onBackPressed();
        // Waiting until no activity is left ensures the next launch starts fresh and reads the
        // saved provider and postcode rather than live screen state.
        until(() -> Host.top() == null);

        Host.launch();
        until(() -> Host.top() instanceof MainActivity && page(Host.top()) instanceof WhatsOnFragment);
    }

    /** Job 1/13: a reminder's "program" extra on the launch intent ends on that programme's page. */
    @Test
    public void programExtraOpensProgramPage() {
        AppFlow.firstRun(0, "SW1A 1AA");
        ProgramModel program = new ProgramModel();
        program.programId = "mv1";
        // Only programId is set on the programme passed as the extra; the title checked below has
        // to come from the server.
        Host.start(new Intent(Host.top(), LaunchActivity.class).putExtra(MainActivity.INTENT_PROGRAM_DATA, program));

        until(() -> Host.top() instanceof MainActivity && page(Host.top()) instanceof ProgramPageFragment
                && Host.texts(Host.top()).contains("The Long Tide"));
    }

    /** Job 1: a wizard save that fails offers a retry, which resends the choice and goes on. */
    @Test
    public void failedWizardSaveCanBeRetried() {
        Host.launch();
        // Waits for more than two providers so that position 2 exists before it is clicked.
        until(() -> list(Host.top(), R.id.wizard_provider_list) != null
                && list(Host.top(), R.id.wizard_provider_list).getCount() > 2);
        Activity launch = Host.top();
        list(launch, R.id.wizard_provider_list).performItemClick(null, 2, 2);
        ((EditText) launch.findViewById(R.id.wizard_postcode)).setText("EH1 1YZ");
        try {
            // With the server stopped the confirm fails and the retry dialog appears; the finally
            // block restarts the server and resets the API URL even if the wait fails, so the
            // retry and later tests can reach it.
            Host.server().stop();
            launch.findViewById(R.id.wizard_confirm).performClick();
            until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        } finally {
            System.setProperty(ApiFacade.API_URL_PROPERTY, startServer());
        }
        // The positive button resends the saved choice to the restarted server.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        until(() -> Host.top() instanceof MainActivity && page(Host.top()) instanceof WhatsOnFragment);
    }

    private static String startServer() {
        try {
            // Converts IOException to an unchecked exception so the call can sit inside a finally
            // block.
            return Host.server().start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject serverInfo() throws Exception {
        // GETs the user's stored info, authorised by the token header.
        HttpURLConnection connection = (HttpURLConnection) new URL(Host.server().getBaseUrl() + "/user-v5/info").openConnection();
        connection.setRequestProperty("token", ApiUserFacade.getInstance().getUser().getToken());
        try (InputStream in = connection.getInputStream()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
