/*
 * Shared helper singleton: it holds backend endpoint paths and message strings, and offers unit
 * conversion, keyboard and vibration helpers, QR-text splitting, regex input validation,
 * connectivity and version lookups, a cached Firebase token and local notifications. Instance
 * methods are reached through getInstance, which lazily creates the single object, while the
 * static strings can be used directly. Endpoint paths are relative and are appended to BASE_URL.
 * Both notification methods build and post on a background executor, so they return before the
 * notification appears.
 */
package com.nordator.teslainverter.Helper;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.core.app.NotificationCompat;

import com.esotericsoftware.kryo.util.Util;
import com.google.firebase.iid.FirebaseInstanceId;
import com.nordator.teslainverter.BuildConfig;
import com.nordator.teslainverter.R;
import com.nordator.teslainverter.Views.Activities.Login;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Constants {

    /**
     * Single shared instance, created on the first getInstance call and reused afterwards.
     */
    private static Constants constants;

    /**
     * Last token read or fetched by getFirebaseToken; it is overwritten on each call and again
     * when an asynchronous fetch succeeds.
     */
    private String firebaseToken;

    // FOR	NETWORK	CALLS
    public static final String BASE_URL = BuildConfig.BaseUrl;
    /**
     * Relative endpoint paths, each ending in a slash, to be appended to BASE_URL.
     */
    public static final String CREATE_USER = "createUser/";
    public static final String LOGIN = "login/";
    public static final String ADD_DEVICE = "insertDevice/";
    public static final String SET_FCM_TOKEN = "setFcmDeviceToken/";
    public static final String SET_DEVICE_NAME = "setDeviceName/";
    public static final String DELETE_DEVICE = "deleteDevice/";
    /**
     * Ends with "?page=", so the caller appends the page number, e.g. page 2 gives
     * "getDevices/?page=2".
     */
    public static final String GET_DEVICES = "getDevices/?page=";
    public static final String FORGOT_PASSWORD = "forgotPassword/";


    public static final String NO_INTERNET_MESSAGE = "No internet connection. Please connect to internet to continue.";

    // Error messages
    public static final String INVALID_EMAIL = "Invalid Email\nPlease follow this pattern\n(name@domain.com)";
    /**
     * Message text shown for a failed username check; isValidUsername applies the actual rule.
     */
    public static final String INVALID_USERNAME = "Invalid Username\nUsername should only have a-z, A-Z, _ (underscore), - (dash)";

    /**
     * Private so the only instance comes from getInstance.
     */
    private Constants() {

    }

    public static Constants getInstance() {
        if (constants == null) {
            constants = new Constants();
        }

        return constants;
    }

    /**
     * Scales by densityDpi over the 160 dpi baseline and truncates; at 480 dpi the factor is 3, so
     * 10 dp gives 30 px. It uses the system resources, not a particular activity's configuration.
     */
    public int dpToPx(int dp) {
        float density = Resources.getSystem().getDisplayMetrics().densityDpi;
        return (int) (dp * (density / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Inverse of dpToPx with the same truncation; at 480 dpi, 31 px gives 10 dp, not 10.33.
     */
    public int pxToDp(int px) {
        float density = Resources.getSystem().getDisplayMetrics().densityDpi;
        return (int) (px / (density / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Main Purpose of this method is to short vibration when user clicks or on
     * any event it needs to vibrate
     *
     * @param ctx
     */
    public void vibrate(Context ctx) {
        Vibrator vi = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 100 ms.
        vi.vibrate(100);
    }

    /**
     * Hide keyboard from current layout component
     *
     * @param activity
     */
    public void hideKeyboard(Activity activity) {
        // Check if no view has focus:
        View view = activity.getCurrentFocus();
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (view != null) {
            try {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Show Keyboard
     *
     * @param activity
     */
    public void showKeyboard(Activity activity) {
        if (null != activity) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                // Toggles the soft input rather than forcing it shown, so it acts only when there
                // is an activity and the input service is available.
                imm.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
            }
        }
    }

    /**
     * Removes every colon, then splits the rest in half: the first half is the username and the
     * second the password. With "ab:cde" the text becomes "abcde" (length 5), 5 / 2 = 2, giving
     * "ab" and "cde", so on odd lengths the right side gets the extra character.
     */
    public Pair<String, String> getUsernamePassword(String qrText) {
        String modifiedString = qrText.replace(":", "");
        String leftText = modifiedString.substring(0, modifiedString.length() / 2);
        String rightText = modifiedString.substring(modifiedString.length() / 2);
        return new Pair<>(leftText, rightText);
    }

    /**
     * This method is used to get version number of application
     *
     * @param ctx
     * @return
     */
    public String getVersionNumber(Context ctx) {
        // Reads versionName from the installed package and falls back to the build-time
        // VERSION_NAME if the package lookup fails.
        String version;

        try {
            PackageInfo pInfo;
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            version = BuildConfig.VERSION_NAME;
        }

        return version;
    }

    /**
     * Screen Width
     *
     * @param activity
     * @return
     */
    public int getScreenWidth(Activity activity) {
        // Returns the default display's width in pixels as reported by Display.getWidth.
        final WindowManager windowmanager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);

        final Display device = windowmanager.getDefaultDisplay();
        final Point size = new Point();
        size.x = device.getWidth();
        size.y = device.getHeight();
        return size.x;
    }

    /**
     * Screen Height
     *
     * @param activity
     * @return
     */
    public int getScreenHeight(Activity activity) {
        // Same lookup as getScreenWidth, returning the height in pixels instead.
        final WindowManager windowmanager = (WindowManager) activity
                .getSystemService(Context.WINDOW_SERVICE);

        final Display device = windowmanager.getDefaultDisplay();
        final Point size = new Point();
        size.x = device.getWidth();
        size.y = device.getHeight();
        return size.y;
    }

    /**
     * This method is used for getting Firebase Token
     *
     * @return firebaseToken
     */
    public String getFirebaseToken(Context mContext) {
        // Starts from the token stored in the user session; the session's device-id slot is where
        // the Firebase token is saved.
        firebaseToken = UserSession.getInstance().getDeviceId(mContext);
        Util.log("FirebaseToken", firebaseToken);
        // Only when the stored value is empty is a Firebase instance-id request started; its token
        // is saved to the field and the session when it succeeds.
        if (firebaseToken.isEmpty()) {
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnSuccessListener(instanceIdResult -> {
                        firebaseToken = instanceIdResult.getToken();
                        UserSession.getInstance().setDeviceId(mContext, firebaseToken);
                    });
        }
        // Returns the value read before any request completes, so a caller gets the new token only
        // on a later call, after the listener has stored it.
        return firebaseToken;
    }

    /**
     * This method is used to check whether internet is connected or not
     *
     * @param context
     * @return isConnected
     */
    public boolean isInternetConnected(Context context) {
        // Returns true only if a ConnectivityManager exists and its active network is connected or
        // connecting; a missing manager or no active network gives false.
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = null;
        if (connectivityManager != null) {
            activeNetwork = connectivityManager.getActiveNetworkInfo();
        }
        boolean isConnected = activeNetwork != null
                && activeNetwork.isConnectedOrConnecting();
        return isConnected;
    }


    /**
     * 6 characters at-least, one digit and both letter cases required
     *
     * @param password
     * @return true if a valid password otherwise false
     */
    public boolean isValidPassword(String password) {
        // Three lookaheads require at least one digit, one lowercase and one uppercase letter; the
        // rest limits characters to letters, digits and the listed symbols, with at least 6 in
        // all. "Abc123" passes, and "abc123" fails for lack of an uppercase letter.
        String expression = "^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])[0-9a-zA-Z!@#$%^&*()\\-_=+{}|?>.<,:;~`’]{6,}$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(password);
        return matcher.matches();
    }


    /**
     * We allow letters, digits and . _ % + - before the @, followed by a domain
     * ending in a top level part of at least two letters
     *
     * @param email
     * @return true if a valid email otherwise false
     */
    public boolean isValidEmail(String email) {
        String expression = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }


    /**
     * We allow upper case A-Z, lower case a-z, & dash(-),underscore(_).
     *
     * @param username
     * @return true if a valid username otherwise false
     */
    public boolean isValidUsername(String username) {
        // The name must start and end with a letter; between them \w also allows digits and
        // underscores, plus dash. "a" and "a_b" pass, while "a_" and "1a" fail.
        String expression = "^[a-zA-Z]([\\w-]*[a-zA-Z])?$";
        Pattern pattern = Pattern.compile(expression);
        Matcher matcher = pattern.matcher(username);
        return matcher.matches();
    }



    /**
     * Send Local Notification For Android Oreo Version Above
     *
     * @param mContext ApplicationContext
     * @param message  Message From Notification
     * @param title     Title Of Notification
     */
    public void messageNotificationForOreo(Context mContext, String title, String message) {
        // All work runs on AsyncTask's background executor, so the method returns immediately.
        AsyncTask.execute(() -> {
            // The random value is both the notification id and the PendingIntent request code, so
            // each call posts a separate notification instead of replacing the last.
            int notificationGenerator = new Random().nextInt();
            Log.e("NotificationTest", "notificationGenerated=" + notificationGenerator + " message=" + message);
            String CHANNEL_ID = "my_channel_01";
            // NotificationChannel exists only from API 26 on, so this method is for Oreo and
            // later; the channel is created each time with the same id and uses the notification
            // title as its name.
            NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, title,
                    NotificationManager.IMPORTANCE_HIGH);
            notificationChannel.setDescription("Travelfic");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            // Tapping the notification opens the Login activity.
            Intent notificationIntent = new Intent(mContext, Login.class);
            PendingIntent contentIntent = PendingIntent.getActivity(mContext,
                    notificationGenerator, notificationIntent, 0);

            // In this chain a later setter replaces an earlier one, so the last setPriority and
            // the DEFAULT_ALL defaults are what take effect.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, CHANNEL_ID)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setWhen(System.currentTimeMillis())
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setPriority(NotificationManager.IMPORTANCE_HIGH)
                    .setNumber(new Random().nextInt())
                    .setLights(Color.BLUE, 500, 500)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setChannelId(CHANNEL_ID);

            notificationBuilder.setContentIntent(contentIntent);
            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is registered before notify so the notification can be posted to
            // CHANNEL_ID.
            notificationManager.createNotificationChannel(notificationChannel);
            notificationManager.notify(notificationGenerator, notification);

        });

    }

    /**
     * Send Local Notification For Android Lollipop Version Below
     *
     * @param mContext ApplicationContext
     * @param message  Message For Notification
     * @param title     Title Of Notification
     */
    public void messageNotificationBelowOreo(Context mContext, String title, String message) {
        // Pre-Oreo variant: it also runs on the background executor and uses a random id for both
        // the notification and its tap intent, but creates no channel.
        AsyncTask.execute(() -> {
            int notificationID = new Random().nextInt();
            Intent notificationIntent = new Intent(mContext, Login.class);

            PendingIntent contentIntent = PendingIntent.getActivity(mContext, notificationID, notificationIntent, 0);
            // The random id is passed as the channel id only to satisfy the builder; no channel is
            // created with it.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(mContext, String.valueOf(notificationID))
                    .setContentTitle(title)
                    .setContentText(message)
                    .setContentIntent(contentIntent)
                    .setDefaults(NotificationCompat.DEFAULT_SOUND)
                    .setAutoCancel(true)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setSmallIcon(R.drawable.ic_logo)
                    .setLights(Color.BLUE, 500, 500)
                    .setDefaults(Notification.DEFAULT_ALL);
            notificationBuilder.setContentIntent(contentIntent);
            Notification notification = notificationBuilder.build();
            NotificationManager notificationManager =
                    (NotificationManager) mContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.notify(notificationID, notification);

        });
    }

}
