/*
 * Typed view holder for the activity_ble_list layout: it exposes the action bar, list container
 * and web view as final fields, and its static inflate methods have the data binding runtime build
 * the concrete subclass, which passes those views to the protected constructor.
 */
package com.lorsator.emapp.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.meltato.R;
import com.lorsator.emapp.ecuModel.myView.ActionBarByEcu;
import com.lorsator.emapp.view.WebView;

public abstract class ActivityBleListBinding extends ViewDataBinding {
  @NonNull
  public final ActionBarByEcu actionBar;

  @NonNull
  public final LinearLayout listLayout;

  @NonNull
  public final WebView webView;

  protected ActivityBleListBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ActionBarByEcu actionBar, LinearLayout listLayout, WebView webView) {
    // The superclass keeps the binding component, root view and observed-field count, while the
    // views are stored here for direct access.
    super(_bindingComponent, _root, _localFieldCount);
    this.actionBar = actionBar;
    this.listLayout = listLayout;
    this.webView = webView;
  }

  @NonNull
  public static ActivityBleListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static ActivityBleListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Inflates with no parent and attachToParent false, so the caller must attach the returned
    // root view itself, for example through setContentView.
    return ViewDataBinding.<ActivityBleListBinding>inflateInternal(inflater, R.layout.activity_ble_list, null, false, component);
  }
}
