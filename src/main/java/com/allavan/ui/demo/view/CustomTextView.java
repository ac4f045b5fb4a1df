/*
 * Text view that loads its typeface from an app asset whose path comes from the "typeface" XML
 * attribute or from setTypeface(String). An empty or missing name keeps the default typeface.
 */
package com.allavan.ui.demo.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.allavan.ui.demo.R;

public class CustomTextView extends AppCompatTextView {
    String typefaceName = null;
    Context context;

    /**
     * Reads no attributes, so a view made this way keeps the default typeface until
     * setTypeface(String) is called.
     */
    public CustomTextView(Context context) {
        super(context, null);
        this.context = context;
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;

        applyAttributes(attrs);
    }

    private void applyAttributes(AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.CustomTextView);

        typefaceName = a.getString(R.styleable.CustomTextView_typeface);

        // The attribute string is already copied out, so the array can be recycled before the
        // asset is loaded.
        a.recycle();

        if(!TextUtils.isEmpty(typefaceName)) {
            setTypeface(Typeface.createFromAsset(context.getAssets(), typefaceName));
        }
    }

    /**
     * An empty or null name is ignored, leaving the current typeface and typefaceName unchanged.
     */
    public void setTypeface(String typeface) {
        if(!TextUtils.isEmpty(typeface)) {
            typefaceName = typeface;
            setTypeface(Typeface.createFromAsset(context.getAssets(), typefaceName));
        }
    }
}
