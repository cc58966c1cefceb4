/*
 * Builds a full-screen camera screen for photographing a passport page: a camera preview with
 * tap-to-focus, a rectangular focus overlay, a hint line and a capture button. A button press
 * disables the button and asks CameraController to take a picture from the current session. The
 * picture callback rotates and crops the image on a worker thread and writes it as a JPEG. Back on
 * the UI thread it restarts the camera, re-enables the button and shows a preview dialog whose
 * confirm action passes the file path to the OnTakePhotoListener. The camera starts when the
 * fragment becomes visible, on resume after that, and when a listener is set, and it stops on
 * pause or when hidden; isFragmentLoaded links these paths, and the keep-screen-on window flag
 * follows the camera.
 */
package nexus.passport.ui.verification.fragments;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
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

public class VerifyCameraFragment extends BaseFragment {

    public static final String TAG = "VerifyCameraFragment";

    private CameraView cameraView;
    private Button takePhotoBtn;
    /**
     * Set true once the fragment has been shown through setUserVisibleHint(true); onResume only
     * restarts the camera while it is set, and hiding only stops the camera when it was set.
     */
    private boolean isFragmentLoaded = false;
    /**
     * Holds the preview dialog last shown, so its own button handlers can dismiss it and onDestroy
     * can close it if it is still open.
     */
    private Dialog dialog;
    private ProgressBar progressBar;
    private LinearLayout lineLyt;
    private TextView tvInfo;
    private OnTakePhotoListener listener;

    /**
     * Selects which page hint tvInfo shows: true gives the first page text, false the second.
     */
    private boolean isFornt = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        FrameLayout rootView = new FrameLayout(getContext());
        rootView.setBackgroundColor(getTheme().getColor("key_mainBackground"));

        cameraView = new CameraView(getActivity(), false);
        cameraView.setBackgroundColor(0xff000000);
        // Returning false leaves the touch unconsumed; only the event's view coordinates are
        // passed on as the focus point.
        cameraView.setOnTouchListener((v, event) -> {
            int maskX = (int) event.getX();
            int maskY = (int) event.getY();
            cameraView.focusToPoint(maskX, maskY);
            return false;
        });
        rootView.addView(cameraView, ViewUtils.linearMatchWrap());

        FocusView focusView = new FocusView(getContext(), FocusView.FocusType.RECTANGLE);
        rootView.addView(focusView, ViewUtils.frameMatchWrap());

        LinearLayout infoLyt = new LinearLayout(getContext());
        infoLyt.setGravity(Gravity.CENTER_VERTICAL);
        infoLyt.setOrientation(LinearLayout.HORIZONTAL);
        infoLyt.setPadding(Theme.dp(15), Theme.dp(55), Theme.dp(15), 0);
        rootView.addView(infoLyt, ViewUtils.frameMatchWrap());

        ImageView img = new ImageView(getContext());
        img.setImageResource(R.drawable.ic_pass_camera);
        infoLyt.addView(img, ViewUtils.linearParams(40, 40));

        tvInfo = new TextView(getContext());
        tvInfo.setText(R.string.first_page_pass_desc);
        tvInfo.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        tvInfo.setTextColor(0xffffffff);
        tvInfo.setTypeface(Theme.font_2);
        tvInfo.setPadding(Theme.dp(10), 0, 0, 0);
        // Width 0 with weight 1 lets the text take the rest of the row beside the 40-unit icon; -2
        // is WRAP_CONTENT height.
        infoLyt.addView(tvInfo, new LinearLayout.LayoutParams(0, -2, 1));

        // Applies the stored isFornt now that tvInfo exists, so a choice made before the view was
        // built is still shown.
        setPageDesc(isFornt);

        lineLyt = new LinearLayout(getContext());
        lineLyt.setVisibility(View.GONE);
        lineLyt.setBackgroundResource(R.drawable.camera_rectangle);
        rootView.addView(lineLyt);

        takePhotoBtn = new Button(getContext());
        takePhotoBtn.setTextColor(0xffffffff);
        takePhotoBtn.setText(R.string.take_picture);
        takePhotoBtn.setTypeface(Theme.font_2);
        takePhotoBtn.setPadding(Theme.dp(25), 0, Theme.dp(25), 0);
        takePhotoBtn.setBackground(ViewUtils.getRect(getTheme().getColor("key_primaryColor"), Theme.dp(20)));
        // -2 is WRAP_CONTENT width; the button is 45dp high, centred at the bottom, with a 30dp
        // bottom margin set next.
        FrameLayout.LayoutParams imLp = ViewUtils.frameNoDp(-2, Theme.dp(45), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        imLp.setMargins(0, 0, 0, Theme.dp(30));
        rootView.addView(takePhotoBtn, imLp);
        takePhotoBtn.setOnClickListener(v -> {
            try {
                // With a session, the button is disabled before capture so a second press cannot
                // start another one until the callback re-enables it; without a session, a press
                // only retries starting the camera.
                if (cameraView.getCameraSession() != null) {
                    v.setEnabled(false);
                    CameraController.getInstance().takePicture(cameraView.getCameraSession(), takPicCallBack);
                } else startCamera();
            } catch (Exception e) {
                v.setEnabled(true);
                ViewUtils.showErrorDialog(getActivity(), getString(R.string.error), getString(R.string.error_take_pic), false);
            }
        });

        progressBar = new ProgressBar(getContext());
        rootView.addView(progressBar, ViewUtils.frameNoDp(-2, -2, Gravity.CENTER));
        progressBar.setVisibility(View.GONE);

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isFragmentLoaded) startCamera();
    }


    @Override
    public void onDestroy() {
        if (dialog != null && dialog.isShowing())
            dialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            setLineStyle();
            startCamera();
            isFragmentLoaded = true;
        } else if (isFragmentLoaded) {
            stopCamera();
            isFragmentLoaded = false;
        }
        Log.v(TAG, "setUserVisibleHint: " + isVisibleToUser);
    }

    /**
     * Sets keep-screen-on when an activity and window exist, then initialises the camera; any
     * exception is only logged, so a failed start is retried by the next capture press, which
     * finds no session.
     */
    public void startCamera() {
        try {
            Log.d(TAG, "startCamera: ");
            if (cameraView != null) {
                if (getActivity() != null) {
                    if (getActivity().getWindow() != null)
                        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                cameraView.initCamera(false);
            }
        } catch (Exception ex) {
            Log.e(TAG, "startCamera: " + ex.getMessage());
        }
    }

    /**
     * Closes the session only when one exists, but clears keep-screen-on in either case.
     */
    public void stopCamera() {
        if (cameraView != null && cameraView.getCameraSession() != null) {
            CameraController.getInstance().close(cameraView.getCameraSession(), null, null);
        }
        if (getActivity() != null)
        {
            if (getActivity().getWindow() != null)
                getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    private void setLineStyle() { }

    @Override
    public void onPause() {
        // Stops the camera before the superclass pause so it is released as the fragment leaves
        // the foreground.
        stopCamera();
        super.onPause();
    }

    /**
     * Null image data just re-enables the button. Otherwise the progress bar is shown, and
     * decoding, cropping and saving run on a new thread so the UI thread is not blocked.
     */
    private Camera.PictureCallback takPicCallBack = new Camera.PictureCallback() {

        @Override
        public void onPictureTaken(final byte[] data, Camera camera) {
            if (data == null) {
                takePhotoBtn.setEnabled(true);
                return;
            }
            progressBar.setVisibility(View.VISIBLE);
            new Thread(new Runnable() {
                File picFile = null;
                @Override
                public void run() {
                    try {
                        Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length);
                        android.graphics.Matrix matrix = new android.graphics.Matrix();
                        // Landscape bitmaps are turned 90 degrees so the result is portrait; for
                        // example, a 4000x3000 image becomes 3000x4000.
                        if (bmp != null && bmp.getWidth() > bmp.getHeight())
                            matrix.postRotate(90);
                        if (bmp != null) {
                            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
                            // keep a horizontal band of height/2.8, starting height/2.8 from the top
                            int cropSize = (int) (bmp.getHeight() / 2.8);
                            // Continuing the example, cropSize is (int)(4000 / 2.8) = 1428, so
                            // rows 1428 to 2855 are kept at the full 3000 width.
                            bmp = Bitmap.createBitmap(bmp, 0, cropSize, bmp.getWidth(), cropSize, null, false);
                            // The DCIM/Camera directory is created if needed, and mkdirs' result
                            // is not checked; the file written goes wherever
                            // Utils.generatePicturePath points.
                            File parent0 = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                            File parent = new File(parent0.getAbsolutePath(), "Camera");
                            parent.mkdirs();

                            // When no path can be generated, nothing is written and picFile stays
                            // null, so no preview dialog follows.
                            if ((picFile = Utils.generatePicturePath()) != null) {
                                // Quality 100 gives the largest JPEG; the inner finally closes the
                                // stream even if compress or flush throws.
                                FileOutputStream fo = new FileOutputStream(picFile);
                                try {
                                    bmp.compress(Bitmap.CompressFormat.JPEG, 100, fo);
                                    fo.flush();
                                } finally {
                                    fo.close();
                                }
                                Log.d(TAG, "onPictureTaken - wrote bytes: " + data.length + " to " + picFile.getAbsolutePath());
                                // Registers the saved file with the device gallery.
                                Utils.addMediaToGallery(Uri.fromFile(picFile));
                            }
                        }
                    } catch (FileNotFoundException e) {
                        // Resetting picFile on a write failure keeps the finally block from
                        // offering a file that was not fully written.
                        picFile = null;
                        e.printStackTrace();
                    } catch (IOException e) {
                        picFile = null;
                        e.printStackTrace();
                    } catch (OutOfMemoryError e) {
                        // Catching OutOfMemoryError from decoding or bitmap creation lets the
                        // thread still reach the finally block and restore the button and progress
                        // bar.
                        e.printStackTrace();
                    } finally {
                        // This runs on every outcome. The path is null when no file could be
                        // generated or written, and then no preview dialog is shown.
                        final String path = (picFile != null) ? picFile.getAbsolutePath() : null;
                        // When the fragment has no activity, the UI is not updated.
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(() -> {
                                progressBar.setVisibility(View.GONE);
                                // The camera is restarted after every capture attempt, before any
                                // preview dialog appears.
                                startCamera();
                                takePhotoBtn.setEnabled(true);
                                if (path != null) {
                                    // Confirm passes the path to the listener when one is set,
                                    // then closes the dialog; the second handler only closes it.
                                    // The dialog field is read when a button is clicked, not when
                                    // the handler is created.
                                    dialog = Utils.showImageDialog(getContext(), path, click -> {
                                        Log.d(TAG, "Picture Send: " + picFile);
                                        if (listener != null)
                                            listener.photoTaken(path);
                                        dialog.dismiss();
                                    }, click -> dialog.dismiss());
                                    dialog.show();
                                } else Log.d(TAG, "Picture not Saved!");

                            });
                        }
                    }
                }
            }).start();
        }
    };

    public void setListener(OnTakePhotoListener listener) {
        this.listener = listener;
        // Setting a listener also starts the camera, so a fragment wired up after it became
        // visible still shows a preview.
        startCamera();
    }

    /**
     * The choice is always stored and applied in onCreateView. Once the view exists the text is
     * also changed directly.
     */
    public void setPageDesc(boolean isFornt) {
        this.isFornt = isFornt;
        if (tvInfo != null)
            tvInfo.setText(isFornt ? R.string.first_page_pass_desc : R.string.second_page_pass_desc);
    }

    /**
     * Receives the absolute path of the saved JPEG, only after the user confirms the preview
     * dialog.
     */
    public interface OnTakePhotoListener {
        void photoTaken(String path);
    }
}
