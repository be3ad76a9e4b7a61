/*
 * Shows a full-screen slideshow of the image files in the kiosk screensaver folder and closes it
 * when the user taps. onActivityCreated resolves the folder and sets the tap handler. Each time
 * the fragment is shown, handleImageScreensaver fills the ViewFlipper, reads the delay and
 * random-order settings and schedules mFlip. mFlip then advances one slide per period and reposts
 * itself. Hiding the fragment cancels the pending mFlip and empties the flipper, so the next show
 * starts fresh. Every failure asks the host, through OnFragmentInteractionListener, to close the
 * screensaver with false; a user tap closes it with true.
 */
package com.velsarel.kioskbrowser.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.ViewFlipper;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.velsarel.kioskbrowser.R;
import com.velsarel.kioskbrowser.helper.PreferencesHelper;
import com.velsarel.kioskbrowser.helper.StorageHelper;

import java.io.File;
import java.util.Random;

import timber.log.Timber;

public class ImageScreensaverFragment extends Fragment {
    private OnFragmentInteractionListener mListener;
    private File parentFolder;
    private Boolean mIsActive = false;
    /**
     * Drives slide changes instead of the ViewFlipper's own timer; mFlip is posted to it and
     * removed from it.
     */
    private Handler flipHandler = new Handler();
    /**
     * Period between slides in milliseconds; it is set on each show and read by mFlip.
     */
    private int slideDelay;
    private Random mRand = new Random();
    /**
     * Copied from the settings on each show so that mFlip picks a random slide instead of the next
     * one.
     */
    private boolean randomFlipping;

    public Boolean isActive() {
        return mIsActive;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_image_screensaver, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        flipHandler.removeCallbacks(mFlip);
        Timber.d("onDestroy()");
    }

    @Override
    public void onPause() {
        super.onPause();

        ViewFlipper flipper = getView().findViewById(R.id.screensaverFlipper);
        if (flipper != null) {
            // Stops only the ViewFlipper's own auto-flipping; the handler-posted mFlip is
            // cancelled in onHiddenChanged.
            flipper.stopFlipping();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        parentFolder = new File(StorageHelper.getKioskStorageDirectory(requireActivity(),StorageHelper.SCREENSAVER));
        ViewFlipper flipper = getView().findViewById(R.id.screensaverFlipper);
        // A tap anywhere on the slideshow clears its state and views before telling the host the
        // exit was user-requested.
        flipper.setOnClickListener(v -> {
            mIsActive = false;
            flipper.stopFlipping();
            flipper.removeAllViews();
            mListener.exitImageScreensaverRequested(true);
        });

        flipper.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.black));
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(
                    context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        if (hidden) {
            mIsActive = false;

            ViewFlipper flipper = getView().findViewById(R.id.screensaverFlipper);
            if (flipper != null) {
                // Removing the pending mFlip keeps a slide change from running after the
                // screensaver is hidden.
                flipHandler.removeCallbacks(mFlip);
                flipper.stopFlipping();
                // addFlipperImages only appends, so without this each show would add the folder's
                // images again.
                flipper.removeAllViews();
            }
        } else {
            mIsActive = true;
            handleImageScreensaver();
        }
    }

    private void handleImageScreensaver() {
        try {
            PreferencesHelper preferencesHelper = PreferencesHelper.getInstance();

            // The setting is in seconds: a value of 5 gives 5000 ms.
            slideDelay = preferencesHelper.getScreensaverSlideDelay() * 1000;
            randomFlipping = preferencesHelper.randomiseScreensaverContent();

            ViewFlipper flipper = getView().findViewById(R.id.screensaverFlipper);
            if (flipper != null) {
                addFlipperImages(flipper, parentFolder);

                if (flipper.getChildCount() == 0) {
                    mListener.exitImageScreensaverRequested(false);
                    return;
                }

                if (preferencesHelper.randomiseScreensaverContent()) {
                    // In random mode the first slide shown is a random index in the range 0 to
                    // childCount - 1.
                    flipper.setDisplayedChild(mRand.nextInt(flipper.getChildCount()));
                }

                flipper.setAnimation(inFromRightAnimation());
                flipper.setInAnimation(inFromRightAnimation());
                flipper.setOutAnimation(outToLeftAnimation());

                // Auto-start stays off because the handler controls timing; the first change
                // happens slideDelay after the show.
                flipper.setAutoStart(false);
                flipHandler.postDelayed(mFlip, slideDelay);
            }
        } catch (Exception e) {
            // Some error reading files?
            mListener.exitImageScreensaverRequested(false);
        }
    }

    private Runnable mFlip = new Runnable() {
        @Override
        public void run() {
            try {
                ViewFlipper flipper = getView().findViewById(R.id.screensaverFlipper);
                int childCount = flipper.getChildCount();
                // With 0 or 1 images nothing is advanced or reposted, so the slideshow stays on a
                // single frame.
                if (childCount > 1) {
                    if (randomFlipping) {
                        flipper.setDisplayedChild(checkRandom(childCount, flipper.getDisplayedChild()));
                    } else {
                        flipper.showNext();
                    }

                    // Reposting itself keeps one change per slideDelay until onHiddenChanged
                    // removes the callback.
                    flipHandler.postDelayed(this, slideDelay);
                }
            } catch (Exception e) {
                Timber.d(e);
                mListener.exitImageScreensaverRequested(false);
            }
        }
    };

    private void addFlipperImages(ViewFlipper flipper, File parentFolder) {
        try {
            DisplayMetrics metrics = new DisplayMetrics();
            requireActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // listFiles returns null when the path is missing or is not a directory; in that case
            // nothing is added.
            File[] filesArray = parentFolder.listFiles();
            if (filesArray != null) {
                for (File currentFile : filesArray) {
                    String fileName = currentFile.getName().toLowerCase();
                    // The extension check is case-insensitive because the name was lowercased, so
                    // "A.JPG" matches. Hidden files and names starting with a dot are skipped.
                    if ((fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".jpeg") ||
                            fileName.endsWith(".gif")) && !currentFile.isHidden() && !fileName.startsWith(".")) {
                        ImageView imageView = new ImageView(requireActivity());
                        imageView.setBackgroundColor(ContextCompat.getColor(requireActivity(), android.R.color.black));
                        // Both Glide caches are bypassed, so each show decodes the current file
                        // contents, scaled with fitCenter.
                        Glide.with(requireActivity())
                                .load(currentFile)
                                .fitCenter()
                                .diskCacheStrategy(DiskCacheStrategy.NONE)
                                .skipMemoryCache(true)
                                .into(imageView);

                        flipper.addView(imageView);
                    }

                }
            }
        } catch (Exception e) {
            Timber.d(e);
            mListener.exitImageScreensaverRequested(false);
        }
    }

    /**
     * Draws until the index differs from the current one. For example, with 3 slides and slide 1
     * current, it draws until it gets 0 or 2. The caller must guarantee childCount > 1, or the
     * loop never ends; mFlip does.
     */
    private int checkRandom(int childCount, int currentChild) {
        int randomNumber = currentChild;
        while (randomNumber == currentChild) {
            randomNumber = mRand.nextInt(childCount);
        }
        return randomNumber;
    }

    private Animation inFromRightAnimation() {
        // The slide enters from 1.2 parent widths to the right and ends at its resting position
        // over 500 ms, speeding up as it goes. outToLeftAnimation mirrors this to -1.2.
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, +1.2f,
                Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    private Animation outToLeftAnimation() {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, -1.2f,
                Animation.RELATIVE_TO_PARENT, 0.00f,
                Animation.RELATIVE_TO_PARENT, 0.00f);
        animation.setDuration(500);
        animation.setInterpolator(new AccelerateInterpolator());
        return animation;
    }

    public interface OnFragmentInteractionListener {
        void exitImageScreensaverRequested(boolean requestedByItem);
    }
}
