/*
 * Draws a price series as one stroked polyline scaled to fill the view. set() replaces the data
 * and colour and requests a redraw.
 */
package tr.com.prilato.bistinsight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.view.View;

final class SparkView extends View {
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG); final Path line = new Path();
    double[] prices = new double[0]; int color = 0xff203b62;
    SparkView(Context context) { super(context); setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); }
    void set(double[] values, int curveColor) { prices = values; color = curveColor; invalidate(); }
    /**
     * With fewer than two points, nothing is drawn.
     */
    @Override protected void onDraw(Canvas canvas) { super.onDraw(canvas); if (prices.length < 2) return;
        double low = prices[0], high = prices[0]; for (double value : prices) { low = Math.min(low, value); high = Math.max(high, value); }
        double range = high - low;
        line.reset();
        // Points are spread evenly across the width inside a 6-pixel margin, for example width 112
        // with 3 points gives x values 6, 56 and 106.
        for (int index = 0; index < prices.length; index++) { float x = 6 + (getWidth() - 12f) * index / (prices.length - 1);
            // The lowest price maps to the bottom margin and the highest to the top. A flat series
            // (range 0) is drawn through the vertical middle.
            float y = range == 0 ? getHeight() / 2f : (float) (6 + (getHeight() - 12f) * (1d - (prices[index] - low) / range));
            if (index == 0) line.moveTo(x, y); else line.lineTo(x, y);
        }
        // The stroke width is 2 dp converted to pixels.
        paint.setColor(color); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(2f * getResources().getDisplayMetrics().density); paint.setStrokeJoin(Paint.Join.ROUND); canvas.drawPath(line, paint);
    }
}
