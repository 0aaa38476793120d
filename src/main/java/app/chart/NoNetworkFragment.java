/*
 * Shows a no-connection screen whose wifi button opens the device settings. The view is inflated
 * without a parent, and the shared status-bar setup is applied to its title bar.
 */
package app.chart;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import com.galrarel.android.jb.R;
import com.galrarel.androidtrade.util.ActivityBarUtils;

public class NoNetworkFragment extends Fragment {
    private ImageButton wifiButton;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container passed in is not used for layout
        // parameters.
        ViewGroup noNetworkView = (ViewGroup) LayoutInflater.from(getActivity()).inflate(R.layout.internet, null);
        ActivityBarUtils.showStatusBar(this, noNetworkView, R.id.rl_title);
        this.wifiButton = (ImageButton) noNetworkView.findViewById(R.id.wifi);
        this.wifiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // opens the system settings screen
                NoNetworkFragment.this.getActivity().startActivity(new Intent("android.settings.SETTINGS"));
            }
        });
        return noNetworkView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
