/*
 * Shows a list of after-sales contacts, each an area and an email address, and opens an email app
 * addressed to the tapped entry. When ApiUrls.useSystemLocale is set, rows come from
 * contactListUrl under data "list" and are read with the keys "BU" and "support_email". Otherwise
 * one built-in row stored under "area" and "email" is shown without any request. The binder and
 * the click listener read the same chosen key pair, so the keys must match whichever source fills
 * the adapter.
 */
package com.lorsator.emapp.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meltato.R;
import com.lorsator.emapp.po.BaseData;

import network.AbstractResultCallback;
import network.ApiRequesterHolder;
import network.ResponseCodes;
import androidx.recyclerview.widget.DividerItemDecoration;
import app.ui.list.ItemListAdapter;
import app.ui.ErrorToastHandler;
import app.util.ApiUrls;

import com.google.gson.reflect.TypeToken;

import skin.support.content.res.SkinCompatResources;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactAfterSalesActivity extends BaseActivity {

    private RecyclerView historyList;

    private ItemListAdapter<Map<String, String>> adapter;
    private ErrorToastHandler handler = new ErrorToastHandler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_after_sales);

        historyList = findViewById(R.id.history);

        // The key pair is chosen once here and captured by both the adapter and the click
        // listener.
        String areaKeyName = ApiUrls.useSystemLocale ? "BU" : "area";
        String emailKeyName = ApiUrls.useSystemLocale ? "support_email" : "email";

        adapter = new ItemListAdapter<Map<String, String>>(this) {

            @Override
            public int getLayoutRes(int viewType) {
                return R.layout.view_version_record_item;
            }

            @Override
            protected void bindItemView(View view, int position) {
                Map<String, String> data = adapter.getItems().get(position);

                // Reuses the version-record row layout: the title shows the area, the date field
                // shows the email, and the lock icon is hidden.
                TextView titleText = view.findViewById(androidx.core.R.id.title);
                TextView dateText = view.findViewById(R.id.date);
                View lockIconView = view.findViewById(R.id.click_setting_unit_icon);
                lockIconView.setVisibility(View.GONE);

                titleText.setText(data.get(areaKeyName));
                dateText.setText(data.get(emailKeyName));
            }
        };
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        historyList.setLayoutManager(layoutManager);
        DividerItemDecoration decoration = new DividerItemDecoration(this, LinearLayoutManager.VERTICAL);
        decoration.setDrawable(SkinCompatResources.getDrawable(this, R.drawable.item_divider_local));
        historyList.addItemDecoration(decoration);
        adapter.setOnItemClickListener(new ItemListAdapter.OnItemClickListener<Map<String, String>>() {
            @Override
            public void onItemClick(View v, int position) {
                Map<String, String> data = adapter.getItems().get(position);

                // ACTION_SENDTO with a mailto: URI opens a new message addressed to the row's
                // email.
                Uri uri = Uri.parse("mailto:" + data.get(emailKeyName));
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                intent.setData(uri);

                startActivity(intent);
            }
        });
        historyList.setAdapter(adapter);
        historyList.setOverScrollMode(View.OVER_SCROLL_NEVER);

        if (ApiUrls.useSystemLocale) {
            // The contact list request sends no parameters.
            HashMap<String, String> params = new HashMap<>();
            ApiRequesterHolder.getRequester().request(this, ApiUrls.contactListUrl, params, new AbstractResultCallback<BaseData<HashMap<String, List<Map<String, String>>>>>() {
                @Override
                public Type getType() {
                    return new TypeToken<BaseData<HashMap<String, List<Map<String, String>>>>>() {}.getType();
                }

                @Override
                public void onSuccess(BaseData<HashMap<String, List<Map<String, String>>>> body) {
                    // A non-success code sends message 300 to the error handler, and the list
                    // stays empty.
                    if (ResponseCodes.isSuccess(body.getCode())) {
                        List<Map<String, String>> items = body.getData().get("list");
                        // The adapter update is posted through handler rather than made directly
                        // inside the callback.
                        handler.post(() -> applyList(items));
                    } else {
                        handler.sendEmptyMessage(300);
                    }
                }

                private void applyList(List<Map<String, String>> items) {
                    adapter.setItems(items);
                }
            });
        } else {
            // Without the server list, one local row holding the region string and a fixed address
            // is shown, and no request is made.
            List<Map<String, String>> items = new ArrayList<>();
            Map<String, String> item = new HashMap<>();
            item.put(areaKeyName, getString(R.string.china));
            item.put(emailKeyName, "support@mail.example");
            items.add(item);
            adapter.setItems(items);
        }
    }

}
