package com.lorsator.emapp.apStorage.WorkSpaceFragment.zeroExport;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;

import androidx.annotation.NonNull;

import com.meltato.R;
import com.lorsator.emapp.BaseApplication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunication;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationMqtt;
import com.lorsator.emapp.apStorage.StorageCommunication.StorageCommunicationResolve;
import com.lorsator.emapp.ecuModel.base.BaseActivityByEcu;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import api.DeviceRequestParams;
import ecu.InputPatterns;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import app.util2.DateUtils;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.header.ClassicsHeader;

/**
 * Reads and sets the current storage device's zero-export limit. Requests run either on a
 * background thread that reports through handler, or over MQTT when getMqttFlag is set.
 */
public class ZeroExportActivityByStorage
  extends BaseActivityByEcu
{
  private SmartRefreshLayout refreshLayout;
  private LinearLayout powerLayout;
  private EditText powerInput;
  private Switch zeroExportSwitch;
  private Button saveButton;
  private Map<String, Object> zeroExportParams = new HashMap();
  private String messageId = "";
  private boolean showingZeroExport = false;
  private StorageCommunicationResolve zeroExportResolve;
  private StorageCommunicationResolve setZeroExportResolve;
  /**
   * Built during construction, so it runs on the main thread. what 0 is a query result, and what 1
   * is a set result.
   */
  private Handler handler = new Handler(new Handler.Callback()
  {
    @Override
    public boolean handleMessage(@NonNull Message paramAnonymousMessage)
    {
      Map localMap;
      switch (paramAnonymousMessage.what)
      {
      default: 
        break;
      case 0: 
        zeroExportResolve.setCommContext(ZeroExportActivityByStorage.this);
        localMap = zeroExportResolve.dealWithCode(true);
        // Only result "false" with code "5" leaves the dialog and refresh running. Every other
        // outcome ends them.
        if ((!"false".equals(String.valueOf(localMap.get("result")))) || (!"5".equals(String.valueOf(localMap.get("code")))))
        {
          if ("true".equals(String.valueOf(localMap.get("result"))))
          {
            new ArrayList();
            List<Map<String, Object>> localList = zeroExportResolve.getZeroExport();
            // Takes the first entry, so the list must be non-empty on success.
            showZeroExport(String.valueOf(((Map)localList.get(0)).get("meter_status")), String.valueOf(((Map)localList.get(0)).get("function_select")), String.valueOf(((Map)localList.get(0)).get("param")));
          }
          onTimeout();
        }
        break;
      case 1: 
        setZeroExportResolve.setCommContext(ZeroExportActivityByStorage.this);
        localMap = setZeroExportResolve.dealWithCode(true);
        if ((!"false".equals(String.valueOf(localMap.get("result")))) || (!"5".equals(String.valueOf(localMap.get("code")))))
        {
          // Closing the dialog comes first because queryZeroExport opens it again to re-read the
          // saved values.
          onTimeout();
          if ("true".equals(String.valueOf(localMap.get("result"))))
          {
            showToastRes(R.string.setting_success);
            queryZeroExport();
          }
        }
        break;
      }
      return false;
    }
  });
  
  private void queryZeroExport()
  {
    showDialog(this);
    Map localMap = new HashMap();
    // zeroExportParams is shared with sendZeroExport, so each request rebuilds it from scratch.
    zeroExportParams.clear();
    zeroExportParams.put("storageId", BaseApplication.getApStorageInfo().getCurrentDeviceId());
    if (!BaseApplication.getApStorageInfo().getMqttFlag())
    {
      new Thread(new Runnable()
      {
        Message message = handler.obtainMessage();
        
        @Override
        public void run()
        {
          zeroExportResolve = new StorageCommunication().getZeroExport(localMap, zeroExportParams);
          message.what = 0;
          handler.sendMessage(message);
        }
      }).start();
      return;
    }
    // The MQTT path gets no handler message here. The 6000 ms timeout ends the dialog if no reply
    // arrives.
    postTimeout(6000);
    // A random UUID with the hyphens removed, giving 32 hex characters.
    messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
    localMap.putAll(DeviceRequestParams.buildRequestHeader());
    localMap.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
    localMap.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
    localMap.put("messageid", messageId);
    StorageCommunicationMqtt.getZeroExport(localMap, zeroExportParams);
  }
  
  private void onOnlineStart() {}
  
  private void setupRefresh()
  {
    refreshLayout.setRefreshHeader(new ClassicsHeader(this));
    refreshLayout.setEnableLoadMore(false);
    refreshLayout.setOnRefreshListener(new OnRefreshListener()
    {
      @Override
      public void onRefresh(@NonNull RefreshLayout paramAnonymousRefreshLayout)
      {
        queryZeroExport();
      }
    });
  }
  
  private void initViews()
  {
    refreshLayout = ((SmartRefreshLayout)findView(R.id.smart_refresh_layout));
    powerLayout = ((LinearLayout)findView(R.id.linearlayout_zero_export_power));
    powerInput = ((EditText)findView(R.id.edittext_zero_export_power));
    zeroExportSwitch = ((Switch)findView(R.id.zero_export_switch));
    saveButton = ((Button)findView(R.id.btn_save));
    powerInput.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        powerInput.setCursorVisible(true);
      }
    });
    ZeroExportActivityByStorage.DecimalLimitWatcher localDecimalLimitWatcher = new ZeroExportActivityByStorage.DecimalLimitWatcher();
    powerInput.addTextChangedListener(localDecimalLimitWatcher);
    // This also fires when showZeroExport changes the switch, but only a user turning it off sends
    // function_select "0" at once. Turning it on only shows the power input, and nothing is sent until save.
    zeroExportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton paramAnonymousCompoundButton, boolean paramAnonymousBoolean)
      {
        LinearLayout localLinearLayout = powerLayout;
        if (paramAnonymousBoolean)
        {
          localLinearLayout.setVisibility(0);
        }
        else
        {
          localLinearLayout.setVisibility(8);
          if (showingZeroExport) {
            return;
          }
          zeroExportParams.clear();
          zeroExportParams.put("meter_status", "1");
          zeroExportParams.put("function_select", "0");
          sendZeroExport();
        }
      }
    });
    saveButton.setOnClickListener(new View.OnClickListener()
    {
      @Override
      public void onClick(View paramAnonymousView)
      {
        // Input must match DECIMAL_REGEX before parsing.
        if (!Pattern.matches(InputPatterns.DECIMAL_REGEX, powerInput.getText().toString()))
        {
          showAlert(ZeroExportActivityByStorage.this, R.string.ecu_value_invalid);
        }
        else
        {
          // Entered kW times 1000, rounded to the nearest whole watt. For example, "2.125" becomes "2125".
          String localString = String.valueOf(Math.round(Double.parseDouble(powerInput.getText().toString()) * 1000.0D));
          zeroExportParams.clear();
          zeroExportParams.put("meter_status", "1");
          zeroExportParams.put("function_select", "1");
          zeroExportParams.put("param", localString);
          sendZeroExport();
        }
      }
    });
    setupRefresh();
    if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
      onOnlineStart();
    }
    queryZeroExport();
  }
  
  private void sendZeroExport()
  {
    showDialog(this);
    Map localMap = new HashMap();
    if (!BaseApplication.getApStorageInfo().getMqttFlag())
    {
      new Thread(new Runnable()
      {
        Message message = handler.obtainMessage();
        
        @Override
        public void run()
        {
          setZeroExportResolve = new StorageCommunication().setZeroExport(localMap, zeroExportParams);
          message.what = 1;
          handler.sendMessage(message);
        }
      }).start();
      return;
    }
    postTimeout(6000);
    messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
    localMap.putAll(DeviceRequestParams.buildRequestHeader());
    localMap.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
    localMap.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
    localMap.put("messageid", messageId);
    StorageCommunicationMqtt.setZeroExport(localMap, zeroExportParams);
  }
  
  private void showZeroExport(String paramString1, String paramString2, String paramString3)
  {
    // The switch is updated only when meter_status is "1". Otherwise it keeps its current state.
    if ("1".equals(paramString1))
    {
      showingZeroExport = true;
      if ("1".equals(paramString2)) {
        zeroExportSwitch.setChecked(true);
      } else {
        zeroExportSwitch.setChecked(false);
      }
      showingZeroExport = false;
    }
    // "null" comes from String.valueOf on a missing value. Any other non-numeric text would throw.
    if ((!"null".equals(paramString3)) && (!paramString3.isEmpty())) {
      // Reverses the save conversion: "1500" becomes "1.500". Locale.US keeps '.' as the separator
      // so the text still matches the save-side regex and parse.
      powerInput.setText(String.format(Locale.US, "%.3f", new Object[] { Double.valueOf(Double.parseDouble(paramString3) / 1000.0D) }));
    }
  }
  
  @Override
  public void onTimeout()
  {
    dismissDialog();
    if (refreshLayout.isRefreshing()) {
      refreshLayout.finishRefresh();
    }
  }
  
  @Override
  protected void onCreate(Bundle paramBundle)
  {
    super.onCreate(paramBundle);
    setContentView(R.layout.activity_zero_export_by_storage);
    initViews();
  }
  
  // Keeps at most three digits after the decimal point.
  class DecimalLimitWatcher
    implements TextWatcher
  {
    @Override
    public void afterTextChanged(Editable paramEditable)
    {
      String localString = paramEditable.toString();
      if (localString.contains("."))
      {
        int j = localString.indexOf(".");
        // Removes the character right after the third decimal. The delete triggers this watcher
        // again, so a pasted "1.23456" shrinks one step at a time to "1.234".
        if (localString.length() - j - 1 > 3) {
          paramEditable.delete(j + 4, j + 5);
        }
      }
    }
    
    @Override
    public void beforeTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
    
    @Override
    public void onTextChanged(CharSequence paramCharSequence, int paramInt1, int paramInt2, int paramInt3) {}
  }
}
