/*
 * Blurs a bitmap with RenderScript's intrinsic blur and logs entry and exit around each run. Each
 * run creates and destroys its own RenderScript context and allocations.
 */
package image.blur;

import app.resources.AppStateMonitor;

import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

import im.twogo.godroid.GoApp;

public class BlurFilter implements ImageFilter {
    private final int radius;

    public BlurFilter(int radius) {
        this.radius = radius;
    }

    private Bitmap blur(Bitmap original) {
        // The result is a new ARGB_8888 bitmap of the same size; the input is only read.
        Bitmap output = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
        RenderScript rs = RenderScript.create(GoApp.getInstance());

        Allocation input = Allocation.createFromBitmap(rs, original);
        Allocation out = Allocation.createFromBitmap(rs, output);

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));

        script.setInput(input);
        // The intrinsic accepts radii up to 25, so larger values are capped; e.g. 40 becomes 25.
        script.setRadius(Math.min(radius, 25));
        script.forEach(out);
        out.copyTo(output);

        input.destroy();
        out.destroy();
        script.destroy();
        rs.destroy();

        return output;
    }

    @Override
    public Bitmap apply(Bitmap original) {
        // A radius below 1 or a null bitmap returns null without logging.
        if (radius < 1 || original == null) {
            return null;
        }
        AppStateMonitor.getInstance().logEntry("Blur", "Blur operation");
        Bitmap output =  blur(original);
        AppStateMonitor.getInstance().logExit("Blur", "Blur operation");
        return output;
    }
}
