/*
 * Fills four value-and-unit text pairs from a map of energy figures keyed mPpower, mHpower,
 * mIpower and mEpower. The layout is inflated into this view on construction. setValue may be
 * called again and again; each call rewrites all four pairs, formatting each figure through
 * AppUtils.formatEnergy into a number string and a unit string.
 */
package app.ui.widget;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.meltato.R;

import app.util.AppUtils;

import java.util.Map;

/**
 * Banner page of the meter home showing today's energy: produced (mPpower), used at home
 * (mHpower), imported from the grid (mIpower) and exported to it (mEpower), each with its unit.
 */
public class ProductionDataHolder extends ConstraintLayout {

    private TextView producedText;
    private TextView producedUnitText;
    private TextView homeText;
    private TextView homeUnitText;
    private TextView importText;
    private TextView importUnitText;
    private TextView exportText;
    private TextView exportUnitText;

    public ProductionDataHolder(@NonNull Context context) {
        super(context);
        initViews();
    }

    private void initViews() {
        // With attachToRoot true, this ConstraintLayout becomes the parent of the inflated layout
        // and is itself the returned view, so the lookups below search its children.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_meter_home_production, this, true);
        producedText = rootView.findViewById(R.id.tv_produced_energy);
        producedUnitText = rootView.findViewById(R.id.tv_produced_energy_unit);
        homeText = rootView.findViewById(R.id.tv_home_energy);
        homeUnitText = rootView.findViewById(R.id.tv_home_energy_unit);
        importText = rootView.findViewById(R.id.tv_import_energy);
        importUnitText = rootView.findViewById(R.id.tv_import_energy_unit);
        exportText = rootView.findViewById(R.id.tv_export_energy);
        exportUnitText = rootView.findViewById(R.id.tv_export_energy_unit);
    }

    /**
     * A null or empty map leaves the page blank, as PowerStorageView does.
     */
    public void setValue(Map<String, Float> values) {
        // One flag covers both a null and an empty map, so all four pairs are cleared together. In
        // a non-empty map, a missing key also makes get return null, which clears only that pair.
        boolean empty = values == null || values.isEmpty();
        showEnergy(empty ? null : values.get("mPpower"), producedText, producedUnitText);
        showEnergy(empty ? null : values.get("mHpower"), homeText, homeUnitText);
        showEnergy(empty ? null : values.get("mIpower"), importText, importUnitText);
        showEnergy(empty ? null : values.get("mEpower"), exportText, exportUnitText);
    }

    private static void showEnergy(Float kwh, TextView valueView, TextView unitView) {
        // Both texts are blanked rather than left as they were, so figures from an earlier call do
        // not linger.
        if (kwh == null) {
            valueView.setText("");
            unitView.setText("");
            return;
        }
        // Index 0 holds the formatted number and index 1 its unit.
        String[] energyAndUnit = AppUtils.formatEnergy(kwh);
        valueView.setText(energyAndUnit[0]);
        unitView.setText(energyAndUnit[1]);
    }
}
