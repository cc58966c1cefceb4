/*
 * Runs a selfie capture screen made of a CameraView with a circular FocusView overlay, a hint row,
 * a capture button and a hidden progress spinner. Pressing the button disables it and asks
 * CameraController for a picture. The callback decodes, rotates and mirrors the image on a worker
 * thread and writes it to a new file, then goes back to the UI thread to restart the preview and
 * show a confirm dialog. Only when the user confirms in that dialog is the file path passed to
 * OnTakeSelfieListener. setUserVisibleHint opens and closes the camera, and onResume reopens it
 * only while the fragment was last marked visible.
 */
package nexus.passport.ui.verification.fragments;

import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import nexus.appui.Theme;
import nexus.appui.ui.BaseFragment;
import nexus.appui.utils.ViewUtils;
import nexus.passport.R;
import nexus.passport.utils.FocusView;
import nexus.passport.utils.Utils;
import nexus.passport.utils.camera.CameraController;
import nexus.passport.utils.camera.CameraView;

public class SelfieFragment extends BaseFragment {
    public static final String TAG = SelfieFragment.class.getSimpleName();

    private CameraView cameraView;
    private Button takePic;
    private ProgressBar progressBar;
    private OnTakeSelfieListener listener;
    /**
     * Set and cleared only by setUserVisibleHint. It records whether the fragment is currently
     * shown, so onResume does not open the camera for a hidden page.
     */
    private boolean isFragmentLoaded = false;
    /**
     * Kept in a field so onDestroy can dismiss a dialog that is still on screen, and so the
     * dialog's own button handlers can close it.
     */
    private Dialog dialog;

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        FrameLayout rootView = new FrameLayout(getContext());
        rootView.setBackgroundColor(getTheme().getColor("key_mainBackground"));

        cameraView = new CameraView(getActivity(), true);
        cameraView.setBackgroundColor(0xff000000);
        rootView.addView(cameraView, ViewUtils.frameMatchMatch());

        // Passes the touch point, in view coordinates, to focusToPoint. Returning false leaves the
        // event unconsumed.
        cameraView.setOnTouchListener((v, event) -> {
            int x = (int) event.getX();
            int y = (int) event.getY();
            cameraView.focusToPoint(x, y);
            return false;
        });

        FocusView focusView = new FocusView(getContext(), FocusView.FocusType.CIRCLE);
        rootView.addView(focusView, ViewUtils.frameMatchMatch());

        LinearLayout infoLyt = new LinearLayout(getContext());
        infoLyt.setGravity(Gravity.CENTER_VERTICAL);
        infoLyt.setOrientation(LinearLayout.HORIZONTAL);
        infoLyt.setPadding(Theme.dp(15), Theme.dp(50), Theme.dp(15), 0);
        rootView.addView(infoLyt, ViewUtils.frameMatchWrap());

        ImageView img = new ImageView(getContext());
        img.setImageResource(R.drawable.ic_selfie);
        img.setColorFilter(0xffffffff);
        infoLyt.addView(img, ViewUtils.linearParams(40, 40));

        TextView tvInfo = new TextView(getContext());
        tvInfo.setText(R.string.selfie_desc);
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvInfo.setTextColor(Color.WHITE);
        tvInfo.setTypeface(Theme.font_2);
        tvInfo.setPadding(Theme.dp(10), 0, 0, 0);
        // Zero width with weight 1 lets the text take all the space left beside the icon and wrap
        // within it.
        infoLyt.addView(tvInfo, new LinearLayout.LayoutParams(0,
                WRAP_CONTENT, 1f));

        takePic = new Button(getContext());
        takePic.setPadding(Theme.dp(10), 0,  Theme.dp(10), 0);
        takePic.setTypeface(Theme.font_2, Typeface.BOLD);
        takePic.setGravity(Gravity.CENTER);
        takePic.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        takePic.setTextColor(Color.WHITE);
        takePic.setText(R.string.take_picture);
        takePic.setBackgroundResource(R.drawable.bg_button_border);

        FrameLayout.LayoutParams tkLp = ViewUtils.frameNoDp(WRAP_CONTENT, Theme.dp(47), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tkLp.setMargins(0, 0, 0, Theme.dp(25));

        rootView.addView(takePic, tkLp);

        takePic.setOnClickListener(v -> {
            // Disabled first so repeated taps cannot start a second capture. The branches below
            // re-enable it when no capture starts, and the callback re-enables it after handling
            // the picture while the fragment still has an activity.
            v.setEnabled(false);
            try {
                if (cameraView.getCameraSession() != null) {
                    CameraController.getInstance().takePicture(cameraView.getCameraSession(), takPicCallBack);
                } else {
                    v.setEnabled(true);
                }
            } catch (Exception e) {
                v.setEnabled(true);
                ViewUtils.showErrorDialog(getActivity(), getString(R.string.error), getString(R.string.error_take_pic),
                        false);
            }
        });

        progressBar = new ProgressBar(getContext());
        rootView.addView(progressBar, ViewUtils.frameWrapWrap(Gravity.CENTER));
        progressBar.setVisibility(View.GONE);

        return rootView;
    }

    @Override public void onResume() {
        super.onResume();
        // Only reopens the camera while setUserVisibleHint has the fragment shown.
        if (isFragmentLoaded) {
            startCamera();
        }
    }

    @Override public void onDestroy() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        super.onDestroy();
    }

    @Override public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // takePic is null until onCreateView has run. Visibility changes that arrive earlier are
        // dropped, and isFragmentLoaded keeps its old value.
        if (takePic == null) {
            return;
        }
        if (isVisibleToUser) {
            takePic.setVisibility(View.VISIBLE);
            isFragmentLoaded = true;
            startCamera();
        } else {
            // stopCamera itself does nothing when there is no open session, so this is harmless
            // for a page that never started the camera.
            stopCamera();
            isFragmentLoaded = false;
        }
        Log.v(TAG, "setUserVisibleHint: "+isVisibleToUser);
    }

    private Camera.PictureCallback takPicCallBack = new Camera.PictureCallback() {
        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {

            // A null buffer means there is no image, so the button is re-enabled and neither the
            // spinner nor the worker thread is started.
            if (data == null) {
                takePic.setEnabled(true);
                return;
            }

            progressBar.setVisibility(View.VISIBLE);
            // Decoding, transforming and writing a full-size picture happen off the UI thread.
            // Views are touched again only inside the runOnUiThread block below.
            new Thread(new Runnable() {
                File picFile = null;
                @Override public void run() {
                    try {
                        Bitmap bitmapPicture = BitmapFactory.decodeByteArray(data, 0, data.length);

                        Matrix matrix = new Matrix();
                        // A landscape buffer is turned upright first; for example, a 1920x1080
                        // decode comes out as 1080x1920.
                        if (bitmapPicture != null && bitmapPicture.getWidth() > bitmapPicture.getHeight()) {
                            matrix.postRotate(90);
                        }

                        if (bitmapPicture != null) {
                            // horizontal mirror for the front camera
                            Matrix matrix1 = new Matrix();
                            // The array is a 3x3 matrix in row order with x scaled by -1, so a
                            // point (x, y) maps to (-x, y). createBitmap then shifts the
                            // transformed bounds back to the origin.
                            float[] array = new float[9];
                            array[0] = -1.0f;
                            array[1] = 0.0f;
                            array[2] = 0.0f;
                            array[3] = 0.0f;
                            array[4] = 1.0f;
                            array[5] = 0.0f;
                            array[6] = 0.0f;
                            array[7] = 0.0f;
                            array[8] = 1.0f;
                            matrix1.setValues(array);

                            // postConcat and postRotate apply after the earlier steps. The order
                            // is therefore the landscape rotation, then the mirror, then, on API
                            // 26 and above, a further 180 degree turn.
                            matrix.postConcat(matrix1);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                matrix.postRotate(180.0f);
                            }

                            Bitmap bitmap = Bitmap.createBitmap(bitmapPicture, 0, 0, bitmapPicture.getWidth(), bitmapPicture.getHeight(),
                                    matrix, false);
                            // A null path skips writing, which leaves picFile null and leads to
                            // the "Picture not Saved!" branch.
                            picFile = Utils.generatePicturePath();
                            if (picFile != null) {
                                FileOutputStream fos = new FileOutputStream(picFile);
                                try {
                                    // Written as JPEG at quality 90. The stream is closed in
                                    // finally even if compress or flush throws.
                                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                                    fos.flush();
                                } finally {
                                    fos.close();
                                }
                                Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length
                                        + " to " + picFile.getAbsolutePath());

                                Utils.addMediaToGallery(Uri.fromFile(picFile));
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // Clearing picFile on an I/O failure stops the dialog from being offered
                        // for a file that may be missing or only partly written.
                        picFile = null;
                        e.printStackTrace();
                    } catch (IOException e) {
                        picFile = null;
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                    } finally {
                        // Runs on every outcome, so the spinner is hidden, the preview restarted
                        // and the button re-enabled, as long as the fragment still has an
                        // activity.
                        String picName = null;
                        if (picFile != null) {
                            picName = picFile.getAbsolutePath();
                        }

                        if (getActivity() != null) {
                            // picName is assigned twice and so cannot be captured by the lambda;
                            // this single-assignment copy can.
                            String savedPic = picName;
                            getActivity().runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                startCamera();
                                takePic.setEnabled(true);

                                if (savedPic != null) {
                                    // The first handler reports the saved path to the listener and
                                    // closes the dialog. The second only closes it and leaves the
                                    // written file in place.
                                    dialog = Utils.showImageDialog(getContext(), savedPic, v -> {
                                        if (listener != null) {
                                            listener.selfieTaken(savedPic);
                                        }
                                        dialog.dismiss();
                                    }, v -> dialog.dismiss());

                                    dialog.show();

                                } else {
                                    Log.d(TAG, "Picture not Saved!");
                                }
                            });
                        }
                    }
                }
            }).start();
        }
    };

    /**
     * Keeps the screen on while the preview runs. Any exception from opening the camera is only
     * logged, so callers get no signal of failure.
     */
    public void startCamera() {
        try {
            if (cameraView != null) {
                if (getView() != null) {
                    getView().setKeepScreenOn(true);
                }
                cameraView.initCamera(true);
            }
        } catch (Exception ex) {
            Log.e(TAG, "startCamera: " + ex.getMessage());
        }
    }

    /**
     * Acts only when a session exists: it turns off keep-screen-on and closes that session through
     * CameraController, logging errors rather than throwing them.
     */
    public void stopCamera() {
        try {
            if (cameraView != null && cameraView.getCameraSession() != null) {
                if (getView() != null) {
                    getView().setKeepScreenOn(false);
                }
                CameraController.getInstance().close(cameraView.getCameraSession(), null, null);
            }
        } catch (Exception ex) {
            Log.e(TAG, "stopCamera: " + ex.getMessage());
        }
    }

    /**
     * Receives the absolute path of the saved JPEG once the user confirms it in the preview
     * dialog.
     */
    public interface OnTakeSelfieListener {
        void selfieTaken(String picName);
    }

    public void setListener(OnTakeSelfieListener listener) {
        this.listener = listener;
    }
}
