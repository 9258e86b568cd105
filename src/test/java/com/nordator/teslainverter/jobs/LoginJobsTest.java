/*
 * Robolectric tests of the launch and login flow: splash to login, form validation, server answers
 * shown as toasts, a saved session logging in again or falling back to the form, and the password
 * eye toggle. Each test starts from AppHost.install() and follows screen changes with AppHost.next
 * and nextScreen.
 */
package com.nordator.teslainverter.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.Helper.UserSession;
import com.nordator.teslainverter.Models.Login.User;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Activities.Home;
import com.nordator.teslainverter.Views.Activities.Login;
import com.nordator.teslainverter.Views.Activities.Splash;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void setUp() {
        AppHost.install();
    }

    @Test
    public void launcherShowsVersionThenLogin() {
        Activity splash = AppHost.launch();
        assertTrue(splash instanceof Splash);
        // The launcher activity is the splash, and it must show the app version.
        assertTrue(AppHost.texts(splash).contains("Version: 2.0.0"));
        AppHost.run(1500);
        // No screen has been opened after 1500 ms, but Login follows within the next 3000 ms, and
        // the splash finishes itself.
        assertNull(AppHost.next());
        assertTrue(AppHost.nextScreen(3000) instanceof Login);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void logInShowsTheAccountsDevices() {
        Activity login = AppHost.loginForm();
        EditText username = login.findViewById(R.id.login_etUsername);
        EditText password = login.findViewById(R.id.login_etPassword);

        login.findViewById(R.id.login_btnLogin).performClick();
        // With both fields empty, the username check comes first and blocks the request.
        assertEquals("Please enter username to continue.", ShadowToast.getTextOfLatestToast());

        username.setText("demo");
        password.setText("wrong");
        login.findViewById(R.id.login_btnLogin).performClick();
        assertTrue(AppHost.waitFor(5000, () -> "Incorrect password.".equals(ShadowToast.getTextOfLatestToast())));
        // A wrong password gets the server's toast, and the session must stay logged out.
        assertFalse(UserSession.getInstance().getLoggedIn(login));

        password.setText("Demo1234");
        login.findViewById(R.id.login_btnLogin).performClick();
        // On success Home replaces Login, and the session keeps the username.
        Activity home = AppHost.nextScreen(5000);
        assertTrue(home instanceof Home);
        assertTrue(login.isFinishing());
        assertEquals("demo", UserSession.getInstance().getUsername(home));
        RecyclerView rows = home.findViewById(R.id.devicesList_rv);
        // The demo account has three devices, and their names and the inverter's ID must be on
        // screen.
        assertEquals(3, rows.getAdapter().getItemCount());
        List<String> texts = AppHost.texts(home);
        assertTrue(texts.toString(), texts.containsAll(List.of("Home Inverter", "AB12CD34EF56", "Geyser", "Cabin Inverter")));
    }

    @Test
    public void savedSessionLogsInAgain() {
        // Logging in saves the session. Finishing Home leaves only that saved state for the next
        // Login to use.
        AppHost.logIn("demo", "Demo1234").finish();

        Activity login = AppHost.start(new Intent(AppHost.app(), Login.class));
        Activity home = AppHost.nextScreen(8000);
        // The new Login fills in the saved username and moves on to Home without any click.
        assertEquals("demo", ((EditText) login.findViewById(R.id.login_etUsername)).getText().toString());
        assertTrue(home instanceof Home);
        assertEquals(3, ((RecyclerView) home.findViewById(R.id.devicesList_rv)).getAdapter().getItemCount());
    }

    @Test
    public void savedSessionThatNoLongerLogsInShowsTheForm() {
        // Saves a session whose password the server rejects, so the automatic login fails.
        UserSession.getInstance().setLogin(AppHost.app(), new Gson().fromJson("{username:'demo'}", User.class), "Changed99");

        Activity login = AppHost.start(new Intent(AppHost.app(), Login.class));
        assertTrue(AppHost.waitFor(8000, () -> "Incorrect password.".equals(ShadowToast.getTextOfLatestToast())));
        // After the failed automatic login the form (view_main) becomes visible, and no other
        // screen opens.
        assertTrue(AppHost.waitFor(3000, () -> login.findViewById(R.id.view_main).getVisibility() == View.VISIBLE));
        assertNull(AppHost.next());
    }

    @Test
    public void eyeIconShowsAndHidesThePassword() {
        Activity login = AppHost.loginForm();
        EditText password = login.findViewById(R.id.login_etPassword);
        ImageView eye = login.findViewById(R.id.login_ivPassword);
        password.setText("Demo1234");
        // The password starts masked.
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);

        eye.performClick();
        assertNull(password.getTransformationMethod());
        assertEquals(R.drawable.ic_eye_invisible, shadowOf(eye.getDrawable()).getCreatedFromResId());
        // The first tap removes the masking, shows the "invisible" icon and puts the cursor at the
        // end; 8 is the length of "Demo1234".
        assertEquals(8, password.getSelectionEnd());

        eye.performClick();
        assertTrue(password.getTransformationMethod() instanceof PasswordTransformationMethod);
        assertEquals(R.drawable.ic_eye_visible, shadowOf(eye.getDrawable()).getCreatedFromResId());
    }
}
