/*
 * Base activity that applies the saved app language and lays content behind the status bar on
 * creation. It also supplies a skin-aware AppCompat delegate.
 */
package com.lorsator.emapp.activity;

import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.app.SkinAppCompatDelegateImpl;

import com.lorsator.emapp.BaseApplication;

import app.util.AppUtils;

public class BaseActivity extends AppCompatActivity {

    void setFullscreenLayout() {
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.setLocale(BaseApplication.getLanguage(), this);
        setFullscreenLayout();
    }

    @NonNull
    @Override
    public AppCompatDelegate getDelegate() {
        // Every AppCompat call on subclasses goes through this delegate, so skinning applies to
        // their views.
        return SkinAppCompatDelegateImpl.get(this, this);
    }
}
