/*
 * Builds a chip with white text on a rounded coloured background for one label, sized in
 * density-independent units, for use in a LinearLayout row.
 */
package ab;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The chip that shows one label: "Person 97%".
 */
public class RekogLabelViews {

    public static View createLabelView(Context context, RekogLabel label) {
        float density = context.getResources().getDisplayMetrics().density;
        TextView chip = new TextView(context);
        // Math.round gives the nearest whole percent: 97.4 shows 97 and 97.5 shows 98. A missing
        // confidence (NaN) shows 0.
        chip.setText(label.name + " " + Math.round(label.confidence) + "%");
        chip.setTextColor(Color.WHITE);
        // Each size is dp times density, cut to whole pixels. At density 2.625, 8 dp gives 21 px
        // and 6 dp gives 15.
        chip.setPadding((int) (8 * density), (int) (4 * density), (int) (8 * density), (int) (4 * density));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.parseColor("#FF1E88E5"));
        background.setCornerRadius(12 * density);
        chip.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Only a right margin is set, so chips placed side by side are spaced apart.
        params.setMargins(0, 0, (int) (6 * density), 0);
        chip.setLayoutParams(params);
        return chip;
    }
}
