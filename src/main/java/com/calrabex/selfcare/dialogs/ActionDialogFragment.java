/*
 * Builds a general-purpose action dialog from resource ids: an optional image, title, message,
 * additional message, custom content layout and up to three buttons. A zero (or negative) id hides
 * that part. onCreateDialog looks up every view in dialogView and binds each button to a
 * forwarding click handler that reads its listener field at click time, so click listeners may be
 * set before or after creation. The setters that touch views need onCreateDialog to have run
 * first, because the view fields are only assigned there. Subclasses move the dialog into a
 * spinner state with showLoading, then into an outcome state with showResult, and can turn the
 * buttons into a single navigation button with setHomeButton.
 */
package com.calrabex.selfcare.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.calrabex.selfcare.R;
import com.calrabex.selfcare.helpers.ReturningAction;

public class ActionDialogFragment extends BaseDialogFragment {

    public final static String TAG = "ActionDialogFragment";

    /**
     * Layout resource inflated into content_container; 0 means no custom content and the container
     * is hidden.
     */
    protected int containerLayout;
    private ViewGroup contentContainer;
    private int imageRes, titleResource, messageRes, additionalMessageRes;
    private int confirmButtonText, neutralButtonText, cancelButtonText;
    private ImageView imageView;
    private TextView titleView, messageView, additionalMessageView;
    private Button confirmButton, neutralButton, cancelButton;
    private ProgressBar progressView;
    /**
     * Bound in onCreateDialog but never shown or hidden in this class, so callers or subclasses
     * drive the horizontal progress themselves.
     */
    public ProgressBar horizontalProgress;
    public TextView horizontalProgressText;
    public LinearLayout horizontalProgressWrapper;
    private ViewGroup buttonContainer;

    private DialogInterface.OnCancelListener cancelListener;
    private DialogInterface.OnDismissListener dismissListener;

    private View.OnClickListener cancelButtonClickListener;
    private View.OnClickListener confirmButtonClickListener;
    private View.OnClickListener neutralButtonClickListener;
    private OnConfirmListener onConfirmListener;
    private OnConfirmProcessDoneListener onConfirmProcessDoneListener;
    /**
     * Only takes effect if set before onCreateDialog, which invokes it once at the end of
     * creation.
     */
    private CreateDialogListener createDialogListener;

    public interface CreateDialogListener {
        void onDialogCreated();
    }

    public interface OnConfirmListener {
        void onConfirm();
    }

    public interface OnConfirmProcessDoneListener {
        void onConfirmProcessDone(String result);
    }

    /**
     * Used when the framework recreates the fragment; every id stays 0, so all optional parts are
     * hidden unless a subclass sets them.
     */
    public ActionDialogFragment() {
    }

    /**
     * Every id argument is optional: passing 0 hides the matching view or button in
     * onCreateDialog.
     */
    public ActionDialogFragment(int containerLayout, int imageRes, int titleRes, int messageRes, int additionalMessageRes,
                                int confirmButtonText, int neutralButtonText,
                                int cancelButtonText) {
        this.containerLayout = containerLayout;
        this.imageRes = imageRes;
        this.titleResource = titleRes;
        this.messageRes = messageRes;
        this.additionalMessageRes = additionalMessageRes;
        this.confirmButtonText = confirmButtonText;
        this.neutralButtonText = neutralButtonText;
        this.cancelButtonText = cancelButtonText;
    }

    /**
     * For dialogs that show only the image, the custom layout and confirm/cancel buttons, with no
     * title or messages.
     */
    public ActionDialogFragment(int containerLayout, int imageRes, int confirmButtonText, int cancelButtonText) {
        this(containerLayout, imageRes, 0, 0, 0, confirmButtonText, 0, cancelButtonText);
    }

    public ActionDialogFragment(int imageRes, int titleRes, int messageRes, int confirmButtonText, int cancelButtonText) {
        this(0, imageRes, titleRes, messageRes, 0, confirmButtonText, 0, cancelButtonText);
    }

    public ActionDialogFragment(int imageRes, int titleRes, int messageRes, int additionalMessageRes, int confirmButtonText, int cancelButtonText) {
        this(0, imageRes, titleRes, messageRes, additionalMessageRes, confirmButtonText, 0, cancelButtonText);
    }

    @Override
    protected int getContentView() {
        return R.layout.dialog_action;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        super.onCreateDialog(savedInstanceState);
        if (shouldDismissDialog(savedInstanceState)) {
            // When the base class reports that the dialog should be dismissed, the method returns
            // before any view lookup, so the view fields stay null and the view-touching setters
            // must not be called.
            return dialogView;
        }
        contentContainer = dialogView.findViewById(R.id.content_container);
        // Valid resource ids are positive, so the "> 0" tests here and below treat 0 as "not
        // supplied".
        if (containerLayout > 0) {
            requireActivity().getLayoutInflater().inflate(containerLayout, contentContainer);
            contentContainer.setVisibility(View.VISIBLE);
        } else {
            contentContainer.setVisibility(View.GONE);
        }
        progressView = dialogView.findViewById(R.id.progress);
        // Tints the indeterminate spinner white with SRC_IN so that only its shape keeps the
        // drawable's alpha.
        progressView.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(requireContext(), android.R.color.white), PorterDuff.Mode.SRC_IN);
        horizontalProgressWrapper = dialogView.findViewById(R.id.horizontal_progress_wrapper);
        horizontalProgress = dialogView.findViewById(R.id.horizontal_progress);
        horizontalProgressText = dialogView.findViewById(R.id.progress_text);

        titleView = dialogView.findViewById(R.id.title);
        if (titleResource > 0) {
            titleView.setText(titleResource);
        } else {
            titleView.setVisibility(View.GONE);
        }
        messageView = dialogView.findViewById(R.id.message);
        if (messageRes > 0) {
            messageView.setText(messageRes);
        } else {
            messageView.setVisibility(View.GONE);
        }
        additionalMessageView = dialogView.findViewById(R.id.additional_message);
        if (additionalMessageRes > 0) {
            additionalMessageView.setText(additionalMessageRes);
            additionalMessageView.setVisibility(View.VISIBLE);
        } else {
            additionalMessageView.setVisibility(View.GONE);
        }

        imageView = dialogView.findViewById(R.id.image);
        if (imageRes > 0) {
            setImage(imageRes);
            revealImage();
        } else {
            imageView.setVisibility(View.GONE);
        }

        confirmButton = dialogView.findViewById(R.id.confirmButton);
        // The handler delegates to the field instead of capturing a listener, so a later
        // setConfirmButtonClickListener call takes effect without rebinding; the neutral and
        // cancel buttons use the same pattern.
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (confirmButtonClickListener != null) {
                    confirmButtonClickListener.onClick(v);
                }
            }
        });
        if (confirmButtonText > 0) {
            confirmButton.setText(confirmButtonText);
        } else {
            confirmButton.setVisibility(View.GONE);
        }

        neutralButton = dialogView.findViewById(R.id.neutralButton);
        neutralButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (neutralButtonClickListener != null) {
                    neutralButtonClickListener.onClick(v);
                }
            }
        });
        if (neutralButtonText > 0) {
            neutralButton.setText(neutralButtonText);
        } else {
            neutralButton.setVisibility(View.GONE);
        }

        cancelButton = dialogView.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cancelButtonClickListener != null) {
                    cancelButtonClickListener.onClick(v);
                }
            }
        });
        if (cancelButtonText > 0) {
            cancelButton.setText(cancelButtonText);

            // A default cancel action is installed only when the cancel button is visible and no
            // listener was supplied before creation; a hidden cancel button gets none.
            if (cancelButtonClickListener == null) {
                setDefaultCancelButtonListener();
            }
        } else {
            cancelButton.setVisibility(View.GONE);
        }

        buttonContainer = dialogView.findViewById(R.id.button_container);

        // Fires after every view is bound, so the callback may safely call the text, image and
        // button setters.
        if (createDialogListener != null) {
            createDialogListener.onDialogCreated();
        }

        return dialogView;
    }

    public void setCreateDialogListener(CreateDialogListener listener) {
        this.createDialogListener = listener;
    }

    public void setCancelButtonClickListener(View.OnClickListener listener) {
        this.cancelButtonClickListener = listener;
    }

    public void setConfirmButtonClickListener(View.OnClickListener listener) {
        this.confirmButtonClickListener = listener;
    }

    public void setNeutralButtonClickListener(View.OnClickListener listener) {
        this.neutralButtonClickListener = listener;
    }

    public void setConfirmListener(OnConfirmListener listener) {
        this.onConfirmListener = listener;
    }

    public void setConfirmProcessDoneListener(OnConfirmProcessDoneListener listener) {
        this.onConfirmProcessDoneListener = listener;
    }

    public void setCancelListener(DialogInterface.OnCancelListener listener) {
        this.cancelListener = listener;
    }

    public void setDismissListener(DialogInterface.OnDismissListener listener) {
        this.dismissListener = listener;
    }

    /**
     * The icon container starts at scale 0 and grows to full size after a 160 ms delay; the
     * overshoot interpolator makes it briefly exceed scale 1 before settling.
     */
    protected void revealImage() {
        View iconContainer = dialogView.findViewById(R.id.icon_container);
        iconContainer.setScaleX(0.f);
        iconContainer.setScaleY(0.f);
        ViewCompat.animate(iconContainer).scaleX(1.f).scaleY(1.f).setStartDelay(160L).setInterpolator(new OvershootInterpolator()).start();
    }

    protected void setImage(int image) {
        imageView.setImageResource(image);
        imageView.setVisibility(View.VISIBLE);
    }

    /**
     * A null or empty title hides the view.
     */
    protected void setTitleText(String title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
    }

    /**
     * Unlike setTitleText, this always makes the view visible, even for a null or empty message.
     */
    protected void setMessageText(String message) {
        messageView.setText(message);
        messageView.setVisibility(View.VISIBLE);
    }

    protected void setAdditionalMessageText(String message) {
        additionalMessageView.setText(message);
        additionalMessageView.setVisibility(View.VISIBLE);
    }

    public void setConfirmButtonText(int confirmButtonText) {
        if (confirmButtonText > 0) {
            confirmButton.setText(confirmButtonText);
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            confirmButton.setVisibility(View.GONE);
        }
    }

    public void setNeutralButtonText(int neutralButtonText) {
        if (neutralButtonText > 0) {
            neutralButton.setText(neutralButtonText);
            neutralButton.setVisibility(View.VISIBLE);
        } else {
            neutralButton.setVisibility(View.GONE);
        }
    }

    public void setCancelButtonText(int cancelButtonText) {
        if (cancelButtonText > 0) {
            cancelButton.setText(cancelButtonText);
            cancelButton.setVisibility(View.VISIBLE);
        } else {
            cancelButton.setVisibility(View.GONE);
        }
    }

    public void setConfirmButtonEnabled(boolean enabled) {
        confirmButton.setEnabled(enabled);
    }

    /**
     * Clearing titleResource also affects later showResult(String) calls, which will then pass a
     * null title.
     */
    protected void showLoadingWithRemovedTitle() {
        this.titleResource = 0;
        this.showLoading();
    }

    protected void showLoading() {
        // The title is looked up only for a positive id; otherwise null is passed, and
        // setTitleText then hides the title view.
        this.showLoading(true, titleResource > 0 ? getString(titleResource) : null, getString(R.string.wait_message));
    }

    protected void showResult(String message) {
        // Reuses the constructor title. For example, a title id of 0 gives showResult(null,
        // message), so only the image, the message and the buttons are shown.
        this.showResult(titleResource > 0 ? getString(titleResource) : null, message);
    }

    protected void showResult(String title, String message) {
        this.showLoading(false, title, message);
    }

    /**
     * Shared by both states. With load=true the image and buttons are hidden and the spinner
     * shown; with load=false the reverse. The custom content and the additional message are hidden
     * in both states, and nothing here restores them.
     */
    private void showLoading(boolean load, String title, String message) {
        this.imageView.setVisibility(load ? View.GONE : View.VISIBLE);
        titleView.setVisibility(!TextUtils.isEmpty(title) && !load ? View.VISIBLE : View.GONE);
        this.contentContainer.setVisibility(View.GONE);
        this.additionalMessageView.setVisibility(View.GONE);
        this.buttonContainer.setVisibility(load ? View.GONE : View.VISIBLE);
        this.progressView.setVisibility(load ? View.VISIBLE : View.GONE);
        // setTitleText runs last, so the title's final visibility depends only on whether title is
        // empty.
        setTitleText(title);
        setMessageText(message);
    }

    /**
     * Replaces the buttons with a single confirm button. Its label comes from the activity's
     * returning action when one exists, otherwise from return_to_dashboard.
     */
    protected void setHomeButton() {
        // Captured once when the button is set up; the click handler uses this value, not the
        // state at click time.
        boolean hasReturningAction = getMainActivity().returningAction.hasReturningAction();
        int buttonText = hasReturningAction ? getMainActivity().returningAction.getType().getButtonTextResource() :
                R.string.return_to_dashboard;
        setNeutralButtonText(0);
        setCancelButtonText(0);
        setConfirmButtonText(buttonText);
        setConfirmButtonClickListener(view -> {
            // The dialog is cancelled before navigating, so the cancel listener fires first.
            dialogView.cancel();
            if (hasReturningAction) {
                getMainActivity().navigateBottomMenuView(getMainActivity().returningAction.getType().getMenuDestinationRes());
                getMainActivity().navigateToWithArguments(getMainActivity().returningAction.getType().getDestination(), getMainActivity().returningAction.getBundle());
                // Resets the returning action to the default after navigating, so a later
                // setHomeButton falls back to the dashboard unless a new action is stored.
                getMainActivity().returningAction = ReturningAction.getDefaultReturningAction();
                getMainActivity().reloadAccounts();
            } else {
                getMainActivity().navigateBottomMenuView(R.id.action_dashboard);
            }
        });
    }

    protected void fireOnConfirmListener() {
        if (onConfirmListener != null) {
            onConfirmListener.onConfirm();
        }
    }

    protected void fireOnConfirmProcessDoneListener(String result) {
        if (this.onConfirmProcessDoneListener != null) {
            this.onConfirmProcessDoneListener.onConfirmProcessDone(result);
        }
    }

    /**
     * Cancels the dialog, which DialogFragment reports through onCancel and so through any
     * cancelListener.
     */
    protected void setDefaultCancelButtonListener() {
        setCancelButtonClickListener(view -> {
            dialogView.cancel();
        });
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);
        if (cancelListener != null) {
            cancelListener.onCancel(dialog);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (dismissListener != null) {
            dismissListener.onDismiss(dialog);
        }
    }
}
