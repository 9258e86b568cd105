/*
 * Sends the app's account and device calls to the server as form-encoded POST requests through one
 * Volley queue, and reports each outcome to the IPresenter given at construction. request() picks
 * one private method per ServiceType. Each method builds a StringRequest against
 * Constants.BASE_URL plus an endpoint path, uses the caller's map as the form body, and queues it.
 * Around each call the listener gets showProgress, then hideProgress before notifySuccess or
 * notifyError, so the UI can drop its spinner before acting on the result. Volley does the network
 * work off the main thread and delivers these callbacks on it.
 */
package com.nordator.teslainverter.Presenters;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.nordator.teslainverter.Enums.PresenterEnums;
import com.nordator.teslainverter.Enums.ServiceType;
import com.nordator.teslainverter.Helper.Constants;
import com.nordator.teslainverter.Interfaces.IPresenter;

import java.util.HashMap;
import java.util.Map;

public class Presenter {

    /**
     * Created once per Presenter from the given context, and every request from this instance goes
     * through it.
     */
    private final RequestQueue queue;
    private final IPresenter iPresenter;
    private final String TAG = Presenter.class.getSimpleName();

    public Presenter(Context context, IPresenter iPresenter) {
        this.iPresenter = iPresenter;
        queue = Volley.newRequestQueue(context);
    }

    /**
     * Routes to the matching sender. A ServiceType with no case here is logged and then ignored,
     * and the listener gets no callback. The same params map later becomes the POST body, so the
     * caller should leave it unchanged once it has been passed in.
     */
    public void request(ServiceType serviceType, HashMap<String, String> params) {
        Log.e(TAG, "request: " + serviceType.name());
        switch (serviceType) {
            case LOGIN:
                login(params);
                break;

            case CREATE_USER:
                createUser(params);
                break;

            case SET_FCM_DEVICE_TOKEN:
                setFCMToken(params);
                break;

            case ADD_DEVICE:
                addDevice(params);
                break;

            case DELETE_DEVICE:
                deleteDevice(params);
                break;

            case SET_DEVICES_NAME:
                // Only the device-name and device-list calls pass their type on, so the listener
                // can use the progress overloads that take a type.
                setDeviceName(serviceType, params);
                break;

            case GET_DEVICES:
                getDevices(serviceType, params);
                break;

            case FORGET_PASSWORD:
                forgetPassword(params);
                break;
        }
    }

    /**
     * Posts sign-up details to the CREATE_USER endpoint. login, addDevice, deleteDevice and
     * forgetPassword follow the same shape, each with its own path and ServiceType.
     */
    private void createUser(final HashMap<String, String> params) {

        iPresenter.showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.BASE_URL + Constants.CREATE_USER, response -> {
            iPresenter.hideProgress();
            // A null body is only logged, so the listener gets no notifySuccess for it.
            if (response != null) {
                Log.e(TAG, "createUser :" + response);
                iPresenter.notifySuccess(ServiceType.CREATE_USER, response);
            } else {
                Log.e(TAG, "Data Null");
            }
        }, error -> {
            iPresenter.hideProgress();
            Log.e("error is ", "" + String.valueOf(error));
            // Passes Volley's message on as it is. Unlike the device-name and device-list calls,
            // there is no fallback text when the message is null.
            iPresenter.notifyError(error.getMessage());
        }
        ) {
            // Declares the form encoding that matches the key-value pairs returned from getParams.
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            // Volley encodes this map into the body when it builds the request. It therefore reads
            // the caller's map at that time, and no copy is taken here.
            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        // Queuing starts the request, and the callbacks above fire once it completes.
        queue.add(stringRequest);
    }


    private void login(final HashMap<String, String> params) {

        iPresenter.showProgress();
        // The endpoint is BASE_URL + LOGIN, and the credentials travel in the form body rather
        // than the URL.
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.BASE_URL + Constants.LOGIN, response -> {
            iPresenter.hideProgress();
            if (response != null) {
                Log.e(TAG, "login :" + response);
                iPresenter.notifySuccess(ServiceType.LOGIN, response);
            } else {
                Log.e(TAG, "Data Null");
            }
        }, error -> {
            iPresenter.hideProgress();
            Log.e("error is ", "" + String.valueOf(error));
            iPresenter.notifyError(error.getMessage());
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Registers the push token with no progress calls, so it runs in the background without
     * touching the spinner. Success and failure still reach the listener.
     */
    private void setFCMToken(HashMap<String, String> params) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.BASE_URL + Constants.SET_FCM_TOKEN, response -> {
            if (response != null) {
                Log.e(TAG, "SET_FCM_TOKEN :" + response);
                iPresenter.notifySuccess(ServiceType.SET_FCM_DEVICE_TOKEN, response);
            } else {
                Log.e(TAG, "Data Null");
            }
        }, error -> {
            Log.e("error is ", "" + String.valueOf(error));
            iPresenter.notifyError(error.getMessage());
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        queue.add(stringRequest);
    }

    private void addDevice(HashMap<String, String> params) {
        iPresenter.showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.BASE_URL + Constants.ADD_DEVICE, response -> {
            iPresenter.hideProgress();
            if (response != null) {
                Log.e(TAG, "ADD_DEVICE :" + response);
                iPresenter.notifySuccess(ServiceType.ADD_DEVICE, response);
            } else {
                Log.e(TAG, "Data Null");
            }
        }, error -> {
            iPresenter.hideProgress();
            Log.e("error is ", "" + String.valueOf(error));
            iPresenter.notifyError(error.getMessage());
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        queue.add(stringRequest);
    }

    private void deleteDevice(HashMap<String, String> params) {
        iPresenter.showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.BASE_URL + Constants.DELETE_DEVICE, response -> {
            iPresenter.hideProgress();
            if (response != null) {
                Log.e(TAG, "DELETE_DEVICE :" + response);
                iPresenter.notifySuccess(ServiceType.DELETE_DEVICE, response);
            } else {
                Log.e(TAG, "Data Null");
            }
        }, error -> {
            iPresenter.hideProgress();
            Log.e("error is ", "" + String.valueOf(error));
            iPresenter.notifyError(error.getMessage());
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        queue.add(stringRequest);
    }


    /**
     * Uses the progress overloads that take the ServiceType. A null response hides progress but
     * sends nothing else to the listener.
     */
    private void setDeviceName(ServiceType serviceType, HashMap<String, String> params) {
        iPresenter.showProgress(serviceType);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.BASE_URL + Constants.SET_DEVICE_NAME, response -> {
            iPresenter.hideProgress(serviceType);

            if (response != null) {
                Log.e(TAG, "SET_DEVICE_NAME = " + response);
                iPresenter.notifySuccess(ServiceType.SET_DEVICES_NAME, response);
            }

        }, error -> {
            iPresenter.hideProgress(serviceType);
            // Falls back to a fixed message when Volley's error or its message is null, so the
            // listener always gets some text.
            if (error != null && error.getMessage() != null) {
                iPresenter.notifyError(error.getMessage());
            } else {
                iPresenter.notifyError("Something went wrong. Please try again later");
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        queue.add(stringRequest);
    }


    /**
     * Requests one page of devices with the type-aware progress calls. A null response, as in
     * setDeviceName, produces no success callback.
     */
    private void getDevices(ServiceType serviceType, HashMap<String, String> params) {
        iPresenter.showProgress(serviceType);
        // The page value from params is appended to the path, so a PAGE of "2" gives BASE_URL +
        // GET_DEVICES + "2". Without that key, string concatenation appends the text "null". The
        // same map, page included, is still sent as the form body.
        String requestedURL = Constants.BASE_URL + Constants.GET_DEVICES + params.get(PresenterEnums.PAGE);
        StringRequest stringRequest = new StringRequest(Request.Method.POST, requestedURL, response -> {
            iPresenter.hideProgress(serviceType);
            if (response != null) {
                Log.e(TAG, "GET_DEVICES + PAGE = " + params.get(PresenterEnums.PAGE) + "\nresponse = " + response);
                iPresenter.notifySuccess(ServiceType.GET_DEVICES, response);
            }
        }, error -> {
            iPresenter.hideProgress(serviceType);
            if (error != null && error.getMessage() != null) {
                iPresenter.notifyError(error.getMessage());
            } else {
                iPresenter.notifyError("Something went wrong. Please try again later");
            }
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        queue.add(stringRequest);
    }

    /**
     * Posts the forgot-password form with the plain progress calls, and success is reported as
     * FORGET_PASSWORD.
     */
    private void forgetPassword(HashMap<String, String> params) {
        iPresenter.showProgress();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, Constants.BASE_URL + Constants.FORGOT_PASSWORD, response -> {
            iPresenter.hideProgress();
            if (response != null) {
                Log.e(TAG, "FORGOT_PASSWORD: " + response);
                iPresenter.notifySuccess(ServiceType.FORGET_PASSWORD, response);
            } else {
                Log.e(TAG, "Data Null");
            }
        }, error -> {
            iPresenter.hideProgress();
            Log.e("error is ", "" + String.valueOf(error));
            iPresenter.notifyError(error.getMessage());
        }
        ) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Content-Type", "application/x-www-form-urlencoded");
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }
        };
        queue.add(stringRequest);
    }
}
