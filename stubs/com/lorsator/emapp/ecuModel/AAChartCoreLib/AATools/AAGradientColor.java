// Stand-in for the AAChartCore chart library (vendored by the app; not served here): gradient
// colours for AAChartModel.colorsTheme. A gradient is a plain map:
//   "direction" -> "toBottom" (top to bottom)
//   "stops"     -> Object[][] {{0, startColor}, {1, endColor}}
package com.lorsator.emapp.ecuModel.AAChartCoreLib.AATools;

import java.util.HashMap;

public class AAGradientColor {

    public static HashMap<String, Object> linearGradient(String startColor, String endColor) {
        HashMap<String, Object> gradient = new HashMap<>();
        gradient.put("direction", "toBottom");
        gradient.put("stops", new Object[][]{{0, startColor}, {1, endColor}});
        return gradient;
    }
}
