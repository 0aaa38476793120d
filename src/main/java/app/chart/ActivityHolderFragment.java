/*
 * Keeps the host activity while attached, for subclasses to use, and clears it in onDetach.
 */
package app.chart;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

public class ActivityHolderFragment extends Fragment{
	protected FragmentActivity activity;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			// The cast assumes any Activity host is a FragmentActivity.
			activity = (FragmentActivity) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activity = null;
	}

}
