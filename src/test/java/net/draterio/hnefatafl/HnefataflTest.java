package net.draterio.hnefatafl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.ViewGroup;

import net.draterio.library.Instructions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class HnefataflTest {

    static final String OPENING_7 = "7x7;0;EEAAAEEEEEAEEEAEDDDEAAADKDAAAEDDDEAEEEAEEEEEAAAEE;false;false";

    @Test
    public void startShowsOpeningAndInstructions() {
        ReflectionHelpers.setStaticField(Hnefatafl.class, "sAlreadyShown", false);
        Hnefatafl activity = Robolectric.setupActivity(Hnefatafl.class);
        CustomDrawView board = (CustomDrawView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        board.draw(new Canvas(Bitmap.createBitmap(320, 414, Bitmap.Config.ARGB_8888)));

        assertEquals(OPENING_7, board.getState());
        assertEquals(Instructions.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
