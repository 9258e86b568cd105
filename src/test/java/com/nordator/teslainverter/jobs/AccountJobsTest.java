/*
 * Drives the account screens as a user would, through AppHost, against the backend at
 * Constants.BASE_URL: sign-up through EnterDeviceID, the forgotten-password form, Home's bottom
 * bar and exit dialog, FCM token upload, and logout. Each test starts screens with AppHost, waits
 * on the real clock for the screens the app asks for, and checks toasts, views and UserSession.
 * The tests rely on backend data, namely a demo account with password Demo1234 that owns three
 * devices, and on the exact reply messages.
 */
package com.nordator.teslainverter.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.Helper.UserSession;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Services.MyFirebaseMessagingService;
import com.nordator.teslainverter.Views.Activities.EnterDeviceID;
import com.nordator.teslainverter.Views.Activities.EnterSSID;
import com.nordator.teslainverter.Views.Activities.FollowSteps;
import com.nordator.teslainverter.Views.Activities.ForgetPassword;
import com.nordator.teslainverter.Views.Activities.Home;
import com.nordator.teslainverter.Views.Activities.Login;
import com.nordator.teslainverter.Views.Activities.SignUp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Runs before each test. install closes the previous test's MQTT connections and binds a fresh
     * MqttService, so no late callbacks reach this test's screens.
     */
    @Before
    public void setUp() {
        AppHost.install();
    }

    /** The shown view displaying exactly this text (for views the layouts give no id). */
    private static View withText(View view, String text) {
        if (view.isShown() && view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        // The instanceof check in the loop condition stops the search at leaf views.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void click(Activity activity, String text) {
        // If no shown view has the text, withText returns null and this call throws
        // NullPointerException, failing the test at that point.
        withText(activity.getWindow().getDecorView(), text).performClick();
    }

    /**
     * Sets the text directly instead of sending keystrokes.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String title(Activity activity) {
        // Reads the toolbar title, which Home changes when the tab switches.
        return ((TextView) activity.findViewById(R.id.toolbar_tvTitle)).getText().toString();
    }

    private static void tab(Activity home, int item) {
        home.findViewById(item).performClick();
        // Lets the main looper apply the switch before the caller reads views.
        AppHost.run(300);
    }

    @Test
    public void signUpCreatesAnAccountThatCanLogIn() {
        // The nanoTime value keeps each run's username new on the shared backend.
        String name = "signup" + System.nanoTime() + "x";
        click(AppHost.loginForm(), "Set up a new device");
        Activity steps = AppHost.nextScreen(2000);
        assertTrue(steps instanceof FollowSteps);
        steps.findViewById(R.id.btnNext).performClick();
        Activity signUp = AppHost.nextScreen(2000);
        assertTrue(signUp instanceof SignUp);

        type(signUp, R.id.signUp_etName, "Sign Up");
        type(signUp, R.id.signUp_etUsername, name);
        type(signUp, R.id.signUp_etEmail, name + "@example.com");
        type(signUp, R.id.signUp_etPhone, "0123456789");
        type(signUp, R.id.signUp_etPassword, "Secret12");
        // The re-entered password differs from Secret12, so the check in SignUp must show a toast
        // and ask for no screen.
        type(signUp, R.id.signUp_etReEnterPassword, "Secret13");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        assertEquals("Passwords not matched.", ShadowToast.getTextOfLatestToast());
        // Null here means SignUp asked for no next screen after the mismatch.
        assertNull(AppHost.next());

        type(signUp, R.id.signUp_etReEnterPassword, "Secret12");
        signUp.findViewById(R.id.btn_sign_up).performClick();
        Activity deviceId = AppHost.nextScreen(2000);
        assertTrue(deviceId instanceof EnterDeviceID);
        type(deviceId, R.id.enterDeviceId_etDeviceId, "SU0000000001");
        deviceId.findViewById(R.id.enterDeviceId_btnSubmit).performClick();

        // Five seconds covers the CREATE_USER round trip. Login then opens EnterSSID because of
        // the OPEN_SSID_PAGE extra.
        Activity login = AppHost.nextScreen(5000);
        assertEquals("Account created successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(login instanceof Login);
        assertTrue(AppHost.nextScreen(2000) instanceof EnterSSID);

        Activity home = AppHost.logIn(name, "Secret12");
        assertTrue(home instanceof Home);
        // The new account's device list shows the device id entered at sign-up, along with the
        // label "New Inverter".
        assertTrue(AppHost.texts(home).containsAll(List.of("New Inverter", "SU0000000001")));
    }

    @Test
    public void forgotPasswordSendsTheResetLink() {
        click(AppHost.loginForm(), "Forgot password?");
        Activity forget = AppHost.nextScreen(2000);
        assertTrue(forget instanceof ForgetPassword);

        // The address has no dot after the @, so the client rejects it with a toast before any
        // request is sent.
        type(forget, R.id.etEmail, "demo@example");
        forget.findViewById(R.id.btnForgotPassword).performClick();
        assertEquals("Invalid Email\nPlease follow this pattern\n(name@domain.com)", ShadowToast.getTextOfLatestToast());

        type(forget, R.id.etEmail, "nobody@example.com");
        forget.findViewById(R.id.btnForgotPassword).performClick();
        // waitFor keeps the looper running until the server's reply has been toasted.
        assertTrue(AppHost.waitFor(5000, () -> "No account is registered with this email.".equals(ShadowToast.getTextOfLatestToast())));
        // After the error reply the screen stays open for another try.
        assertFalse(forget.isFinishing());

        type(forget, R.id.etEmail, "demo@example.com");
        forget.findViewById(R.id.btnForgotPassword).performClick();
        // A known address makes the screen finish once the reply arrives, and its message toast
        // names the address.
        assertTrue(AppHost.waitFor(5000, forget::isFinishing));
        assertEquals("A password reset link has been sent to demo@example.com.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void homeBottomBarSwitchesAndBackAsksBeforeExit() {
        // Logs in with the demo account that the backend already holds.
        Activity home = AppHost.logIn("demo", "Demo1234");
        assertEquals("Devices", title(home));

        tab(home, R.id.action_settings);
        assertEquals("More", title(home));
        assertTrue(home.findViewById(R.id.more_btnLogout).isShown());
        // Null shows that the devices list has left the view tree while More is showing.
        assertNull(home.findViewById(R.id.devicesList_rv));

        tab(home, R.id.action_devices);
        assertEquals("Devices", title(home));
        // The demo account owns three devices, and all three reach the list's adapter.
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.devicesList_rv)).getAdapter().getItemCount());

        home.onBackPressed();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The negative button only dismisses the dialog, and Home stays open.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppHost.run(300);
        assertFalse(dialog.isShowing());
        assertFalse(home.isFinishing());

        home.onBackPressed();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The positive button finishes Home.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.run(300);
        assertTrue(home.isFinishing());
    }

    @Test
    public void newFcmTokenIsSentForTheFirstDevice() throws Exception {
        // Creates the account directly through the backend, so the test can log in with
        // newAccount's password, Secret12.
        String name = AppHost.newAccount("AB12CD34EF56");
        String token = "token-" + System.nanoTime();
        // onNewToken stores the token in UserSession, where getDeviceId returns it.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token);
        assertEquals(token, UserSession.getInstance().getDeviceId(AppHost.app()));

        AppHost.logIn(name, "Secret12");
        // Logging in sends the stored token. The test reads the Presenter log line "SET_FCM_TOKEN
        // :" with the reply, because no screen shows that reply.
        assertTrue(AppHost.waitFor(5000, () -> ShadowLog.getLogsForTag("Presenter").stream().anyMatch(
                log -> log.msg.startsWith("SET_FCM_TOKEN :") && log.msg.contains("\"status\":true")
                        && log.msg.contains("Token saved successfully."))));
    }

    @Test
    public void logoutClearsTheSessionAndShowsLogin() {
        Activity home = AppHost.logIn("demo", "Demo1234");
        tab(home, R.id.action_settings);
        home.findViewById(R.id.more_btnLogout).performClick();

        // Logout clears the logged-in flag and sets the username to an empty string.
        assertFalse(UserSession.getInstance().getLoggedIn(home));
        assertEquals("", UserSession.getInstance().getUsername(home));
        assertTrue(home.isFinishing());
        // Logout asks for Login, and Home finishes.
        Activity login = AppHost.next();
        assertTrue(login instanceof Login);
        // After 3.5 s Login has asked for no further screen and shows its form, instead of
        // skipping ahead for a logged-in user.
        AppHost.run(3500);
        assertNull(AppHost.next());
        assertTrue(login.findViewById(R.id.login_etUsername).isShown());
    }
}
