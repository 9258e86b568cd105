package com.nordator.teslainverter.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Activities.Home;
import com.nordator.teslainverter.Views.Activities.Login;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    @Before
    public void setUp() {
        AppHost.install();
    }

    @Test
    public void logInShowsTheAccountsDevices() {
        Activity login = AppHost.start(new Intent(AppHost.app(), Login.class));
        AppHost.run(3500);
        EditText username = login.findViewById(R.id.login_etUsername);
        EditText password = login.findViewById(R.id.login_etPassword);

        login.findViewById(R.id.login_btnLogin).performClick();
        assertEquals("Please enter username to continue.", ShadowToast.getTextOfLatestToast());

        username.setText("demo");
        password.setText("wrong");
        login.findViewById(R.id.login_btnLogin).performClick();
        assertTrue(AppHost.waitFor(5000, () -> "Incorrect password.".equals(ShadowToast.getTextOfLatestToast())));

        password.setText("Demo1234");
        login.findViewById(R.id.login_btnLogin).performClick();
        Activity[] home = new Activity[1];
        assertTrue(AppHost.waitFor(5000, () -> (home[0] = AppHost.next()) != null));
        assertTrue(home[0] instanceof Home);
        RecyclerView rows = home[0].findViewById(R.id.devicesList_rv);
        assertEquals(3, rows.getAdapter().getItemCount());
        System.out.println(AppHost.texts(home[0]));
    }
}
