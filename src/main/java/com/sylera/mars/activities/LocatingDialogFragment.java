/*
 * Shows a title-less dialog on a transparent background with a pulsing circle animation and a
 * cancel button. The host activity is captured in onAttach and cleared in onDetach. A cancel tap
 * is passed to that activity as a CancelListener, and then the dialog dismisses itself, so the
 * host activity must implement CancelListener because the click handler casts it without a check.
 */
package com.sylera.mars.activities;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;

import com.sylera.mars.R;

public class LocatingDialogFragment extends androidx.fragment.app.DialogFragment {

    /**
     * Callback that the host activity implements to learn the user cancelled locating; the cancel
     * button calls it just before the dialog dismisses.
     */
    public interface CancelListener {
        public void onLocatingCancelled();
    }

    /**
     * Host activity; set only when onAttach receives an Activity and reset to null on detach. It
     * serves as both the cancel listener and the context for loading the animation.
     */
    Activity activity = null;
    /**
     * Time of the last accepted cancel tap on the elapsedRealtime clock, which wall-clock changes
     * do not affect.
     */
    private long lastClickTime = 0;

    @Override
    public void onDetach() {
        super.onDetach();
        activity = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // requestFeature has to be called before the dialog window gets its content, which the
        // DialogFragment sets only after onCreateView returns.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        View view = inflater.inflate(R.layout.locatedialog_fragment, container);

        // With a transparent window background, only the layout's own shapes show, without the
        // default dialog frame.
        getDialog().getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Button cancelLocatingButton = view.findViewById(R.id.cancelLocatingButton);
        cancelLocatingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // ignore repeated taps within one second
                if (SystemClock.elapsedRealtime() - lastClickTime < 1000){
                    return;
                }
                lastClickTime = SystemClock.elapsedRealtime();
                ((CancelListener)activity).onLocatingCancelled();
                dismiss();
            }
        });

        ImageView image = view.findViewById(R.id.pulseCircle);
        // The animation is loaded with the attached activity as context and starts on the circle
        // image as soon as the view is created.
        Animation pulse = AnimationUtils.loadAnimation(activity, R.anim.pulse_anim);
        image.startAnimation(pulse);

        return view;
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        // Only an Activity context is kept; any other Context leaves activity null.
        if (activity instanceof Activity){
            this.activity = (Activity)activity;
        }
    }
}
