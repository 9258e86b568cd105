/*
 * Runs the device list screen end to end under Robolectric. Each test installs the host, then
 * either logs in or starts Home itself, and waits for the backend's rows to appear in the
 * RecyclerView. It then drives clicks, touch drags, dialogs and the More screen, and checks the
 * views against the backend's own answer from devicesOf. Loading and status checks finish
 * asynchronously, so tests poll with AppHost.waitFor and give animations fixed time with
 * AppHost.run. The helpers find a bound row by its device-id text, read a text or status colour
 * from it, build finger drags, and finish the pull-to-refresh spinner's animation.
 */
package com.nordator.teslainverter.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.nordator.teslainverter.AppHost;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.UserSession;
import com.nordator.teslainverter.Models.Devices.DevicesModel;
import com.nordator.teslainverter.Models.Login.User;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Activities.EnterDeviceID;
import com.nordator.teslainverter.Views.Activities.EnterSSID;
import com.nordator.teslainverter.Views.Activities.Home;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeviceListJobsTest {

    /**
     * The tests log in to accounts made by AppHost.newAccount with this password; the demo account
     * uses its own.
     */
    private static final String PASSWORD = "Secret12";

    @Before
    public void setUp() {
        // Runs before every test, ahead of any other AppHost call the test makes.
        AppHost.install();
    }

    @Test
    public void listShowsTheBackendsRowsAndSwitchesToThePager() {
        Activity home = AppHost.logIn("demo", "Demo1234");
        RecyclerView list = home.findViewById(R.id.devicesList_rv);
        RecyclerView pager = home.findViewById(R.id.devicesList_rv_single);
        // Rows arrive asynchronously, so the test waits for the last of the demo account's three
        // devices before it checks the texts of all of them.
        assertTrue(AppHost.waitFor(10000, () -> row(list, "ZZ99YY88XX77") != null));
        assertTrue(AppHost.texts(home).containsAll(Arrays.asList("Home Inverter", "AB12CD34EF56",
                "Geyser", "0a1b2c3d4e5f6a7b", "Cabin Inverter", "ZZ99YY88XX77")));

        // The switch flips between the full list and a pager that shows one device per page; 300
        // ms lets the layout change settle.
        home.findViewById(R.id.iv_switch_layout).performClick();
        AppHost.run(300);
        assertEquals(View.GONE, list.getVisibility());
        assertEquals(View.VISIBLE, pager.getVisibility());
        List<String> page = AppHost.texts(home);
        // Only the first device's page is on screen, so its name, id and payment line show while
        // the third device's name does not.
        assertTrue(page.containsAll(Arrays.asList("Home Inverter", "AB12CD34EF56", "Payment Verified up to\n2030-12-31")));
        assertFalse(page.contains("Cabin Inverter"));

        // A second click must bring back the list and hide the pager.
        home.findViewById(R.id.iv_switch_layout).performClick();
        AppHost.run(300);
        assertEquals(View.VISIBLE, list.getVisibility());
        assertEquals(View.GONE, pager.getVisibility());
    }

    @Test
    public void listLoadsTheNextPageOnScrollAndReloadsOnPull() throws Exception {
        // Eleven ids, for example i = 10 gives "PG1000000000", so the account has one more device
        // than the 10 rows of the first page.
        String[] ids = ids("PG%02d00000000", 11);
        String user = AppHost.newAccount(ids);
        Activity home = AppHost.logIn(user, PASSWORD);
        RecyclerView list = home.findViewById(R.id.devicesList_rv);
        assertTrue(AppHost.waitFor(10000, () -> row(list, ids[0]) != null));
        assertEquals(10, list.getAdapter().getItemCount());

        // Scrolling to the last loaded row must fetch page two, which holds only the eleventh
        // device.
        list.scrollToPosition(9);
        assertTrue(AppHost.waitFor(10000, () -> list.getAdapter().getItemCount() == 11));
        list.scrollToPosition(10);
        assertTrue(AppHost.waitFor(1000, () -> row(list, ids[10]) != null));

        // The rename goes straight to the backend, so only a fresh fetch can put the new name on
        // the row.
        AppHost.post(Constants.SET_DEVICE_NAME, "username", user, "device_id", ids[0], "device_name", "Roof Inverter");
        list.scrollToPosition(0);
        AppHost.run(300);
        SwipeRefreshLayout pull = home.findViewById(R.id.devicesList_srl);
        // Drags down about 400 px from near the top edge at mid-width, which is enough to start a
        // pull-to-refresh.
        drag(pull, pull.getWidth() / 2f, 20, pull.getWidth() / 2f, 420);
        assertTrue(pull.isRefreshing());
        // The refresh only begins once the spinner's animation has ended, which Robolectric does
        // not do on its own.
        endSpinnerAnimation(pull);
        assertTrue(AppHost.waitFor(10000, () -> row(list, ids[0]) != null
                && "Roof Inverter".equals(text(row(list, ids[0]), R.id.tv_device_name))));
        assertFalse(pull.isRefreshing());
        // A pull reloads from page one, so the list drops back from 11 rows to 10.
        assertEquals(10, list.getAdapter().getItemCount());
    }

    @Test
    public void listWithoutArgumentsLoadsItsPagesAndAFailedPullEndsTheSpinner() throws Exception {
        String[] ids = ids("NA%02d00000000", 11);
        String user = AppHost.newAccount(ids);
        // Stores the login in the session directly and starts Home with no extras, so Home must
        // fetch every page itself.
        UserSession.getInstance().setLogin(AppHost.app(), new Gson().fromJson("{username:'" + user + "'}", User.class), PASSWORD);
        Activity home = AppHost.start(new Intent(AppHost.app(), Home.class));
        RecyclerView list = home.findViewById(R.id.devicesList_rv);
        assertTrue(AppHost.waitFor(10000, () -> list.getAdapter().getItemCount() == 10));
        list.scrollToPosition(9);
        assertTrue(AppHost.waitFor(10000, () -> list.getAdapter().getItemCount() == 11));

        // Switches the session to a username built by prefixing the real one, so the next pull
        // asks for a different account's devices.
        UserSession.getInstance().setLogin(home, new Gson().fromJson("{username:'gone" + user + "'}", User.class), PASSWORD);
        list.scrollToPosition(0);
        AppHost.run(300);
        SwipeRefreshLayout pull = home.findViewById(R.id.devicesList_srl);
        drag(pull, pull.getWidth() / 2f, 20, pull.getWidth() / 2f, 420);
        endSpinnerAnimation(pull);
        // After the pull's request comes back, the spinner must stop and the layout must stay
        // enabled so that another pull is possible.
        assertTrue(AppHost.waitFor(10000, () -> !pull.isRefreshing() && pull.isEnabled()));
    }

    @Test
    public void aStoppedListClosesItsStatusConnectionsAndChecksAgainOnStart() throws IOException {
        DevicesModel devices = new Gson().fromJson(devicesOf("demo"), DevicesModel.class);
        // Passes the demo account's first page as DATA and PAGES extras, so Home starts with rows
        // already in hand.
        ActivityController<Home> home = Robolectric.buildActivity(Home.class, new Intent(AppHost.app(), Home.class)
                .putExtra(IntentKeys.DATA.name(), devices.getDevices()).putExtra(IntentKeys.PAGES.name(), devices.getPages())).setup();
        RecyclerView list = home.get().findViewById(R.id.devicesList_rv);
        int green = home.get().getColor(android.R.color.holo_green_dark);
        // Waits until both online devices show green and the host counts three connected clients.
        assertTrue(AppHost.waitFor(20000, () -> status(list, "AB12CD34EF56") == green
                && status(list, "0a1b2c3d4e5f6a7b") == green && AppHost.connectedClients() == 3));
        // After a further 2 s the count must still be three, so status checks neither drop nor add
        // connections while the screen runs.
        AppHost.run(2000);
        assertEquals(3, AppHost.connectedClients());

        // Stopping the screen must close every connection, and restarting it must open all three
        // again and show the status again.
        home.pause().stop();
        assertTrue(AppHost.waitFor(5000, () -> AppHost.connectedClients() == 0));
        home.restart().resume();
        assertTrue(AppHost.waitFor(20000, () -> AppHost.connectedClients() == 3));
        assertEquals(green, status(list, "AB12CD34EF56"));
    }

    @Test
    public void rowsShowOnlineStatusAndAnOfflineRowOpensTheOfflineDialog() {
        Activity home = AppHost.logIn("demo", "Demo1234");
        RecyclerView list = home.findViewById(R.id.devicesList_rv);
        int green = home.getColor(android.R.color.holo_green_dark);
        int red = home.getColor(android.R.color.holo_red_dark);
        // The third demo device never comes online, so its row must turn red while the other two
        // turn green.
        assertTrue(AppHost.waitFor(40000, () -> status(list, "AB12CD34EF56") == green
                && status(list, "0a1b2c3d4e5f6a7b") == green && status(list, "ZZ99YY88XX77") == red));

        // A tap on an offline row must open the offline dialog and start no activity.
        row(list, "ZZ99YY88XX77").findViewById(R.id.rl_item).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ArrayList<View> shown = new ArrayList<>();
        dialog.getWindow().getDecorView().findViewsWithText(shown, "This device is offline.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, shown.size());
        assertNull(shadowOf(AppHost.app()).peekNextStartedActivity());
        dialog.findViewById(R.id.deviceOffline_btnOK).performClick();
        AppHost.run(200);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void renameAsksForANameAndRenamesTheRow() throws IOException {
        String id = "RN0000000001";
        String user = AppHost.newAccount(id);
        Activity home = AppHost.logIn(user, PASSWORD);
        RecyclerView list = home.findViewById(R.id.devicesList_rv);
        assertTrue(AppHost.waitFor(10000, () -> row(list, id) != null));

        row(list, id).findViewById(R.id.iv_edit).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.deviceName_etDeviceName);
        // The dialog opens holding the device's current name.
        assertEquals("New Inverter", name.getText().toString());
        name.setText("");
        // An empty name is rejected with a toast and the dialog stays open.
        dialog.findViewById(R.id.deviceName_btnSave).performClick();
        assertEquals("Device name should not be empty.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        name.setText("Garage Inverter");
        dialog.findViewById(R.id.deviceName_btnSave).performClick();
        assertTrue(AppHost.waitFor(10000, () -> !dialog.isShowing()));
        assertEquals("Device name updated successfully.", ShadowToast.getTextOfLatestToast());
        AppHost.run(200);
        assertEquals("Garage Inverter", text(row(list, id), R.id.tv_device_name));
        // The backend's own device list must also hold the new name.
        assertTrue(devicesOf(user).contains("\"device_name\":\"Garage Inverter\""));
    }

    @Test
    public void swipeRevealsDeleteAndYesRemovesTheRow() throws IOException {
        // Twelve ids, with the last swapped for a device id that the demo data shows online, so
        // its status can be checked after a page load.
        String[] ids = ids("DL%010d", 12);
        String gone = ids[0];
        String kept = ids[11] = "AB12CD34EF56";
        String user = AppHost.newAccount(ids);
        Activity home = AppHost.logIn(user, PASSWORD);
        RecyclerView list = home.findViewById(R.id.devicesList_rv);
        int green = home.getColor(android.R.color.holo_green_dark);
        assertTrue(AppHost.waitFor(10000, () -> row(list, gone) != null));

        View item = row(list, gone);
        View delete = item.findViewById(R.id.iv_delete);
        // A right-to-left drag across nearly the whole width of the row opens its swipe menu.
        drag(item, item.getWidth() - 5, item.getHeight() / 2f, 5, item.getHeight() / 2f);
        AppHost.run(500);
        // Open means the row's content has slid left by exactly the width of the panel that holds
        // the delete button.
        assertEquals(-((View) delete.getParent()).getWidth(), item.findViewById(R.id.rl_item).getLeft());

        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to delete this device?",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deleting from the 10 loaded rows leaves 9.
        assertTrue(AppHost.waitFor(10000, () -> list.getAdapter().getItemCount() == 9 && row(list, gone) == null));
        assertEquals("Device deleted successfully.", ShadowToast.getTextOfLatestToast());
        assertFalse(devicesOf(user).contains(gone));
        // With 11 devices left, the kept device is now eleventh, so scrolling fetches page two and
        // the list grows to 10.
        list.scrollToPosition(8);
        assertTrue(AppHost.waitFor(10000, () -> list.getAdapter().getItemCount() == 10));
        list.scrollToPosition(9);
        assertTrue(AppHost.waitFor(10000, () -> status(list, kept) == green));
        // The kept row must still be green 16 s later, so later status checks keep it online.
        AppHost.run(16000);
        assertEquals(green, status(list, kept));
    }

    @Test
    public void addDeviceFromMoreReloadsTheList() throws IOException {
        String user = AppHost.newAccount("AD0000000001");
        Activity home = AppHost.logIn(user, PASSWORD);
        openMore(home);
        // Goes to the device list and back to More before using it.
        home.findViewById(R.id.action_devices).performClick();
        openMore(home);
        home.findViewById(R.id.more_btnAddNewDevice).performClick();
        // The intent is kept so that its result can be handed back to Home by hand later.
        Intent started = shadowOf(AppHost.app()).peekNextStartedActivity();
        Activity enter = AppHost.next();
        assertTrue(enter instanceof EnterDeviceID);
        EditText id = enter.findViewById(R.id.enterDeviceId_etDeviceId);

        // Submitting with no id is rejected with a toast.
        enter.findViewById(R.id.enterDeviceId_btnSubmit).performClick();
        assertEquals("Please enter device id to continue.", ShadowToast.getTextOfLatestToast());
        // An id already on the account is refused by the backend with its own toast.
        id.setText("AD0000000001");
        enter.findViewById(R.id.enterDeviceId_btnSubmit).performClick();
        assertTrue(AppHost.waitFor(10000, () -> "This device is already added to your account."
                .equals(ShadowToast.getTextOfLatestToast())));
        // A new id must finish the screen with RESULT_OK.
        id.setText("AD0000000002");
        enter.findViewById(R.id.enterDeviceId_btnSubmit).performClick();
        assertTrue(AppHost.waitFor(10000, enter::isFinishing));
        assertEquals(Activity.RESULT_OK, shadowOf(enter).getResultCode());

        // Hands the result back to Home and then adds a third device the same way.
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, null);
        home.findViewById(R.id.more_btnAddNewDevice).performClick();
        Intent again = shadowOf(AppHost.app()).peekNextStartedActivity();
        Activity second = AppHost.next();
        ((EditText) second.findViewById(R.id.enterDeviceId_etDeviceId)).setText("AD0000000003");
        second.findViewById(R.id.enterDeviceId_btnSubmit).performClick();
        assertTrue(AppHost.waitFor(10000, second::isFinishing));
        shadowOf(home).receiveResult(again, Activity.RESULT_OK, null);

        // Returning to the list must show all three devices.
        home.findViewById(R.id.action_devices).performClick();
        assertTrue(AppHost.waitFor(10000, () -> row(home.findViewById(R.id.devicesList_rv), "AD0000000003") != null));
        AppHost.run(1000);
        RecyclerView list = home.findViewById(R.id.devicesList_rv);
        assertEquals(3, list.getAdapter().getItemCount());
        assertNotNull(row(list, "AD0000000001"));
        assertNotNull(row(list, "AD0000000002"));
    }

    @Test
    public void pairDeviceKeepsTheWifiInTheSession() throws IOException {
        Activity home = AppHost.logIn(AppHost.newAccount("PR0000000001"), PASSWORD);
        openMore(home);
        home.findViewById(R.id.more_btnPairDevice).performClick();
        Activity pair = AppHost.next();
        assertTrue(pair instanceof EnterSSID);

        pair.findViewById(R.id.enterSSID_btnSave).performClick();
        assertEquals("Please enter Wi-Fi SSID to continue.", ShadowToast.getTextOfLatestToast());
        assertFalse(pair.isFinishing());
        ((EditText) pair.findViewById(R.id.enterSSID_etSSID)).setText(" HomeWiFi ");
        ((EditText) pair.findViewById(R.id.enterSSID_etPassword)).setText("wifi secret");
        pair.findViewById(R.id.enterSSID_btnSave).performClick();
        assertTrue(pair.isFinishing());
        assertEquals("HomeWiFi", UserSession.getInstance().getWifiSSID(home));
        assertEquals("wifi secret", UserSession.getInstance().getWifiPassword(home));

        // Opening the pairing screen again must fill in the saved SSID.
        home.findViewById(R.id.more_btnPairDevice).performClick();
        Activity again = AppHost.next();
        assertEquals("HomeWiFi", ((EditText) again.findViewById(R.id.enterSSID_etSSID)).getText().toString());
    }

    private static void openMore(Activity home) {
        // Waits for at least one device row, then opens the More tab and waits for its add-device
        // button.
        assertTrue(AppHost.waitFor(10000, () -> ((RecyclerView) home.findViewById(R.id.devicesList_rv)).getChildCount() > 0));
        home.findViewById(R.id.action_settings).performClick();
        assertTrue(AppHost.waitFor(2000, () -> home.findViewById(R.id.more_btnAddNewDevice) != null));
    }

    /** Device ids made from a format and the numbers 0 to count - 1. */
    private static String[] ids(String format, int count) {
        String[] ids = new String[count];
        for (int i = 0; i < count; i++) {
            // For example, "DL%010d" with i = 11 gives "DL0000000011".
            ids[i] = String.format(format, i);
        }
        return ids;
    }

    private static String devicesOf(String user) throws IOException {
        // Returns the backend's raw answer for page one; tests parse it into DevicesModel or
        // search it as text.
        return AppHost.post(Constants.GET_DEVICES + "1", "username", user, "page", "1");
    }

    private static View row(RecyclerView list, String id) {
        // Only bound child views are searched, so a row scrolled out of view gives null, as does a
        // null list.
        for (int i = 0; list != null && i < list.getChildCount(); i++) {
            if (id.equals(text(list.getChildAt(i), R.id.tv_device_id))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int status(RecyclerView list, String id) {
        View row = row(list, id);
        // Gives 0 when the row is not bound, which never equals the opaque theme colours the tests
        // compare with.
        return row == null ? 0 : ((ColorDrawable) row.findViewById(R.id.view_status).getBackground()).getColor();
    }

    /**
     * Robolectric steps view animations but never calls View.onAnimationEnd, which on a device
     * ViewGroup.finishAnimatingView calls after the last frame; SwipeRefreshLayout starts its
     * refresh from there, so this calls it for the spinner once its animation has run.
     */
    private static void endSpinnerAnimation(SwipeRefreshLayout layout) throws ReflectiveOperationException {
        // Gives the spinner's animation 500 ms to run before it is ended.
        AppHost.run(500);
        Method end = View.class.getDeclaredMethod("onAnimationEnd");
        end.setAccessible(true);
        for (int i = 0; i < layout.getChildCount(); i++) {
            // The spinner view is found by its simple class name.
            if (layout.getChildAt(i).getClass().getSimpleName().equals("CircleImageView")) {
                end.invoke(layout.getChildAt(i));
            }
        }
    }

    /** A finger drag from one point of the view to another, in ten moves. */
    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // All events share the down time; moves come every 16 ms, for example move 5 of a drag
        // from y 20 to 420 is at y 220, and the up event comes 16 ms after the last move.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + i * 16, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, toX, toY, 0));
    }
}
