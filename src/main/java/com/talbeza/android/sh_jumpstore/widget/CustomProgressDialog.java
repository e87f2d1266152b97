/*
 * A progress dialog whose settings can be given before it is shown: until onCreate creates the
 * progress bar, each setter stores its value in a field, and afterwards it goes straight to the
 * bar. onCreate inflates a spinner or horizontal layout chosen by style, finds the bar, replays
 * the stored values through the same setters, and only then runs the base onCreate. In horizontal
 * style a Handler is created and sendUpdate posts an empty message to it after each change; that
 * handler only passes the message on to the base Handler.
 */
package com.talbeza.android.sh_jumpstore.widget;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.talbeza.android.sh_jumpstore.R;
import com.talbeza.android.sh_jumpstore.common.MGDialogManager;

public class CustomProgressDialog extends AlertDialog {
    public Handler handler;
    public boolean started;

    public int max;
    public int progress;
    public int secondaryProgress;
    public int pendingIncrement;
    public int pendingSecondaryIncrement;
    public Drawable progressDrawable;
    public Drawable indeterminateDrawable;
    public CharSequence message;
    public boolean indeterminate;

    public CustomProgressDialog(Context context) {
        super(context);
        MGDialogManager.registerDialogContext(this, context);
    }

    public int getProgress() {
        if (progressBar != null) {
            return progressBar.getProgress();
        }
        // Before onCreate this returns only the stored value, without increments still waiting in
        // pendingIncrement.
        return progress;
    }

    public void incrementSecondaryProgress(int diff) {
        if (progressBar != null) {
            progressBar.incrementSecondaryProgressBy(diff);
            sendUpdate();
        } else {
            pendingSecondaryIncrement += diff;
        }
    }

    public void setMax(int max) {
        if (progressBar != null) {
            progressBar.setMax(max);
            sendUpdate();
        } else {
            this.max = max;
        }
    }

    public void setProgress(int value) {
        // Guarded by progressBar like the other setters, so a value set before onCreate is kept in
        // progress and replayed once the view is inflated.
        if (progressBar != null) {
            progressBar.setProgress(value);
            sendUpdate();
        } else {
            progress = value;
        }
    }

    // 0: spinner, 1: horizontal
    public int style = 0;

    /**
     * Set the style to 0 (spinner) or 1 (horizontal)
     * @param aStyle which type should this dialog be
     */
    public void setStyle(int aStyle) {
        // Must be set before the dialog is shown: onCreate reads it once to pick the layout, and
        // only style 1 creates the handler that sendUpdate uses.
        style = aStyle;
    }

    public void setSecondaryProgress(int secondaryProgress) {
        if (progressBar != null) {
            progressBar.setSecondaryProgress(secondaryProgress);
            sendUpdate();
        } else {
            this.secondaryProgress = secondaryProgress;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        LayoutInflater inflater = LayoutInflater.from(super.getContext());
        if (style == 1) {
            handler = new Handler()  {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);
                }
            };
            View view = inflater.inflate(R.layout.alert_dialog_progress, null);
            progressBar = (ProgressBar)view.findViewById(R.id.progress);
            setView(view);
        } else {
            View view = inflater.inflate(R.layout.progress_dialog, null);
            progressBar = (ProgressBar)view.findViewById(R.id.progress);
            messageView = (TextView)view.findViewById(R.id.message);
            setView(view);
        }
        // Max is replayed first, so a stored progress above the bar's default maximum is not
        // clamped; max 200 then progress 150 keeps 150. Values of zero or below are not replayed
        // and leave the bar's own defaults.
        if (max > 0) {
            setMax(max);
        }
        if (progress > 0) {
            setProgress(progress);
        }
        if (secondaryProgress > 0) {
            setSecondaryProgress(secondaryProgress);
        }
        // Increments land on top of the replayed progress, so setProgress(40) and
        // incrementProgress(10) before showing give 50.
        if (pendingIncrement > 0) {
            incrementProgress(pendingIncrement);
        }
        if (pendingSecondaryIncrement > 0) {
            incrementSecondaryProgress(pendingSecondaryIncrement);
        }
        if (progressDrawable != null) {
            setProgressDrawable(progressDrawable);
        }
        if (indeterminateDrawable != null) {
            setIndeterminateDrawable(indeterminateDrawable);
        }
        if (message != null) {
            setMessage(message);
        }
        // Applied unconditionally, so the stored false default is pushed to the bar too.
        setIndeterminate(indeterminate);
        sendUpdate();
        // The base onCreate runs last, after setView has supplied the inflated layout.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        started = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        started = false;
    }

    @Override
    public void setMessage(CharSequence message) {
        if (progressBar != null) {
            // Only the spinner layout has its own message view; horizontal style shows the message
            // in the AlertDialog's message area.
            if (style == 1) {
                super.setMessage(message);
            } else {
                messageView.setText(message);
            }
        } else {
            this.message = message;
        }
    }

    public void incrementProgress(int diff) {
        if (progressBar != null) {
            progressBar.incrementProgressBy(diff);
            sendUpdate();
        } else {
            // Increments made before onCreate add up: two calls with 5 leave 10, replayed as one
            // increment of 10.
            pendingIncrement += diff;
        }
    }

    /**
     * The drawable setters apply or store their value but do not call sendUpdate.
     */
    public void setProgressDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setProgressDrawable(d);
        } else {
            progressDrawable = d;
        }
    }

    public final void sendUpdate() {
        // Spinner style creates no handler, so this check is what keeps a null handler from being
        // used there.
        if (style == 1) {
            handler.sendEmptyMessage(0);
        }
    }

    public void setIndeterminateDrawable(Drawable d) {
        if (progressBar != null) {
            progressBar.setIndeterminateDrawable(d);
        } else {
            indeterminateDrawable = d;
        }
    }

    public boolean isIndeterminate() {
        if (progressBar != null) {
            return progressBar.isIndeterminate();
        }
        return indeterminate;
    }

    public void setIndeterminate(boolean indeterminate) {
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        } else {
            this.indeterminate = indeterminate;
        }
    }

    /**
     * Null until onCreate; every setter and getter uses it as the sign that the views exist.
     */
    public ProgressBar progressBar;
    /**
     * Found only in spinner style; stays null in horizontal style.
     */
    public TextView messageView;
}
