/*
 * Robolectric tests of NewsfeedGUI, driven as the engine drives it. Messages are preloaded from
 * PNG bytes with an orientation flag, shown on a board of two PopupWindows, paged, acted on and
 * closed, while each callback into Newsfeed lands in NativeEngine.calls. Private static methods
 * are reached by name through reflection, so a renamed method surfaces as NoSuchMethodException.
 * Shows and clicks are followed by idling the main looper so that their posted work runs before
 * any check.
 */
package com.velsavio.newsfeed;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velsavio.bowmasters.BowmastersActivity;
import com.velsavio.bowmasters.BowmastersActivityTest;
import com.velsavio.engine.NativeEngine;
import com.velsavio.mcservices.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Calls NewsfeedGUI's static methods as the engine does; the private ones through reflection.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsfeedGUITest {
    private ActivityController<BowmastersActivity> controller;
    private NewsfeedGUI gui;

    @Before
    public void launch() throws Exception {
        controller = BowmastersActivityTest.launch();
        // Static state outlives a test: a new Newsfeed listens to this test's activity.
        Field instance = Newsfeed.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // A cleared singleton makes instance() build a fresh Newsfeed, and with it a fresh
        // NewsfeedGUI.
        instance.set(null, null);
        gui = Newsfeed.instance().gui;
        // Cleared after the launch so that launch-time calls don't count.
        NativeEngine.calls.clear();
    }

    private static Object call(String name, Object... args) throws Exception {
        // The first declared method with the name is taken, so overloads can't be told apart; args
        // must fit its parameters after unboxing.
        for (Method method : NewsfeedGUI.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                // The receiver is null because these methods are static.
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    private static void preload(int id, int width, boolean landscape, boolean hasUpsellLink, String text) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank RGB image of width by width/2, for example 200x100; only its width is checked
        // later.
        ImageIO.write(new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB), "png", png);
        // The arguments are id, PNG bytes, landscape flag, whether an upsell link exists, and the
        // action text.
        call("preloadMessage", id, png.toByteArray(), landscape, hasUpsellLink, text);
    }

    private void show(int... ids) {
        NewsfeedGUI.showBoard(ids);
        shadowOf(getMainLooper()).idle();
    }

    private View view(int id) {
        return gui.popup.getContentView().findViewById(id);
    }

    private void click(int id) {
        view(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void rotate(String qualifiers) {
        RuntimeEnvironment.setQualifiers(qualifiers);
        controller.configurationChange(RuntimeEnvironment.getApplication().getResources().getConfiguration());
    }

    @Test
    public void preloadedMessagesAreCountedForTheirOrientation() throws Exception {
        preload(1, 200, false, true, "GET IT NOW");
        preload(2, 200, true, true, "GET IT NOW");
        // Preloading id 1 again at width 60 reports no second load and keeps the first bitmap,
        // whose width stays 200.
        preload(1, 60, false, true, "GET IT NOW");
        assertEquals(List.of("newsfeedMessageLoaded(1)", "newsfeedMessageLoaded(2)"), NativeEngine.calls);
        assertEquals(200, gui.loadedMessages.get(1).messageBitmapPortrait.getWidth());

        assertEquals(true, call("hasReadyMessages"));
        // Only portrait message 1 counts while the device is portrait; after rotating to
        // landscape, only message 2 is listed.
        assertEquals(1, call("loadedMessagesCount"));
        assertArrayEquals(new int[]{1}, (int[]) call("getLoadedMessages"));
        rotate("+land");
        assertArrayEquals(new int[]{2}, (int[]) call("getLoadedMessages"));

        // Removing 2 in landscape leaves nothing ready there, although portrait message 1 remains.
        call("removeNewsfeedMessage", 2);
        assertEquals(false, call("hasReadyMessages"));
        assertEquals(0, call("loadedMessagesCount"));
        rotate("+port");
        call("clearNewsfeedMessages");
        assertEquals(0, call("loadedMessagesCount"));
    }

    @Test
    public void boardShowsTheFirstMessageAndPagesBothWaysWithWrapping() throws Exception {
        preload(1, 200, false, true, "GET IT NOW");
        preload(2, 200, false, true, "PLAY");
        show(1, 2);

        assertTrue(gui.popup.isShowing());
        assertTrue(gui.touchesBlockerPopup.isShowing());
        assertEquals(true, call("isShowingNews"));
        assertSame(gui.loadedMessages.get(1).messageBitmapPortrait,
                ((BitmapDrawable) ((ImageButton) view(R.id.newsfeed_imageview_content)).getDrawable()).getBitmap());
        for (int id : new int[]{R.id.newsfeed_button_prev, R.id.newsfeed_button_next, R.id.newsfeed_button_get_it_now}) {
            assertEquals(View.VISIBLE, view(id).getVisibility());
        }
        assertEquals("GET IT NOW", ((TextView) view(R.id.newsfeed_action_button_text)).getText().toString());

        // Programmatic paging and the arrow buttons step the same way, and both wrap. The trace
        // is: show gives 1, next gives 2, next wraps to 1, previous wraps to 2, previous gives 1.
        NewsfeedGUI.showNext();
        shadowOf(getMainLooper()).idle();
        click(R.id.newsfeed_button_next);
        NewsfeedGUI.showPrevious();
        shadowOf(getMainLooper()).idle();
        click(R.id.newsfeed_button_prev);
        assertEquals(List.of("newsfeedMessageLoaded(1)", "newsfeedMessageLoaded(2)", "newsfeedBoardWillAppear()", "newsfeedBoardDidAppear()", "newsfeedMessageDisplayed(1)",
                "newsfeedMessageDisplayed(2)", "newsfeedMessageDisplayed(1)", "newsfeedMessageDisplayed(2)",
                "newsfeedMessageDisplayed(1)"), NativeEngine.calls);
    }

    @Test
    public void oneMessageWithoutUpsellLinkHidesArrowsAndAction() throws Exception {
        // With a single message and no upsell link, the arrows and the action button are INVISIBLE
        // and keep their layout space.
        preload(3, 200, false, false, "GET IT NOW");
        show(3);
        for (int id : new int[]{R.id.newsfeed_button_prev, R.id.newsfeed_button_next, R.id.newsfeed_button_get_it_now}) {
            assertEquals(View.INVISIBLE, view(id).getVisibility());
        }
    }

    @Test
    public void actionButtonAndImageTellTheEngineTheShownMessage() throws Exception {
        preload(1, 200, false, true, "GET IT NOW");
        preload(2, 200, false, true, "GET IT NOW");
        show(1, 2);
        click(R.id.newsfeed_button_next);
        NativeEngine.calls.clear();

        // Both the action button and the image report the message on screen, here 2 after one
        // Next, not the first one shown.
        click(R.id.newsfeed_button_get_it_now);
        click(R.id.newsfeed_imageview_content);
        assertEquals(List.of("newsfeedMessageGetItPressed(2)", "newsfeedMessageGetItPressed(2)"), NativeEngine.calls);
    }

    @Test
    public void closeButtonDismissCallAndActivityStopCloseTheBoard() throws Exception {
        preload(1, 200, false, true, "GET IT NOW");
        // There are three ways to close: the close button, the private dismissNewsfeedBoard, and
        // stopping the activity. Each must send WillDisappear then DidDisappear and null both
        // popups before the loop shows the board again.
        Runnable[] closers = {
                () -> click(R.id.newsfeed_button_close),
                () -> invoke("dismissNewsfeedBoard"),
                () -> controller.pause().stop()};
        for (Runnable close : closers) {
            show(1);
            NativeEngine.calls.clear();
            close.run();
            shadowOf(getMainLooper()).idle();
            assertEquals(List.of("newsfeedBoardWillDisappear()", "newsfeedBoardDidDisappear()"), NativeEngine.calls);
            assertEquals(false, call("isShowingNews"));
            assertNull(gui.popup);
            assertNull(gui.touchesBlockerPopup);
        }
    }

    @Test
    public void boardShownAgainKeepsItsPopupForTheCloseButton() throws Exception {
        preload(1, 200, false, true, "GET IT NOW");
        show(1);
        PopupWindow shown = gui.popup;
        // Showing the board again while it is shown keeps the same popup, so the close button
        // still dismisses the window that is on screen.
        show(1);
        assertSame(shown, gui.popup);
        click(R.id.newsfeed_button_close);
        assertFalse(shown.isShowing());
    }

    private static void invoke(String name) {
        try {
            call(name);
        } catch (Exception e) {
            // Reflection's checked exceptions are wrapped so that the call fits a Runnable.
            throw new AssertionError(e);
        }
    }

    @Test
    public void unknownMessagesShowNoBoard() {
        // An id that was never preloaded shows nothing and sends no appear callbacks.
        show(42);
        assertNull(gui.popup);
        assertEquals(List.of(), NativeEngine.calls);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void actionTextWiderThanTheBoardShrinksToFit() throws Exception {
        String text = "GET IT NOW AND KEEP IT FOREVER, WITH EVERY BONUS THAT COMES ALONG";
        preload(1, 200, false, true, text);
        show(1);

        float fullSize = gui.popup.getContentView().getResources().getDimension(R.dimen.nf_action_button_text_size);
        TextView label = (TextView) view(R.id.newsfeed_action_button_text);
        // The label ends smaller than nf_action_button_text_size, and its shadow copy is kept at
        // exactly the same size.
        assertTrue(label.getTextSize() < fullSize);
        assertEquals(label.getTextSize(), ((TextView) view(R.id.newsfeed_action_button_text_shadow)).getTextSize(), 0f);
    }
}
