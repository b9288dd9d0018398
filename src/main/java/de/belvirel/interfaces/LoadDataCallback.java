/*
 * Single-method callback that receives loaded data as an untyped Object.
 */
package de.belvirel.interfaces;

public interface LoadDataCallback {

    void onDataLoaded(Object data);

}
