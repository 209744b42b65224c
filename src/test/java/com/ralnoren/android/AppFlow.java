package com.ralnoren.android;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ralnoren.android.host.Host;
import com.ralnoren.android.ui.MainActivity;

import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The app's flows as a user goes through them on the Robolectric host.
 */
public final class AppFlow {

    private AppFlow() {
    }

    /**
     * Runs the app until the condition holds, failing after 30 seconds. Returns the top activity.
     */
    public static Activity until(BooleanSupplier condition) {
        Activity top = Host.runUntil(condition, Duration.ofSeconds(30));
        assertTrue("the app did not get there in time", condition.getAsBoolean());
        return top;
    }

    /**
     * A first run: the launcher, the wizard's provider at the given row with the postcode, then
     * the main screen as throughWizard leaves it.
     */
    public static MainActivity firstRun(int providerRow, String postcode) {
        Host.launch();
        return throughWizard(providerRow, postcode);
    }

    /**
     * From the launcher on screen: the wizard's provider at the given row with the postcode, then
     * the main screen once What's on lists its channels and the answers to the main screen's
     * start-up requests, which update the user, are in.
     */
    public static MainActivity throughWizard(int providerRow, String postcode) {
        until(() -> list(Host.top(), R.id.wizard_provider_list) != null
                && list(Host.top(), R.id.wizard_provider_list).getCount() > providerRow);
        Activity launch = Host.top();
        ListView providers = list(launch, R.id.wizard_provider_list);
        providers.performItemClick(null, providerRow, providerRow);
        ((EditText) launch.findViewById(R.id.wizard_postcode)).setText(postcode);
        launch.findViewById(R.id.wizard_confirm).performClick();
        until(() -> Host.top() instanceof MainActivity && list(Host.top(), R.id.list) != null
                && list(Host.top(), R.id.list).getCount() > 2 && !Host.requestsPending());
        return (MainActivity) Host.top();
    }

    /**
     * The page shown in the main screen's content area.
     */
    public static Fragment page(Activity activity) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The list with the given id on the activity's screen, or null.
     */
    public static ListView list(Activity activity, int id) {
        return activity == null ? null : (ListView) activity.findViewById(id);
    }
}
