package com.samsung.sdraw;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RectF;
import android.os.Looper;
import android.text.Layout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/** The drawing canvas's jobs, driven through CanvasView in an activity as an app would. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SDrawCanvasTest {
    private static final int BLACK = 0xff000000;
    private CanvasView canvas;

    @Before
    public void setUp() {
        ShadowBuild.setManufacturer("samsung");
        canvas = newCanvas();
    }

    private static CanvasView newCanvas() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CanvasView view = new CanvasView(activity);
        // The text box is laid over the canvas in its RelativeLayout parent.
        RelativeLayout frame = new RelativeLayout(activity);
        frame.addView(view, 400, 400);
        activity.setContentView(frame, new ViewGroup.LayoutParams(400, 400));
        int spec = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        view.layout(0, 0, 400, 400);
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    private void drag(float x0, float y0, float x1, float y1) {
        canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 10; i++) {
            canvas.onTouchEvent(MotionEvent.obtain(0, i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10,
                    y0 + (y1 - y0) * i / 10, 0));
        }
        canvas.onTouchEvent(MotionEvent.obtain(0, 200, MotionEvent.ACTION_UP, x1, y1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tap(float x, float y) {
        canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        canvas.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a text box at (x, y) in text mode and types into it. */
    private EditText type(float x, float y, String text) {
        canvas.changeModeTo(CanvasView.TEXT_MODE);
        tap(x, y);
        EditText box = (EditText) ((ViewGroup) canvas.getParent()).getChildAt(1);
        box.append(text);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return box;
    }

    private static Bitmap red() {
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        return red;
    }

    private int pixel(int x, int y) {
        return canvas.getBitmap(false).getPixel(x, y);
    }

    @Test
    public void touchDrawsAStroke() {
        drag(50, 100, 250, 100);
        assertEquals(1, canvas.getStrokeInfos().size());
        assertEquals(BLACK, pixel(150, 100));
        assertEquals(0, pixel(150, 200));
        assertTrue(canvas.isUndoable());
    }

    @Test
    public void strokesStayUndrawnOnAnUnsupportedDevice() {
        ShadowBuild.setManufacturer("other");
        ShadowBuild.setBrand("other");
        canvas = newCanvas();
        drag(50, 100, 250, 100);
        assertEquals(0, pixel(150, 100));
    }

    @Test
    public void selectModeMovesTheTouchedStrokeAndUndoMovesItBack() {
        drag(50, 100, 250, 100);
        canvas.changeModeTo(CanvasView.SELECT_MODE);
        tap(150, 160);
        assertTrue(canvas.getModeContext().getSelectMode().getSelectedSprites().isEmpty());
        drag(150, 100, 150, 200);
        assertEquals(BLACK, pixel(150, 200));
        assertEquals(0, pixel(150, 100));
        canvas.undo();
        assertEquals(BLACK, pixel(150, 100));
        assertEquals(0, pixel(150, 200));
    }

    @Test
    public void undoAndRedoAStrokeAndANewStrokeDropsRedo() {
        drag(50, 100, 250, 100);
        canvas.undo();
        assertEquals(0, pixel(150, 100));
        assertTrue(canvas.isRedoable());
        canvas.redo();
        assertEquals(BLACK, pixel(150, 100));
        canvas.undo();
        drag(50, 300, 250, 300);
        assertFalse(canvas.isRedoable());
    }

    @Test
    public void historyBeyondItsLimitIsBakedIn() {
        canvas.setHistorySize(2);
        drag(50, 50, 250, 50);
        drag(50, 150, 250, 150);
        drag(50, 250, 250, 250);
        canvas.undo();
        canvas.undo();
        assertFalse(canvas.isUndoable());
        assertEquals(BLACK, pixel(150, 50));
        assertEquals(0, pixel(150, 150));
    }

    @Test
    public void addsTextAndImageObjects() {
        TextInfo text = new TextInfo(Color.BLUE, 10, "Hello", new RectF(20, 250, 200, 300), 0,
                Layout.Alignment.ALIGN_NORMAL, "Sans");
        assertTrue(canvas.drawTextObject(text, false));
        assertEquals("Hello", canvas.getTextInfos().getFirst().text);
        Bitmap red = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        assertTrue(canvas.drawImageObject(new ImageInfo(red, new RectF(300, 300, 340, 340), 0), false));
        assertEquals(1, canvas.getImageInfos().size());
        assertEquals(Color.RED, pixel(320, 320));
    }

    @Test
    public void rotatesTheSelectedImageAndUndoTurnsItBack() {
        Bitmap red = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
        red.eraseColor(Color.RED);
        assertTrue(canvas.drawImageObject(new ImageInfo(red, new RectF(300, 300, 340, 320), 0), true));
        assertEquals(CanvasView.SELECT_MODE, canvas.getMode());
        canvas.rotateImageSprite(false);
        assertEquals(Color.RED, pixel(320, 292));
        assertEquals(0, pixel(304, 310));
        canvas.undo();
        assertEquals(0, pixel(320, 292));
        assertEquals(Color.RED, pixel(304, 310));
    }

    @Test
    public void fillModeFloodsTheTappedAreaUpToStrokes() {
        drag(0, 200, 399, 200);
        FillingSettingInfo filling = new FillingSettingInfo();
        filling.setFillingColor(Color.GREEN);
        canvas.setFillingSettingInfo(filling);
        canvas.changeModeTo(CanvasView.FILLING_MODE);
        tap(100, 350);
        assertEquals(Color.GREEN, pixel(100, 350));
        assertEquals(BLACK, pixel(100, 200));
        assertEquals(0, pixel(100, 50));
    }

    @Test
    public void zoomMapsTouchesToTheScene() {
        canvas.zoomTo(2f);
        assertEquals(2f, canvas.getZoomLevel(), 0f);
        drag(100, 100, 300, 100);
        PointF first = canvas.getStrokeInfos().getFirst().points[0];
        assertEquals(150f, first.x, 0.5f);
        assertEquals(150f, first.y, 0.5f);
    }

    @Test
    public void clearEmptiesTheCanvasAndAnUndoableClearComesBack() {
        drag(50, 100, 250, 100);
        canvas.clearAll(true);
        assertTrue(canvas.getObjectInfos().isEmpty());
        assertEquals(0, pixel(150, 100));
        canvas.undo();
        assertEquals(BLACK, pixel(150, 100));
        canvas.clear();
        assertTrue(canvas.getObjectInfos().isEmpty());
        assertFalse(canvas.isUndoable());
        assertEquals(0, pixel(150, 100));
    }

    @Test
    public void savedPngLoadsIntoAnotherCanvas() {
        drag(50, 100, 250, 100);
        byte[] png = canvas.getData();
        assertNotNull(png);
        canvas = newCanvas();
        canvas.setData(png);
        assertEquals(BLACK, pixel(150, 100));
        assertEquals(0, pixel(150, 200));
    }

    @Test
    public void typedTextIsKeptAndDrawnWhenTheTextBoxIsFinished() {
        type(100, 100, "Hello");
        tap(50, 380);
        assertFalse(canvas.isShowTextBox());
        TextInfo text = canvas.getTextInfos().getFirst();
        assertEquals("Hello", text.text);
        assertEquals(new RectF(110, 110, 330, 230), text.rectf);
        assertEquals(BLACK, pixel(120, 160));
    }

    @Test
    public void textSettingsReachANewTextBox() {
        TextSettingInfo settings = new TextSettingInfo();
        settings.setTextColor(Color.BLUE);
        settings.setTextSize(12);
        canvas.setTextSettingInfo(settings);
        assertEquals(12, canvas.getTextSize());
        type(100, 100, "Hi");
        tap(50, 380);
        TextInfo text = canvas.getTextInfos().getFirst();
        assertEquals(Color.BLUE, text.color);
        assertEquals(12, text.size);
    }

    @Test
    public void groupInfoChangesAGroupAndLongPressStillSelectsAnImage() {
        GroupInfo group = new GroupInfo();
        group.add(new ImageInfo(red(), new RectF(20, 20, 60, 60), 0));
        group.add(new ImageInfo(red(), new RectF(80, 20, 120, 60), 0));
        assertTrue(canvas.drawGroupObject(group, false));
        GroupInfo info = (GroupInfo) canvas.getObjectInfos().getLast();
        info.setRect(new RectF(20, 220, 120, 260));
        assertTrue(canvas.changeObject(info));
        assertEquals(Color.RED, pixel(40, 240));
        assertEquals(0, pixel(40, 40));
        // Turning off long-click selection of strokes leaves images selectable.
        assertTrue(canvas.drawImageObject(new ImageInfo(red(), new RectF(300, 300, 340, 340), 0), false));
        canvas.setStrokeLongClickSelectOption(false);
        canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 320, 320, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(CanvasView.SELECT_MODE, canvas.getMode());
    }

    @Test
    public void draggingASelectionCornerResizesItAndUndoRestoresTheSize() {
        assertTrue(canvas.drawImageObject(new ImageInfo(red(), new RectF(100, 100, 140, 140), 0), true));
        drag(150, 150, 190, 190);
        assertEquals(new RectF(100, 100, 190, 190), canvas.getImageInfos().getFirst().rectf);
        assertEquals(Color.RED, pixel(170, 170));
        canvas.undo();
        assertEquals(0, pixel(170, 170));
        assertEquals(Color.RED, pixel(130, 130));
    }

    @Test
    public void theTextBoxResizeHandleWidensTheBox() {
        EditText box = type(100, 100, "Hi");
        int width = box.getWidth();
        canvas.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, box.getRight() + 10, 200, 0));
        canvas.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, box.getRight() + 20, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(width + 20, box.getWidth());
    }

    @Test
    public void aModeChangeIsReportedOnce() {
        List<Integer> modes = new ArrayList<>();
        canvas.setOnModeChangedListener(modes::add);
        canvas.changeModeTo(CanvasView.SELECT_MODE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(CanvasView.SELECT_MODE), modes);
    }

    @Test
    public void aWideStrokesEndCapsAreFullyPainted() {
        PenSettingInfo pen = canvas.getPenSettingInfo();
        pen.setPenWidth(40);
        canvas.setPenSettingInfo(pen);
        drag(230, 200, 150, 200);
        for (int y = 185; y <= 215; y++) {
            for (int x = 135; x <= 245; x++) {
                float dx = x < 150 ? x - 150 : x > 230 ? x - 230 : 0;
                if (Math.hypot(dx, y - 200) < 15) {
                    assertEquals("(" + x + "," + y + ")", BLACK, pixel(x, y));
                }
            }
        }
    }

    @Test
    public void afterATextWithOtherSettingsTheNextTextHasTheUsersSettings() {
        canvas.setSettingView(new SettingView(canvas.getContext()));
        assertTrue(canvas.drawTextObject(new TextInfo(Color.RED, 30, "Other", new RectF(20, 250, 300, 330), 0,
                Layout.Alignment.ALIGN_NORMAL, "Monospace"), false));
        TextSettingInfo settings = new TextSettingInfo();
        settings.setTextColor(Color.BLUE);
        settings.setTextSize(12);
        settings.setTextFont("Serif");
        canvas.setTextSettingInfo(settings);
        // A tap on the text in text mode selects it, and the settings show the text's own.
        canvas.changeModeTo(CanvasView.TEXT_MODE);
        tap(60, 280);
        assertEquals(CanvasView.SELECT_MODE, canvas.getMode());
        assertEquals(Color.RED, canvas.getTextSettingInfo().getTextColor());
        type(100, 50, "Hi");
        tap(50, 380);
        TextInfo text = canvas.getTextInfos().getLast();
        assertEquals("Hi", text.text);
        assertEquals(Color.BLUE, text.color);
        assertEquals(12, text.size);
        assertEquals("Serif", text.textFont);
        assertEquals("Serif", canvas.getTextSettingInfo().getTextFont());
    }

    @Test
    public void theTextBoxStaysOpenAfterAHandleDrag() {
        EditText box = type(100, 100, "Hi");
        drag(box.getRight() - 1, 200, box.getRight() + 20, 200);
        assertTrue(canvas.isShowTextBox());
        tap(50, 380);
        assertFalse(canvas.isShowTextBox());
    }

    @Test
    public void theDropperGivesThePixelsColour() {
        Bitmap green = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
        green.eraseColor(0xff22aa22);
        assertTrue(canvas.drawImageObject(new ImageInfo(green, new RectF(300, 300, 340, 340), 0), false));
        assertEquals(0xff22aa22, canvas.getDropperColor(320, 320));
    }

    @Test
    public void aFillStartedRightOfTheCanvasFindsNoColour() {
        drag(50, 100, 250, 100);
        assertEquals(0, canvas.getModeContext().mStage.getColor(450, 100));
    }

    @Test
    public void penOnlyObjectsDropADeletedImageFromRedo() {
        assertTrue(canvas.drawImageObject(new ImageInfo(red(), new RectF(300, 300, 340, 340), 0), false));
        assertTrue(canvas.deleteObject(canvas.getImageInfos().getFirst(), true));
        canvas.undo();
        assertTrue(canvas.isRedoable());
        try {
            canvas.setObjectSupportPenOnly(true);
            assertFalse(canvas.isRedoable());
        } finally {
            AbstractSettingView.setObjectSupportPenOnly(false);
        }
    }
}
