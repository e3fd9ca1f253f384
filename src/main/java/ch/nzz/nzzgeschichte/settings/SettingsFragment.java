package ch.nzz.nzzgeschichte.settings;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import ch.nzz.nzzgeschichte.R;

/**
 * Fragment for settings
 */
public class SettingsFragment extends Fragment {

    /**
     * Auto download container
     */
    protected LinearLayout _autoDownloadBox;

    /**
     * Push Switch
     */
    protected Switch _pushSwitch;

    /**
     * Auto download Switch
     */
    protected Switch _downloadSwitch;

    /**
     * 'PUSH UNAVAILABLE' text
     */
    protected TextView _pushUnavailable;

    /**
     * The container for the push
     */
    protected LinearLayout _pushBox;

    /**
     * The settings layout is inflated and its views looked up, with no behaviour attached.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Dynamic getting its layout properties from the specified XML resource
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);

        // Only looks up views. No listeners or state are set, so the switches keep the layout's
        // defaults.
        buildUI(rootView);

        return rootView;
    }

    /**
     * Every id must exist in fragment_settings; a missing one leaves its field null.
     */
    private void buildUI(View rootView) {

        // The container for auto download
        _autoDownloadBox = (LinearLayout) rootView.findViewById(R.id.auto_download_box);

        // The switch to activate the push
        _pushSwitch = (Switch) rootView.findViewById(R.id.push_switch);

        // The switch to activate auto download
        _downloadSwitch = (Switch) rootView.findViewById(R.id.auto_download_switch);

        // The text 'PUSH UNAVAILABLE'
        _pushUnavailable = (TextView) rootView.findViewById(R.id.push_unavailable);

        // The container for the push
        _pushBox = (LinearLayout) rootView.findViewById(R.id.push_box);
    }
}
