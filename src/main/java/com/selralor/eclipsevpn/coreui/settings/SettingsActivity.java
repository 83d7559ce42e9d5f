/*
 * Hosts the settings screen: it puts a preference fragment into the settings container on first
 * creation, sets up the action bar, and wires four social icons to open URLs from string
 * resources. Successful results of activities started from here are passed on to that fragment.
 */
package com.selralor.eclipsevpn.coreui.settings;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.selralor.EclipseVPN.R;

import base.BaseActivity;

import settings.listeners.OpenUrlClickListener;

public class SettingsActivity extends BaseActivity {

    /**
     * Each click opens the given URL through OpenUrlClickListener, which gets this activity as its
     * context.
     */
    public final void bindLink(ImageView link, String url) {
        link.setOnClickListener(new OpenUrlClickListener(this, url));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Non-OK results stop here, so the fragment only sees successful ones.
        if (resultCode != RESULT_OK) {
            return;
        }

        // The fragment in the settings container is cast to SettingsFragment, so that container
        // must hold one.
        SettingsFragment fragment = (SettingsFragment) getSupportFragmentManager().findFragmentById(R.id.settings);
        fragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is set before setContentView so the layout is inflated with it.
        setTheme(R.style.AppTheme_SomeBar);
        setContentView(R.layout.settings_activity);

        // On recreation the fragment manager restores the existing fragment, so adding another
        // here would stack a duplicate.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.settings, new SettingsFragment());
            transaction.commit();
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.settings_activity_title));
        }

        ImageView twitter = findViewById(R.id.twitter);
        ImageView facebook = findViewById(R.id.facebook);
        ImageView telegram = findViewById(R.id.telegram);
        ImageView youtube = findViewById(R.id.youtube);

        bindLink(twitter, getString(R.string.twitter));
        bindLink(facebook, getString(R.string.facebook));
        bindLink(telegram, getString(R.string.telegram));
        bindLink(youtube, getString(R.string.youtube));
    }
}
