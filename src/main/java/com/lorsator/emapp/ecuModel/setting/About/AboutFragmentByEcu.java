/*
 * Hosts a settings page with three rows that share one debounced click listener, which branches on
 * the tapped view's id. The language row opens the language screen for a result and the about row
 * opens the about screen. The sign-out row tears down the Bluetooth session, writes false to the
 * stored "mqtt" flag and replaces the host activity with the login screen. onCreateView inflates
 * the layout and binds the listener to all three rows; newInstance attaches an empty argument
 * bundle.
 */
package com.lorsator.emapp.ecuModel.setting.About;

import app.click.DebouncedClickListener;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.meltato.R;
import com.lorsator.emapp.activity.AboutActivity;
import com.lorsator.emapp.activity.LoginActivity;
import com.lorsator.emapp.activity.SettingFragment;
import com.lorsator.emapp.activity.SettingLanguageActivity;
import com.lorsator.emapp.ecuModel.MainActivityByEcu;
import com.lorsator.emapp.ecuModel.base.BaseFragmentByEcu;

import app.locale.PrefsUtils;

import app.bluetooth.BlufiManager;
import app.bluetooth.BluetoothClient;

public class AboutFragmentByEcu extends BaseFragmentByEcu {
    private final DebouncedClickListener clickListener = new DebouncedClickListener() {
        @Override
        protected void onDebouncedClick(View view) {
            try {
                if (view.getId() == R.id.setting_language) {
                    Intent intent = new Intent(AboutFragmentByEcu.this.getActivity(), SettingLanguageActivity.class);
                    // The "className" extra carries MainActivityByEcu's full class name, and
                    // request code 3 identifies this launch when a result comes back to the
                    // fragment.
                    intent.putExtra("className", MainActivityByEcu.class.getName());
                    startActivityForResult(intent, 3);
                } else if (view.getId() == R.id.setting_about) {
                    Intent intent = new Intent(AboutFragmentByEcu.this.getActivity(), AboutActivity.class);
                    startActivity(intent);
                } else if (view.getId() == R.id.setting_out) {
                    // Retries are switched off and the connection closed before the client is
                    // released; only then is the flag written and the login screen started, and
                    // finish() removes the host activity so back does not return to it.
                    BlufiManager.setRetryEnabled(false);
                    BlufiManager.disconnect(true);
                    BluetoothClient.release();
                    PrefsUtils.put("mqtt", Boolean.FALSE);
                    Intent intent = new Intent(AboutFragmentByEcu.this.getActivity(), LoginActivity.class);
                    startActivity(intent);
                    AboutFragmentByEcu.this.getActivity().finish();
                }
            } catch (NullPointerException e) {
                Log.e(AboutFragmentByEcu.getLogTag(), getClass().getName());
            }
        }
    };
    /**
     * The tag is taken from SettingFragment's simple name, not from this class.
     */
    private static final String TAG = SettingFragment.class.getSimpleName();

    static String getLogTag() {
        return TAG;
    }

    private void bindClickListeners(View viewroot) {
        viewroot.findViewById(R.id.setting_language).setOnClickListener(clickListener);
        viewroot.findViewById(R.id.setting_about).setOnClickListener(clickListener);
        viewroot.findViewById(R.id.setting_out).setOnClickListener(clickListener);

    }

    public static AboutFragmentByEcu newInstance() {
        AboutFragmentByEcu fragment = new AboutFragmentByEcu();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about_by_ecu, container, false);
        bindClickListeners(view);
        return view;
    }
}
