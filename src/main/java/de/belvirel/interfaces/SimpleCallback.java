/*
 * Callback base class with empty success and error hooks, so subclasses override only the ones
 * they need.
 */
package de.belvirel.interfaces;

public class SimpleCallback<T> {

        public void onSuccess() {

        }

        public void onSuccess(T authenticateResponse) {

        }
        public void onError() {

        }
    }
