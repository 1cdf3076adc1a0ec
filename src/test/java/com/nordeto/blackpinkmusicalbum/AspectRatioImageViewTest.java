/*
 * Measures AspectRatioImageView instances built from Robolectric attribute sets. measured adds
 * fitMode when one is given. When a parent is given, it also adds a widthRatio of 0.5 and a
 * referenceView of @id/album, and attaches the view to that parent. It then sets a 300 by 200
 * bitmap and measures the view with exact specs. The tests check the size each fit mode gives for
 * that 3:2 image, the fallback for a drawable without an intrinsic size, and the cap from a
 * reference ancestor.
 */
package com.nordeto.blackpinkmusicalbum;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The fit modes of the album cover's view, and its cap by a reference ancestor.
 */
@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
    /**
     * A set-up activity provides the context and resources for the views and bitmap drawables.
     */
    private final Activity activity = Robolectric.setupActivity(Activity.class);

    private AspectRatioImageView measured(String mode, int width, int height, ViewGroup parent) {
        Robolectric.AttributeSetBuilder attributes = Robolectric.buildAttributeSet();
        if (mode != null) {
            attributes.addAttribute(R.attr.fitMode, mode);
        }
        if (parent != null) {
            // The reference attributes are added only with a parent, which is the ancestor given
            // the album id in the test.
            attributes.addAttribute(R.attr.widthRatio, "0.5").addAttribute(R.attr.referenceView, "@id/album");
        }
        AspectRatioImageView view = new AspectRatioImageView(activity, attributes.build());
        view.setImageDrawable(new BitmapDrawable(activity.getResources(), Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)));
        if (parent != null) {
            // The view is added to the parent before measuring, so it already has its ancestor
            // while it is measured.
            parent.addView(view);
        }
        view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        return view;
    }

    private static void assertSize(int width, int height, View view) {
        assertEquals(width, view.getMeasuredWidth());
        assertEquals(height, view.getMeasuredHeight());
    }

    @Test
    public void eachFitModeKeepsTheImagesRatio() {
        // width mode keeps the 600 width, giving 600 x 200 / 300 = 400 high and ignoring the 1000
        // offered.
        assertSize(600, 400, measured("width", 600, 1000, null));
        // height mode keeps the 100 height, giving 100 x 300 / 200 = 150 wide.
        assertSize(150, 100, measured("height", 600, 100, null));
        // With both flags the result fits inside 600 by 100; height binds, giving 150 by 100.
        assertSize(150, 100, measured("width|height", 600, 100, null));
        // Without fitMode the exact 50 by 60 is taken as it is.
        assertSize(50, 60, measured(null, 50, 60, null));

        // Without an intrinsic size the view measures as an ImageView does.
        AspectRatioImageView sizeless = measured("width|height", 70, 80, null);
        // A ColorDrawable has no intrinsic width or height.
        sizeless.setImageDrawable(new ColorDrawable(0xFF000000));
        sizeless.measure(View.MeasureSpec.makeMeasureSpec(70, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(80, View.MeasureSpec.EXACTLY));
        assertSize(70, 80, sizeless);
    }

    @Test
    public void theReferenceAncestorCapsTheFrame() {
        FrameLayout album = new FrameLayout(activity);
        album.setId(R.id.album);
        // The ancestor's 800 width comes only from these layout params, since the frame itself is
        // not measured in this test.
        album.setLayoutParams(new ViewGroup.LayoutParams(800, 1000));
        // widthRatio 0.5 of the ancestor's 800: the frame is 400 wide, not 600.
        assertSize(400, 267, measured("width|height", 600, 1000, album));
    }
}
