/*
 * Shows and changes a storage device's zero-export setting: a switch that turns the feature on or
 * off and a power limit typed in kW but sent in watts. getMqttFlag picks the path for each
 * request. Without MQTT a worker thread calls StorageCommunication and posts message 0 (query) or
 * 1 (set) to the handler, which reads the reply and updates the screen. With MQTT the request is
 * published with a fresh messageId, and no reply is read in this class. zeroExportParams is shared
 * by both requests, so each clears and refills it just before sending.
 */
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

public class ZeroExportActivityByStorage
  extends BaseActivityByEcu
{
  private SmartRefreshLayout refreshLayout;
  private LinearLayout powerLayout;
  private EditText powerInput;
  private Switch zeroExportSwitch;
  private Button saveButton;
  private Map<String, Object> zeroExportParams = new HashMap();
  /**
   * A new id is made for each MQTT request and sent in its header as messageid.
   */
  private String messageId = "";
  /**
   * True only while showZeroExport moves the switch, so the change listener can tell that from a
   * user tap.
   */
  private boolean showingZeroExport = false;
  private StorageCommunicationResolve zeroExportResolve;
  private StorageCommunicationResolve setZeroExportResolve;
  /**
   * Bound to the looper of the thread that builds the activity, the main thread, so worker results
   * reach the views only through here.
   */
  private Handler handler = new Handler(new Handler.Callback()
  {
    @Override
    public boolean handleMessage(@NonNull Message msg)
    {
      Map result;
      switch (msg.what)
      {
      default: 
        break;
      case 0: 
        zeroExportResolve.setCommContext(ZeroExportActivityByStorage.this);
        result = zeroExportResolve.dealWithCode(true);
        // Nothing is done when the reply is result "false" with code "5"; any other reply ends the
        // dialog and refresh, and only result "true" fills the screen.
        if ((!"false".equals(String.valueOf(result.get("result")))) || (!"5".equals(String.valueOf(result.get("code")))))
        {
          if ("true".equals(String.valueOf(result.get("result"))))
          {
            List<Map<String, Object>> entries = zeroExportResolve.getZeroExport();
            // Only the first entry is used; its param arrives in watts.
            showZeroExport(String.valueOf(entries.get(0).get("meter_status")), String.valueOf(entries.get(0).get("function_select")), String.valueOf(entries.get(0).get("param")));
          }
          onTimeout();
        }
        break;
      case 1: 
        setZeroExportResolve.setCommContext(ZeroExportActivityByStorage.this);
        result = setZeroExportResolve.dealWithCode(true);
        if ((!"false".equals(String.valueOf(result.get("result")))) || (!"5".equals(String.valueOf(result.get("code")))))
        {
          // The dialog and refresh end before the success check, so a failed set also ends them.
          onTimeout();
          if ("true".equals(String.valueOf(result.get("result"))))
          {
            showToastRes(R.string.setting_success);
            // Querying again after success shows the value as the device now holds it.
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
    Map header = new HashMap();
    zeroExportParams.clear();
    zeroExportParams.put("storageId", BaseApplication.getApStorageInfo().getCurrentDeviceId());
    if (!BaseApplication.getApStorageInfo().getMqttFlag())
    {
      new Thread(new Runnable()
      {
        // The message is obtained when the Runnable is built, on the calling thread, and only sent
        // from the worker.
        Message message = handler.obtainMessage();
        
        @Override
        public void run()
        {
          // The blocking call runs off the main thread with an empty header; its result is left in
          // the field for the handler to read once message 0 arrives.
          zeroExportResolve = new StorageCommunication().getZeroExport(header, zeroExportParams);
          message.what = 0;
          handler.sendMessage(message);
        }
      }).start();
      return;
    }
    // On the MQTT path postTimeout(6000) runs first, then the header gets the common request
    // fields plus device id, send time as yyyyMMddHHmmss and the new messageId.
    postTimeout(6000);
    messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
    header.putAll(DeviceRequestParams.buildRequestHeader());
    header.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
    header.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
    header.put("messageid", messageId);
    StorageCommunicationMqtt.getZeroExport(header, zeroExportParams);
  }
  
  private void onOnlineStart() {}
  
  private void setupRefresh()
  {
    refreshLayout.setRefreshHeader(new ClassicsHeader(this));
    refreshLayout.setEnableLoadMore(false);
    refreshLayout.setOnRefreshListener(new OnRefreshListener()
    {
      @Override
      public void onRefresh(@NonNull RefreshLayout layout)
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
      public void onClick(View v)
      {
        powerInput.setCursorVisible(true);
      }
    });
    powerInput.addTextChangedListener(new ZeroExportActivityByStorage.DecimalLimitWatcher());
    // This also fires when showZeroExport changes the switch, but only a user turning it off sends
    // function_select "0" at once. Turning it on only shows the power input, and nothing is sent until save.
    zeroExportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
    {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
      {
        if (isChecked)
        {
          powerLayout.setVisibility(View.VISIBLE);
        }
        else
        {
          powerLayout.setVisibility(View.GONE);
          // A switch change made by showZeroExport stops here, so loading the state never sends a
          // disable request back.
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
      public void onClick(View v)
      {
        // Input failing DECIMAL_REGEX only raises an alert; nothing is sent.
        if (!Pattern.matches(InputPatterns.DECIMAL_REGEX, powerInput.getText().toString()))
        {
          showAlert(ZeroExportActivityByStorage.this, R.string.ecu_value_invalid);
        }
        else
        {
          // Entered kW times 1000, rounded to the nearest whole watt. For example, "2.125" becomes "2125".
          String watts = String.valueOf(Math.round(Double.parseDouble(powerInput.getText().toString()) * 1000.0D));
          zeroExportParams.clear();
          zeroExportParams.put("meter_status", "1");
          zeroExportParams.put("function_select", "1");
          zeroExportParams.put("param", watts);
          sendZeroExport();
        }
      }
    });
    setupRefresh();
    if ("online".equalsIgnoreCase(BaseApplication.getApStorageInfo().getOnlineFlag())) {
      onOnlineStart();
    }
    // The first query runs after all listeners are set, so the loaded state passes through them.
    queryZeroExport();
  }
  
  private void sendZeroExport()
  {
    showDialog(this);
    Map header = new HashMap();
    if (!BaseApplication.getApStorageInfo().getMqttFlag())
    {
      new Thread(new Runnable()
      {
        Message message = handler.obtainMessage();
        
        @Override
        public void run()
        {
          setZeroExportResolve = new StorageCommunication().setZeroExport(header, zeroExportParams);
          message.what = 1;
          handler.sendMessage(message);
        }
      }).start();
      return;
    }
    postTimeout(6000);
    messageId = String.valueOf(UUID.randomUUID()).replace("-", "");
    header.putAll(DeviceRequestParams.buildRequestHeader());
    header.put("ecuid", BaseApplication.getApStorageInfo().getCurrentDeviceId());
    header.put("sendtime", DateUtils.getCurrentDate("yyyyMMddHHmmss"));
    header.put("messageid", messageId);
    StorageCommunicationMqtt.setZeroExport(header, zeroExportParams);
  }
  
  private void showZeroExport(String meterStatus, String functionSelect, String power)
  {
    // The switch moves only when meter_status is "1"; otherwise it keeps its state, though the
    // power field can still be filled.
    if ("1".equals(meterStatus))
    {
      showingZeroExport = true;
      if ("1".equals(functionSelect)) {
        zeroExportSwitch.setChecked(true);
      } else {
        zeroExportSwitch.setChecked(false);
      }
      showingZeroExport = false;
    }
    if ((!"null".equals(power)) && (!power.isEmpty())) {
      // Watts back to kW with three decimals, e.g. "2125" becomes "2.125"; Locale.US keeps the
      // point as separator, which DecimalLimitWatcher and Double.parseDouble on save expect.
      powerInput.setText(String.format(Locale.US, "%.3f", new Object[] { Double.valueOf(Double.parseDouble(power) / 1000.0D) }));
    }
  }
  
  @Override
  public void onTimeout()
  {
    dismissDialog();
    // Only a pull-to-refresh in progress is finished; a query started from code leaves the layout
    // alone.
    if (refreshLayout.isRefreshing()) {
      refreshLayout.finishRefresh();
    }
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_zero_export_by_storage);
    initViews();
  }
  
  // Keeps at most three digits after the decimal point.
  class DecimalLimitWatcher
    implements TextWatcher
  {
    @Override
    public void afterTextChanged(Editable s)
    {
      String text = s.toString();
      if (text.contains("."))
      {
        int dotIndex = text.indexOf(".");
        // One character, at the fourth place after the point, is removed per call, e.g. "1.2345"
        // becomes "1.234". The delete changes the Editable, which calls afterTextChanged again, so
        // longer runs are trimmed one character at a time until three remain.
        if (text.length() - dotIndex - 1 > 3) {
          s.delete(dotIndex + 4, dotIndex + 5);
        }
      }
    }
    
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
    
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {}
  }
}
