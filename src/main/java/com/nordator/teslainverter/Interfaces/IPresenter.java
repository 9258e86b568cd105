/*
 * Callback contract between a presenter and its view: the progress show and hide hooks default to
 * doing nothing, so implementers must supply only the error and success notifications.
 */
package com.nordator.teslainverter.Interfaces;

import com.nordator.teslainverter.Enums.ServiceType;

public interface IPresenter {

    default void showProgress() {

    }

    default void showProgress(ServiceType serviceType) {

    }

    default void hideProgress() {

    }

    default void hideProgress(ServiceType serviceType) {

    }

    void notifyError(String error);

    void notifySuccess(ServiceType serviceType, String message);

}
