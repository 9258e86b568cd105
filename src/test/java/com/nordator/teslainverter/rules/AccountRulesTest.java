/*
 * Checks the input rules and the device-ID split in the Constants singleton, and how Presenter
 * routes server answers. The presenter test records the IPresenter callbacks in order and compares
 * them with the expected sequence.
 */
package com.nordator.teslainverter.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.Enums.ServiceType;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Interfaces.IPresenter;
import com.nordator.teslainverter.Presenters.Presenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountRulesTest {

    private final Constants constants = Constants.getInstance();

    @Test
    public void emailRuleWantsLocalPartAtDomainAndTwoLetterTopLevel() {
        // The local part may hold . _ % + -, and the domain may not hold underscores. The
        // top-level part must be at least two letters, so "c" and "c0m" fail, as do a missing
        // local part and a doubled "@".
        assertTrue(constants.isValidEmail("demo@example.com"));
        assertTrue(constants.isValidEmail("a.b_c%d+e-f@mail.example.io"));
        assertFalse(constants.isValidEmail("demo@example"));
        assertFalse(constants.isValidEmail("demo@example.c"));
        assertFalse(constants.isValidEmail("demo@example.c0m"));
        assertFalse(constants.isValidEmail("@example.com"));
        assertFalse(constants.isValidEmail("de mo@example.com"));
        assertFalse(constants.isValidEmail("demo@exa_mple.com"));
        assertFalse(constants.isValidEmail("demo@@example.com"));
    }

    @Test
    public void passwordRuleWantsSixCharactersWithDigitAndBothCases() {
        // At least six characters with a digit, an upper-case and a lower-case letter. Symbols are
        // allowed, spaces are not, and "Abc12" fails on length alone.
        assertTrue(constants.isValidPassword("Abc123"));
        assertTrue(constants.isValidPassword("Ab1!@#"));
        assertFalse(constants.isValidPassword("Abc12"));
        assertFalse(constants.isValidPassword("abc123"));
        assertFalse(constants.isValidPassword("ABC123"));
        assertFalse(constants.isValidPassword("Abcdef"));
        assertFalse(constants.isValidPassword("Abc 123"));
    }

    @Test
    public void usernameRuleAllowsLettersDashAndUnderscoreBetweenLetters() {
        // A single letter passes. The name must start and end with a letter, and only - and _ may
        // appear between letters.
        assertTrue(constants.isValidUsername("a"));
        assertTrue(constants.isValidUsername("demo"));
        assertTrue(constants.isValidUsername("Jo_hn-Doe"));
        assertFalse(constants.isValidUsername(""));
        assertFalse(constants.isValidUsername("_john"));
        assertFalse(constants.isValidUsername("john-"));
        assertFalse(constants.isValidUsername("jo hn"));
        assertFalse(constants.isValidUsername("jo.hn"));
        assertFalse(constants.isValidUsername("jo@hn"));
    }

    @Test
    public void deviceIdSplitsIntoMqttUserAndPassword() {
        // The ID is cut into two halves; colons are removed first. For an odd length the first
        // half is shorter: "ABCDE" (5) gives "AB" and "CDE".
        assertPair("AB12CD", "34EF56", constants.getUsernamePassword("AB12CD34EF56"));
        assertPair("0a1b2c3d", "4e5f6a7b", constants.getUsernamePassword("0a4ae15e6f029f45"));
        assertPair("AB12CD", "34EF56", constants.getUsernamePassword("AB:12:CD:34:EF:56"));
        assertPair("AB", "CDE", constants.getUsernamePassword("ABCDE"));
    }

    private static void assertPair(String first, String second, Pair<String, String> pair) {
        assertEquals(first, pair.first);
        assertEquals(second, pair.second);
    }

    @Test
    public void presenterReportsRefusalsAsSuccessAndHttpErrorsAsErrors() {
        List<String> calls = new ArrayList<>();
        Presenter presenter = new Presenter(AppHost.app(), new IPresenter() {
            public void showProgress(ServiceType type) { calls.add("show " + type); }
            public void hideProgress(ServiceType type) { calls.add("hide " + type); }
            public void notifyError(String error) { calls.add("error " + error); }
            public void notifySuccess(ServiceType type, String message) { calls.add(type + " " + message); }
        });

        // A random unknown user still gets a normal answer with status false. Presenter passes
        // that raw JSON to notifySuccess after showing and hiding progress.
        presenter.request(ServiceType.GET_DEVICES, params("nobody" + System.nanoTime(), "1"));
        assertTrue(AppHost.waitFor(5000, () -> calls.size() == 3));
        assertEquals(List.of("show GET_DEVICES", "hide GET_DEVICES",
                "GET_DEVICES {\"status\":false,\"message\":\"User does not exist.\"}"), calls);

        calls.clear();
        // A page value of "%zz" makes the request fail at the HTTP level. That failure reaches
        // notifyError with a fixed message, again between show and hide.
        presenter.request(ServiceType.GET_DEVICES, params("demo", "%zz"));
        assertTrue(AppHost.waitFor(5000, () -> calls.size() == 3));
        assertEquals(List.of("show GET_DEVICES", "hide GET_DEVICES",
                "error Something went wrong. Please try again later"), calls);
    }

    /**
     * The two request parameters Presenter sends for GET_DEVICES in these tests.
     */
    private static HashMap<String, String> params(String username, String page) {
        HashMap<String, String> map = new HashMap<>();
        map.put("username", username);
        map.put("page", page);
        return map;
    }
}
