package view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import app.inflate.ViewFactory;
import app.widget.ConstraintLayoutView;

public class ConstraintLayoutFactory implements ViewFactory {
    @Override
    public View createView(Context context, String name, AttributeSet attrs) {
        switch (name) {
            case "androidx.constraintlayout.widget.ConstraintLayout":
                return new ConstraintLayoutView(context, attrs);
        }
        return null;
    }
}
