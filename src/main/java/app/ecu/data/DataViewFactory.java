/*
 * Static helpers that build the data screen for two source types, ECU (0) and meter (1). A shared
 * enabledTypes array decides which types appear in the function and spinner lists. setupPresenter
 * adjusts the unit layouts and picks a DataBridge through newPresenter, and bindDataViews routes
 * received data to that bridge. enabledTypes is global mutable state, so every caller sees a
 * change until resetEnabledTypes or reset sets it back to ECU only.
 */
package app.ecu.data;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import app.bridge.DataBridge;

import com.meltato.R;
import com.lorsator.emapp.po.DataMoreFunctionInfo;
import com.lorsator.emapp.view.DataFourUnitView;
import com.lorsator.emapp.view.DataOneUnitView;
import com.lorsator.emapp.view.DataThreeUnitView;
import com.lorsator.emapp.view.DataUnitView;

import java.util.List;

public class DataViewFactory {
    //0：ecu ，1：meter
    public static int[] enabledTypes = {1, 0};

    // 將型別代號轉成文字
    public static String typeName(int type) {
        // Any value other than 1, including unknown codes, is named "ecu".
        return (type == 1) ? "meter" : "ecu";
    }

    // 判斷目前是否同時有 ECU 與 Meter
    public static boolean hasMultipleTypes() {
        int sum = 0;
        for (int t : enabledTypes) if (enabledTypes[t] == 1) sum++;
        return sum > 1;
    }

    // Inflate layout tuỳ theo single / multiple
    public static View inflateDataView(LayoutInflater inflater, ViewGroup container, boolean multiple) {
        int layout = multiple ? R.layout.fragment_data_multiple : R.layout.fragment_data_single;
        // attachToRoot is false, so the caller must add the returned view to container itself.
        return inflater.inflate(layout, container, false);
    }

    // 将 function 列入清单
    public static void addFunctionItems(Context context, List<DataMoreFunctionInfo> functionList, List<String> spinnerList) {
        Resources resources = context.getResources();

        // ECU is checked before meter, so when both are on the ECU entry comes first. Each entry
        // goes to both lists at once, which keeps a spinner label at the same index as its
        // function; the function id is the type code.
        if (enabledTypes[0] == 1) {
            String sp = resources.getString(R.string.ecu_type);
            DataMoreFunctionInfo function = new DataMoreFunctionInfo();
            function.setId(0);
            function.setName(sp);
            functionList.add(function);
            spinnerList.add(sp);
        }

        if (enabledTypes[1] == 1) {
            String sp = resources.getString(R.string.meter_type);
            DataMoreFunctionInfo function = new DataMoreFunctionInfo();
            function.setId(1);
            function.setName(sp);
            functionList.add(function);
            spinnerList.add(sp);
        }
    }

    // 重置启用清单
    public static void resetEnabledTypes() {
        // Assigns a fresh array rather than editing the old one, so a reference taken earlier
        // keeps its old values.
        enabledTypes = new int[]{1, 0};
    }

    public static void reset() {
        resetEnabledTypes();
    }

    // 根据类型建立 presenter
    public static DataBridge setupPresenter(Activity activity, int type,
                                            LinearLayout layoutOneUnit,
                                            LinearLayout layoutTwoUnit,
                                            LinearLayout layoutThreeUnit,
                                            LinearLayout layoutFourUnit) {
        int viewType;

        // Type 1 leaves all four layouts as they are; every other type shows only the two-unit
        // layout. viewType is then 1 for type 1, 2 for type 2 and 0 otherwise, and newPresenter
        // maps both 2 and 0 to EcuDataPresenter.
        if (type == 1) {
            viewType = 1;
        } else {
            layoutTwoUnit.setVisibility(View.VISIBLE);
            layoutThreeUnit.setVisibility(View.GONE);
            layoutFourUnit.setVisibility(View.GONE);
            layoutOneUnit.setVisibility(View.GONE);
            viewType = type == 2 ? 2 : 0;
        }

        // A new instance is created only because newPresenter is an instance method; the class has
        // no instance state.
        return new DataViewFactory().newPresenter(viewType, activity);
    }

    // 统一处理 UI 输出
    public static void bindDataViews(int type, DataBridge presenter,
                                     Object data, Context context, String position,
                                     DataOneUnitView oneUnitView, DataUnitView twoUnitView,
                                     DataThreeUnitView threeUnitView, DataFourUnitView fourUnitView,
                                     LinearLayout oneLayout, LinearLayout twoLayout,
                                     LinearLayout threeLayout, LinearLayout fourLayout) {
        // Only type 1 gets all four views; other types bind twoUnitView alone.
        if (type == 1) {
            presenter.bindDataViews(data, context, position, oneUnitView, twoUnitView, threeUnitView, fourUnitView, oneLayout, twoLayout, threeLayout, fourLayout);
        } else {
            presenter.bindUnitView(data, context, position, twoUnitView);
        }
    }

    /**
     * Forwards every argument unchanged to bindDataViews.
     */
    public static void bindViews(int type, DataBridge presenter,
                                 Object data, Context context, String position,
                                 DataOneUnitView oneUnitView, DataUnitView twoUnitView,
                                 DataThreeUnitView threeUnitView, DataFourUnitView fourUnitView,
                                 LinearLayout oneLayout, LinearLayout twoLayout,
                                 LinearLayout threeLayout, LinearLayout fourLayout) {
        bindDataViews(type, presenter, data, context, position, oneUnitView, twoUnitView, threeUnitView, fourUnitView, oneLayout, twoLayout, threeLayout, fourLayout);
    }
    public DataBridge newPresenter(int viewType, Activity activity) {
        // Only viewType 1 yields MeterDataLoader; every other value, including unknown ones, falls
        // to EcuDataPresenter.
        switch (viewType) {
            case 1:
                return new MeterDataLoader(activity);
            default:
                return new EcuDataPresenter(activity);
        }
    }

    /**
     * Same as newPresenter.
     */
    public DataBridge init(int viewType, Activity activity) {
        return newPresenter(viewType, activity);
    }
}
