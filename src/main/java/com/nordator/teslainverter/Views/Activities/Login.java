/*
 * Runs the sign-in screen, which opens behind a splash overlay with the form and bottom bar
 * hidden. Two seconds after creation it either submits the credentials saved in UserSession by
 * clicking the login button, or slides the splash logo up to reveal the form. A LOGIN request goes
 * through the Presenter. Its success saves the session and chains a GET_DEVICES request for page
 * 1, whose success opens Home with the device list and page count and closes this screen. Each
 * error is toasted and, if the form is still hidden, reveals it, so a failed automatic login falls
 * back to manual entry.
 */
package com.nordator.teslainverter.Views.Activities;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatTextView;

import com.bumptech.glide.Glide;
import com.daimajia.androidanimations.library.Techniques;
import com.daimajia.androidanimations.library.YoYo;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.nordator.teslainverter.Enums.IntentKeys;
import com.nordator.teslainverter.Enums.PresenterEnums;
import com.nordator.teslainverter.Enums.ServiceType;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Helper.UserSession;
import com.nordator.teslainverter.Interfaces.IPresenter;
import com.nordator.teslainverter.Models.Devices.DevicesModel;
import com.nordator.teslainverter.Models.Login.LoginModel;
import com.nordator.teslainverter.Presenters.Presenter;
import com.nordator.teslainverter.R;

import java.util.HashMap;

public class Login extends AppCompatActivity implements IPresenter {

    private EditText etUsername;

    private EditText etPassword;

    private ImageView ivPassword;

    /**
     * Starts false, so the first call to passwordShowHide removes the mask. The flag and the eye
     * icon are changed together so they stay in step.
     */
    private boolean isPasswordVisible = false;

    private ImageView ivLogo;

    private Presenter presenter;

    private Button btnLogin;

    private ProgressBar progressBar;

    private View viewSplash;
    private View viewMain;
    private View viewBottom;

    private ImageView ivSplash;

    private void init() {
        presenter = new Presenter(this, this);
        etUsername = findViewById(R.id.login_etUsername);
        etPassword = findViewById(R.id.login_etPassword);
        btnLogin = findViewById(R.id.login_btnLogin);
        progressBar = findViewById(R.id.login_progressBar);
        ivPassword = findViewById(R.id.login_ivPassword);
        viewMain = findViewById(R.id.view_main);
        viewBottom = findViewById(R.id.view_bottom);
        viewSplash = findViewById(R.id.view_splash);
        ivLogo = findViewById(R.id.iv_logo);
        ivSplash = findViewById(R.id.iv_splash);

        //get firebase token
        Constants.getInstance().getFirebaseToken(this);

        //hide main elements
        viewMain.setVisibility(View.GONE);
        // viewMain stays GONE until slideToAbove finishes; notifyError reads that state to know
        // whether the form has been shown yet.
        viewBottom.setVisibility(View.GONE);
        viewSplash.setVisibility(View.VISIBLE);

        TextView title = findViewById(R.id.toolbar_tvTitle);
        title.setText(getResources().getString(R.string.login));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        init();
        handleToolbar();

        Glide.with(ivSplash).load(R.drawable.gif_splash).into(ivSplash);
        // EnterSSID is opened on top of this screen when the launching intent carries the
        // OPEN_SSID_PAGE key, whatever its value. The splash timer below still runs underneath it.
        if (getIntent().getExtras() != null) {
            if (getIntent().hasExtra(IntentKeys.OPEN_SSID_PAGE.name())) {
                startActivity(new Intent(this, EnterSSID.class));
            }
        }
        // After 2000 ms a saved session fills both fields and clicks the button, so the automatic
        // login takes the same validate-and-request path as a tap while the form stays hidden.
        // Without a session the form is revealed instead.
        new Handler().postDelayed(() -> {
            //check user session
            if (UserSession.getInstance().getLoggedIn(this)) {
                etUsername.setText(UserSession.getInstance().getUsername(this));
                etPassword.setText(UserSession.getInstance().getPassword(this));
                btnLogin.performClick();
            } else {
                slideToAbove();
            }
        }, 2000);
    }

    private void handleToolbar() {
        //find views
        ImageView ivBack = findViewById(R.id.iv_back);
        ImageView ivSetting = findViewById(R.id.iv_setting);
        AppCompatTextView tvTitle = findViewById(R.id.toolbar_tvTitle);

        //hide views
        tvTitle.setVisibility(View.GONE);
        ivSetting.setVisibility(View.GONE);
        ivBack.setVisibility(View.GONE);

        //handle click
        ivBack.setOnClickListener(v -> onBackPressed());
    }

    /**
     * Toggles between masked and plain text; a null transformation method shows the characters as
     * typed.
     */
    public void passwordShowHide(View view) {
        if (isPasswordVisible) {
            //hide
            etPassword.setTransformationMethod(new PasswordTransformationMethod());
            ivPassword.setImageResource(R.drawable.ic_eye_visible);
            isPasswordVisible = false;
        } else {
            //show
            etPassword.setTransformationMethod(null);
            ivPassword.setImageResource(R.drawable.ic_eye_invisible);
            isPasswordVisible = true;
        }
        // Replacing the transformation method resets the cursor, so it is moved back to the end of
        // the text, e.g. to 8 for an eight-character password.
        etPassword.setSelection(etPassword.getText().toString().length());
    }

    public void FollowSteps(View view) {
        startActivity(new Intent(this, FollowSteps.class));
    }

    public void navigateToSignUp(View view) {
        startActivity(new Intent(Login.this, SignUp.class));
    }

    public void ForgetPassword(View view) {
        startActivity(new Intent(Login.this, ForgetPassword.class));
    }

    /**
     * Sends the trimmed username and password as a LOGIN request only when validate passes;
     * otherwise validate has already shown the reason.
     */
    public void LoginUser(View view) {
        if (validate()) {
            HashMap<String, String> map = new HashMap<>();
            map.put(PresenterEnums.USERNAME, etUsername.getText().toString().trim());
            map.put(PresenterEnums.PASSWORD, etPassword.getText().toString().trim());
            presenter.request(ServiceType.LOGIN, map);
        }
    }

    /**
     * Checks run in this order and stop at the first failure: connectivity, then an empty
     * username, then an empty password. Each failure goes through notifyError, so during the
     * automatic login it also reveals the form.
     */
    private boolean validate() {
        if (!Constants.getInstance().isInternetConnected(this)) {
            notifyError(Constants.NO_INTERNET_MESSAGE);
            return false;
        } else if (etUsername.getText().toString().isEmpty()) {
            notifyError("Please enter username to continue.");
            return false;
        } else if (etPassword.getText().toString().isEmpty()) {
            notifyError("Please enter password to continue.");
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void showProgress() {
        btnLogin.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void hideProgress() {
        // The button and spinner swap back only after 888 ms, so even a quick response leaves the
        // spinner visible briefly.
        new Handler().postDelayed(() -> {
            btnLogin.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }, 888);
    }

    @Override
    public void notifySuccess(ServiceType serviceType, String response) {
        // Both responses are first read as a LoginModel to get the shared status and message, and
        // a false status is reported as an error whichever service answered. Malformed JSON is
        // caught and its message toasted.
        try {
            LoginModel loginModel = new Gson().fromJson(response, LoginModel.class);
            if (loginModel.getStatus()) {
                //request succeeded
                if (serviceType.equals(ServiceType.LOGIN)) {
                    //save user session
                    UserSession.getInstance().setLogin(this, loginModel.getUser(), etPassword.getText().toString().trim());
                    HashMap<String, String> map = new HashMap<>();
                    map.put(PresenterEnums.USERNAME, loginModel.getUser().getUsername());
                    map.put(PresenterEnums.PAGE, "1");
                    presenter.request(ServiceType.GET_DEVICES, map);
                } else if (serviceType.equals(ServiceType.GET_DEVICES)) {
                    // The same response text is parsed a second time as a DevicesModel, and finish
                    // removes Login from the back stack once Home starts.
                    DevicesModel devicesModel = new Gson().fromJson(response, DevicesModel.class);
                    startActivity(new Intent(Login.this, Home.class)
                            .putExtra(IntentKeys.DATA.name(), devicesModel.getDevices())
                            .putExtra(IntentKeys.PAGES.name(), devicesModel.getPages()));
                    finish();
                }
            } else {
                notifyError(loginModel.getMessage());
            }
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            notifyError(e.getLocalizedMessage());
        }
    }

    @Override
    public void notifyError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_SHORT).show();
        // A failed log-in with the saved session shows the form, which is still hidden
        if (viewMain.getVisibility() == View.GONE) {
            slideToAbove();
        }
    }

    /**
     * Moves the splash logo up by 10.5 times its own height over one second, and fill-after keeps
     * it at the end position instead of snapping back. The listener is attached before the first
     * animation frame is drawn, so onAnimationEnd still fires.
     */
    public void slideToAbove() {
        Animation slide = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -10.5f);

        slide.setDuration(1000);
        slide.setFillAfter(true);
        slide.setFillEnabled(true);
        findViewById(R.id.iv_logo_splash).startAnimation(slide);

        slide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Once the logo is off the top, the form fades in over 200 ms. As that fade
                // starts, the header logo appears and the splash overlay is removed, while the
                // bottom bar fades upward over 300 ms at the same time.
                viewMain.setVisibility(View.VISIBLE);
                viewBottom.setVisibility(View.VISIBLE);
                YoYo.with(Techniques.FadeIn)
                        .duration(200)
                        .onStart(animator -> {
                            ivLogo.setVisibility(View.VISIBLE);
                            viewSplash.setVisibility(View.GONE);
                        })
                        .onEnd(animator -> {
                        })
                        .playOn(viewMain);
                YoYo.with(Techniques.FadeInUp)
                        .duration(300)
                        .playOn(viewBottom);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
