/*
 * Draws a white square outline whose size and stroke are set in density-independent units. The
 * constructor converts these to pixels once, and onDraw reuses them on every draw.
 */
package selveria.c3d.android.preference;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class ColorPickerWidgetView extends View {
    float rectSize, strokeWidth;
    Paint paint;

    public ColorPickerWidgetView(Context context, AttributeSet attrs) {
        super(context, attrs);

        float density = context.getResources().getDisplayMetrics().density;

        // rectangle
        rectSize = (float) Math.floor(24 * density + 0.5f);
        // Adding 0.5 before floor rounds to the nearest whole pixel. At density 1.5, 24 dp becomes
        // 36 px and 1 dp becomes 2 px.
        strokeWidth = (float) Math.floor(1 * density + 0.5f);
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);
    }

    /**
     * Each edge is inset by the stroke width so the centred stroke stays inside the square. With
     * the numbers above, the outline spans 2 to 34.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // draw the quadrilateral
        canvas.drawRect(strokeWidth, strokeWidth, rectSize - strokeWidth, rectSize - strokeWidth,
                paint);
    }
}
