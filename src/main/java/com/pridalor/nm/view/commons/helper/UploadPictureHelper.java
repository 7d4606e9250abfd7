package com.pridalor.nm.view.commons.helper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.pridalor.nm.helper.Globals;
import com.pridalor.nm.rest.ServiceApiHelper;
import com.pridalor.nm.view.commons.listener.OnPictureUploadedListener;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Lets the user pick a picture with the system picker and uploads it to the server
 * (POST of the raw bytes to Globals.serverUrl + "/upload", answer {"Url": "..."}).
 * One shared instance, so onStop reaches the upload that uploadProfilePicture started. The picker
 * result arrives through a headless fragment that the helper adds to the activity.
 */
public class UploadPictureHelper {
    static final int REQUEST_PICK_PICTURE = 4711;
    private static final String PICKER_TAG = "UploadPictureHelper.picker";
    private static final int TIMEOUT_MS = 30000;
    private static final int CHUNK_SIZE = 8192;

    private static UploadPictureHelper instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private WeakReference<FragmentActivity> activityRef = new WeakReference<>(null);
    /**
     * Set while a pick or an upload is pending; cleared when the result is reported or on onStop.
     */
    private OnPictureUploadedListener listener;
    /**
     * Raised by each new upload and by onStop. A worker whose number is no longer current stops
     * sending and reports nothing.
     */
    private volatile int generation;
    private volatile HttpURLConnection connection;

    private UploadPictureHelper() {
    }

    public static synchronized UploadPictureHelper getInstance(FragmentActivity activity) {
        if (instance == null) {
            instance = new UploadPictureHelper();
        }
        if (activity != null) {
            instance.activityRef = new WeakReference<>(activity);
        }
        return instance;
    }

    /**
     * Opens the picker. After a pick, listener.onProgress() is called and the picture is uploaded;
     * then onPictureUploaded(url) or onError() follows on the main thread. Backing out of the
     * picker reports nothing. A running upload is cancelled first.
     */
    public void uploadProfilePicture(OnPictureUploadedListener listener) {
        onStop();

        FragmentActivity activity = activityRef.get();
        if (activity == null) {
            listener.onError();
            return;
        }

        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        Fragment found = fragmentManager.findFragmentByTag(PICKER_TAG);
        PickerFragment picker;
        if (found instanceof PickerFragment) {
            picker = (PickerFragment) found;
        } else {
            picker = new PickerFragment();
            fragmentManager.beginTransaction().add(picker, PICKER_TAG).commitNow();
        }

        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);

        this.listener = listener;
        try {
            picker.startActivityForResult(intent, REQUEST_PICK_PICTURE);
        } catch (ActivityNotFoundException e) {
            this.listener = null;
            listener.onError();
        }
    }

    /**
     * Cancels a pending pick or a running upload; no callback follows.
     */
    public void onStop() {
        generation++;
        listener = null;

        HttpURLConnection running = connection;
        connection = null;
        if (running != null) {
            // disconnect may touch the socket, so it stays off the main thread.
            new Thread(running::disconnect, "UploadPictureHelper-cancel").start();
        }
    }

    private void onPicturePicked(Context context, Uri uri) {
        OnPictureUploadedListener current = listener;
        if (current == null) {
            return;
        }
        if (uri == null) {
            listener = null;
            return;
        }

        current.onProgress();
        if (listener != current) {
            return;
        }

        final int token = generation;
        final ContentResolver resolver = context.getApplicationContext().getContentResolver();
        final String uploadUrl = Globals.serverUrl + "/upload";
        new Thread(() -> {
            String imageUrl = upload(resolver, uri, uploadUrl, token);
            mainHandler.post(() -> finish(token, imageUrl));
        }, "UploadPictureHelper").start();
    }

    private void finish(int token, String imageUrl) {
        OnPictureUploadedListener current = listener;
        if (token != generation || current == null) {
            return;
        }
        listener = null;

        if (imageUrl != null) {
            current.onPictureUploaded(imageUrl);
        } else {
            current.onError();
        }
    }

    /**
     * Runs on the worker thread. Returns the URL of the stored picture, or null on any failure or
     * cancellation.
     */
    private String upload(ContentResolver resolver, Uri uri, String uploadUrl, int token) {
        HttpURLConnection conn = null;
        try {
            byte[] bytes = readBytes(resolver, uri);
            if (bytes.length == 0 || token != generation) {
                return null;
            }

            String type = resolver.getType(uri);
            if (type == null || !type.startsWith("image/")) {
                type = "image/*";
            }

            conn = (HttpURLConnection) new URL(uploadUrl).openConnection();
            connection = conn;
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", type);
            conn.setFixedLengthStreamingMode(bytes.length);

            try (OutputStream out = conn.getOutputStream()) {
                for (int offset = 0; offset < bytes.length; offset += CHUNK_SIZE) {
                    if (token != generation) {
                        throw new IOException("Upload cancelled");
                    }
                    out.write(bytes, offset, Math.min(CHUNK_SIZE, bytes.length - offset));
                }
            }

            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }

            String url;
            try (InputStream in = conn.getInputStream()) {
                url = new JSONObject(ServiceApiHelper.readText(in)).optString("Url", "");
            }
            return url.isEmpty() ? null : url;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (conn != null) {
                if (connection == conn) {
                    connection = null;
                }
                conn.disconnect();
            }
        }
    }

    private static byte[] readBytes(ContentResolver resolver, Uri uri) throws IOException {
        try (InputStream in = resolver.openInputStream(uri)) {
            if (in == null) {
                throw new IOException("Cannot open " + uri);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[CHUNK_SIZE];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        }
    }

    /**
     * Headless fragment that starts the picker and receives its result, so the activity needs no
     * code for it.
     */
    public static class PickerFragment extends Fragment {
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (requestCode != REQUEST_PICK_PICTURE || instance == null) {
                return;
            }
            Uri uri = resultCode == Activity.RESULT_OK && data != null ? data.getData() : null;
            instance.onPicturePicked(requireContext(), uri);
        }
    }
}
