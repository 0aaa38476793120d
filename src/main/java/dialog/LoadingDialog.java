/*
 * Modal "loading" dialog: a spinning ProgressBar with an optional message, built in code. A style
 * argument that is not a resource id (0, 1, ...) means the default R.style.CustomProgressDialog.
 * It may be dismissed or cancelled from any thread (Dialog posts those to its own handler).
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galrarel.android.jb.R;

public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int style, String message) {
        super(context, themeFor(style));
        setCanceledOnTouchOutside(false);
        setContentView(buildContent(getContext(), message));
    }

    public LoadingDialog(Context context, int style) {
        this(context, style, null);
    }

    /** Resource ids carry a package byte; anything below that (0, 1, ...) picks the default. */
    private static int themeFor(int style) {
        return (style >>> 24) == 0 ? R.style.CustomProgressDialog : style;
    }

    /** Spinner over message, centred, so a widened window (setDialogWidth) keeps it compact;
     *  the box itself is the theme's window background. */
    private static FrameLayout buildContent(Context context, String message) {
        float density = context.getResources().getDisplayMetrics().density;
        int padding = (int) (20 * density + 0.5f);

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setGravity(Gravity.CENTER);
        layout.setPadding(padding, padding, padding, padding);
        layout.setMinimumWidth((int) (120 * density + 0.5f));

        ProgressBar progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        layout.addView(progressBar, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        if (!TextUtils.isEmpty(message)) {
            TextView text = new TextView(context);
            text.setText(message);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
            text.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) (12 * density + 0.5f);
            layout.addView(text, params);
        }
        FrameLayout root = new FrameLayout(context);
        root.addView(layout, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        return root;
    }
}
