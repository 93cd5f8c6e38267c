/*
 * An ImageView that only adds the constructor used when inflating it from a layout.
 */
package info.zenberex.fwe.nexuscodeplusEn;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LoadingView extends ImageView {
    public LoadingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
