/*
 * Connects a WebView's file-chooser and media-permission callbacks to the Activity. The chrome
 * client sends chooser requests to openFileInput, which stores the page's pending callback and
 * starts the system picker. onActivityResult later completes that callback with the chosen URIs,
 * or with null. Camera and microphone requests are mapped to Android permissions: they are granted
 * at once when all are held, and otherwise the request is kept while runtime permissions are
 * asked. onRequestPermissionsResult then grants the resources whose permissions are now held. Each
 * field holds one pending item, so a new chooser or permission request replaces the previous one.
 */
package de.lorletec.common.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Handles file uploads and camera/microphone permission requests of a WebView.
 * The owning Activity has to forward onActivityResult and onRequestPermissionsResult.
 */
public class WebViewFileUpload {

    /**
     * Only results with these codes are handled, so the Activity's own request codes must differ
     * from them when it forwards every result.
     */
    private static final int REQUEST_CODE_FILE_PICKER = 1002;
    private static final int REQUEST_CODE_PERMISSIONS = 1001;

    private Activity mActivity;

    /**
     * Each chooser path stores its callback in one of these two fields and null in the other.
     */
    private ValueCallback<Uri[]> mFileUploadCallbackSecond;
    private ValueCallback<Uri> mFileUploadCallbackFirst;
    /**
     * Kept until the runtime permission result arrives, so the resources can be granted then.
     */
    private PermissionRequest webPermissionsRequest;
    /**
     * Maps an Android permission to the web resource string it unlocks.
     */
    private HashMap<String, String> webPermissionsRequestMap;

    /**
     * @param aActivity activity used for the file picker and permission requests
     * @param aWebview  the WebView to set up
     */
    public WebViewFileUpload(Activity aActivity, WebView aWebview) {
        mActivity = aActivity;
        setupWebView(aWebview);
    }

    private void setupWebView(WebView aWebView) {
        // Installing a plain WebViewClient makes link navigation load inside the WebView instead
        // of an external app.
        aWebView.setWebViewClient(new WebViewClient());

        // Activating only works for Android API 21 and above
        // for the WebChromeClient,
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            aWebView.setWebChromeClient(new WebChromeClient() {
                /**
                 * Legacy single-file chooser callback.
                 */
                public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                    // Single-file path: only the single-URI callback is set and multiple selection
                    // is off.
                    openFileInput(uploadMsg, null, false);
                }

                @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
                @Override
                public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {


                        // Multiple selection is allowed only when the page asked for
                        // MODE_OPEN_MULTIPLE.
                        boolean allowMultiple = fileChooserParams.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;

                        openFileInput(null, filePathCallback, allowMultiple);

                        // Returning true tells the WebView that filePathCallback will be called
                        // later; onActivityResult or the next openFileInput does this.
                        return true;

                    } else {
                        return false;
                    }
                }

                @Override
                public void onPermissionRequest(PermissionRequest request) {
                    String[] requestedResources = request.getResources();
                    // With no resources, the request is neither granted nor denied.
                    if (Empty.is(requestedResources)) {
                        return;
                    }
                    if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP) {
                        // On API 21 exactly, everything requested is granted without checking
                        // runtime permissions.
                        request.grant(requestedResources);
                    } else {
                        ArrayList<String> grantPermissions = new ArrayList<>();
                        ArrayList<String> denyPermissions = new ArrayList<>();
                        // maps the requested Android permission to the web resource it unlocks
                        webPermissionsRequestMap = new HashMap<>();
                        // Resources other than video and audio capture are neither recorded nor
                        // granted.
                        for (String requestedResource : requestedResources) {
                            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(requestedResource)) {
                                if (granted(Manifest.permission.CAMERA)) {
                                    grantPermissions.add(requestedResource);
                                    webPermissionsRequestMap.put(Manifest.permission.CAMERA, requestedResource);
                                } else {
                                    String androidPermission = Manifest.permission.CAMERA;
                                    denyPermissions.add(androidPermission);
                                    webPermissionsRequestMap.put(androidPermission, requestedResource);
                                }
                            } else if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(requestedResource)) {
                                if (granted(Manifest.permission.RECORD_AUDIO)) {
                                    grantPermissions.add(requestedResource);
                                    webPermissionsRequestMap.put(Manifest.permission.RECORD_AUDIO, requestedResource);
                                } else {
                                    String androidPermission = Manifest.permission.RECORD_AUDIO;
                                    denyPermissions.add(androidPermission);
                                    webPermissionsRequestMap.put(androidPermission, requestedResource);
                                }
                            }
                        }
                        // Grants only when every recognized resource already has its permission.
                        // For example, with CAMERA held but RECORD_AUDIO missing, nothing is
                        // granted yet and only RECORD_AUDIO is requested.
                        if (!grantPermissions.isEmpty() && denyPermissions.isEmpty()) {
                            request.grant(grantPermissions.toArray(new String[0]));
                        }
                        if (!denyPermissions.isEmpty()) {
                            webPermissionsRequest = request;
                            // The outcome arrives in the Activity's onRequestPermissionsResult,
                            // which must forward it here.
                            ActivityCompat.requestPermissions(mActivity, denyPermissions.toArray(new String[0]), REQUEST_CODE_PERMISSIONS);
                        }
                    }
                }

                @Override
                public void onPermissionRequestCanceled(PermissionRequest request) {
                    // Shows the cancelled resources joined by commas.
                    Toast.makeText(mActivity, "User denied permissions: " + join(",", request.getResources()), Toast.LENGTH_LONG).show();
                }
            });
        }
        else {
            // Below API 21 a default chrome client is used, which does no file choosing or
            // permission handling here.
            aWebView.setWebChromeClient(new WebChromeClient());
        }
    }

    /**
     * Cancels any pending callback and opens the system document picker for images and videos.
     *
     * @param aFirst  single-file callback
     * @param aSecond multi-file callback
     */
    protected void openFileInput(final ValueCallback<Uri> aFirst, final ValueCallback<Uri[]> aSecond, final boolean allowMultiple) {
        if (mFileUploadCallbackFirst != null) {
            // A still-pending callback is completed with null before it is replaced, so the page's
            // earlier chooser request is not left open.
            mFileUploadCallbackFirst.onReceiveValue(null);
        }
        mFileUploadCallbackFirst = aFirst;

        if (mFileUploadCallbackSecond != null) {
            mFileUploadCallbackSecond.onReceiveValue(null);
        }
        mFileUploadCallbackSecond = aSecond;

        Intent i = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        // setType names one type, while EXTRA_MIME_TYPES widens the picker to both images and
        // videos.
        i.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/*", "video/*"});
        i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);

        mActivity.startActivityForResult(i, REQUEST_CODE_FILE_PICKER);
        // the result is delivered to onActivityResult
    }

    public boolean granted(String permission) {
        return ContextCompat.checkSelfPermission(mActivity, permission) == PackageManager.PERMISSION_GRANTED;
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_CODE_PERMISSIONS) {
            if (webPermissionsRequest == null) {
                return;
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                // An empty result array means the request was interrupted; nothing is granted and
                // the stored request is left as it is.
                if (grantResults.length == 0) {
                    return;
                }
                ArrayList<String> grantedResources = new ArrayList<>();
                // Every mapped permission is checked again, including those held before, rather
                // than reading grantResults. With the example above, both video and audio capture
                // are granted once RECORD_AUDIO is allowed.
                for (String permission : webPermissionsRequestMap.keySet()) {
                    if (granted(permission)) {
                        grantedResources.add(webPermissionsRequestMap.get(permission));
                    }
                }
                if (!grantedResources.isEmpty()) {
                    webPermissionsRequest.grant(grantedResources.toArray(new String[0]));
                }
            }
        }
    }


    /**
     * Has to be called from the activity which provides the WebView.
     *
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == REQUEST_CODE_FILE_PICKER) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    if (mFileUploadCallbackFirst != null) {
                        // Single-URI path; getData may be null, which the page receives as no
                        // file.
                        mFileUploadCallbackFirst.onReceiveValue(intent.getData());

                        mFileUploadCallbackFirst = null;
                    } else if (mFileUploadCallbackSecond != null) {
                        // one or more selected files
                        Uri[] dataUris = null;

                        try {
                            // A single selection arrives as the data URI, while a multiple
                            // selection arrives as ClipData. When neither is present dataUris
                            // stays null.
                            if (intent.getDataString() != null) {
                                dataUris = new Uri[]{Uri.parse(intent.getDataString())};
                            } else {
                                if (intent.getClipData() != null) {
                                    final int numSelectedFiles = intent.getClipData().getItemCount();

                                    dataUris = new Uri[numSelectedFiles];

                                    for (int i = 0; i < numSelectedFiles; i++) {
                                        dataUris[i] = intent.getClipData().getItemAt(i).getUri();
                                    }

                                }
                            }
                        } catch (Exception e) {
                            // After an exception the callback is still completed below, with
                            // whatever dataUris holds.
                            e.printStackTrace();
                        }

                        mFileUploadCallbackSecond.onReceiveValue(dataUris);
                        mFileUploadCallbackSecond = null;
                    }
                }
            } else {
                // A cancelled or failed pick completes the pending callback with null so the page
                // can open the chooser again.
                if (mFileUploadCallbackFirst != null) {
                    mFileUploadCallbackFirst.onReceiveValue(null);
                    mFileUploadCallbackFirst = null;
                } else if (mFileUploadCallbackSecond != null) {
                    mFileUploadCallbackSecond.onReceiveValue(null);
                    mFileUploadCallbackSecond = null;
                }
            }
        }
    }

    /**
     * Null parts are dropped before joining, so "," with {"a", null, "b"} gives "a,b". When every
     * part is null, or there are no parts, the result is "".
     */
    public static String join(String delimiter, String... parts) {
        ArrayList<String> partsList = new ArrayList<>(Arrays.asList(parts));
        for (Iterator<String> iter = partsList.iterator(); iter.hasNext(); ) {
            if (iter.next() == null) {
                iter.remove();
            }
        }
        if (partsList.isEmpty()) {
            return "";
        }
        Iterator<String> iter = partsList.iterator();
        StringBuilder sb = new StringBuilder();
        sb.append(iter.next());
        while (iter.hasNext()) {
            sb.append(delimiter).append(iter.next());
        }
        return sb.toString();
    }
}
