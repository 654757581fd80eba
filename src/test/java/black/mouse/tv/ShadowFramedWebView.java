package black.mouse.tv;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Robolectric's WebView takes neither a frame nor focus; this one takes both, as a real WebView does. */
@Implements(WebView.class)
public class ShadowFramedWebView extends ShadowWebView {
    @RealObject private WebView real;

    @Implementation
    protected boolean setFrame(int left, int top, int right, int bottom) {
        return reflector(ViewFrame.class, real).setFrame(left, top, right, bottom);
    }

    @Implementation
    public boolean requestFocus(int direction, Rect previous) {
        return reflector(GroupFocus.class, real).requestFocus(direction, previous);
    }

    @ForType(View.class)
    interface ViewFrame {
        @Direct boolean setFrame(int left, int top, int right, int bottom);
    }

    @ForType(ViewGroup.class)
    interface GroupFocus {
        @Direct boolean requestFocus(int direction, Rect previous);
    }
}
