/*
 * Shows preloaded newsfeed images one at a time in a centered popup board, with close, previous,
 * next and action buttons. Encoded images arrive through addMessage and are decoded into
 * NewsfeedMessageView entries keyed by message ID, with one bitmap slot for each orientation.
 * showBoardInternal keeps only the requested IDs that have a bitmap for the current orientation,
 * in sortedMessages. It sizes the popup from the first image, inflates and wires the layout, then
 * shows a full-screen touch blocker under the board. Previous and next move messageIndex with
 * wraparound and redraw through displayMessage. Load, display, press and appear or disappear
 * events are reported to Newsfeed.instance(), and the static entry points reach this object
 * through Newsfeed.instance().gui.
 */
package com.velsavio.newsfeed;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.PopupWindow.OnDismissListener;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velsavio.framework.AbstractActivityListener;
import com.velsavio.framework.Velsavio;
import com.velsavio.framework.ThreadingContext;
import com.velsavio.mcservices.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class NewsfeedGUI extends AbstractActivityListener {
    /**
     * One message's decoded images and button settings. The two bitmaps fill independently, so a
     * message can be ready in one orientation and not the other.
     */
    protected class NewsfeedMessageView {
        Integer messageID;
        Bitmap messageBitmapPortrait;
        Bitmap messageBitmapLandscape;
        boolean hasUpsellLink;
        String actionButtonText = "GET IT NOW";

        /**
         * Replaces the field's default button text with the one passed in.
         */
        public NewsfeedMessageView(Integer messageID, boolean hasUpsellLink, String actionButtonText) {
            this.messageID = messageID;
            this.hasUpsellLink = hasUpsellLink;
            this.actionButtonText = actionButtonText;
        }

        /**
         * Runs after every preload, even when decoding produced no bitmap.
         */
        public void onPreloadComplete() {
            Newsfeed.instance().newsfeedMessageLoaded(messageID);
        }

        /**
         * BitmapFactory.decodeByteArray returns null for undecodable bytes, so the slot stays null
         * in that case. A later addMessage for the same orientation will then try decoding again
         * instead of being rejected as a repeat.
         */
        public void preload(byte[] inTexels, boolean landscape) {
            Log.i("NewsfeedGUI", "Preloading message " + messageID + " - " + (landscape ? "landscape" : "portrait") + ".");
            Bitmap decoded = BitmapFactory.decodeByteArray(inTexels, 0, (inTexels.length));
            if (landscape) {
                messageBitmapLandscape = decoded;
            } else {
                messageBitmapPortrait = decoded;
            }
            this.onPreloadComplete();
        }
    }

    public enum NesfeedImageOrientation {
        PORTRAIT, LANDSCAPE
    }

    /**
     * True from the end of a successful showBoardInternal until dismissBoard or the popup's
     * dismiss listener clears it. While the board is being built it is still false, so showNext
     * and showPrevious do nothing during that time.
     */
    private boolean showingNews = false;
    protected HashMap<Integer, NewsfeedMessageView> loadedMessages = new HashMap<Integer, NewsfeedMessageView>();
    /**
     * Displayable message IDs in the order requested for the current board. messageIndex indexes
     * into this list.
     */
    protected List<Integer> sortedMessages = new ArrayList<Integer>();

    private int messageIndex = 0; // For diplaying images on screen
    /**
     * Screen size in pixels, captured in showBoardInternal. The initial value of 1 only lasts
     * until the first show.
     */
    private int displayWidth = 1;
    private int displayHeight = 1;
    private float displayDensity;

    PopupWindow popup;
    PopupWindow touchesBlockerPopup;
    /**
     * Size the current popup was built with. A different size on the next show causes the popup to
     * be rebuilt.
     */
    private Point popupDimensions;
    /**
     * Inflated once, the first time no popup exists, and reused by later shows and by the previous
     * and next handlers.
     */
    private View boardLayout;

    /**
     * Applied as color filters while buttons are pressed.
     */
    private static int closeButtonHighlightColor = Color.argb(220, 230, 200, 160);
    private static int bottomButtonHighlightColor = Color.argb(190, 215, 190, 100);

    protected Activity activity;

    /**
     * Registers for activity lifecycle callbacks, which is how onStop reaches this object.
     */
    public NewsfeedGUI() {
        Velsavio.addListener(this);
    }

    /**
     * Computes the board size from the first displayable image, scaled to the screen width, plus
     * margins and bottom-bar dimensions, then shrinks it proportionally to fit 94% of the screen.
     * Example: a 1080x1920 portrait screen with a 540x960 image gives a scale of 2. With 60 px of
     * side margins and 200 px of extra height, the background is 1140x2120. The width cap of 1015
     * gives 1015x1887, and the height cap of 1805 then gives 970x1805.
     */
    private Point calculatePopupDimensions() {
        float componentSizes = activity.getResources().getDimension(R.dimen.nf_bg_component_size);
        float borderSizes = activity.getResources().getDimension(R.dimen.nf_bg_border_component_size);
        float leftMarginSize = activity.getResources().getDimension(R.dimen.nf_bg_margin_left);
        float rightMarginSize = activity.getResources().getDimension(R.dimen.nf_bg_margin_right);
        float topMarginSize = activity.getResources().getDimension(R.dimen.nf_bg_margin_top);
        float borderBottomComponentSize = activity.getResources().getDimension(R.dimen.nf_bg_border_component_size);
        float componentBottomComponentSize = activity.getResources().getDimension(R.dimen.nf_bg_component_size);
        float borderBottomComponentHeight = activity.getResources()
                .getDimension(R.dimen.nf_bg_border_bottom_component_height);
        float heightAdjustment = activity.getResources().getDimension(R.dimen.nf_height_adjustment);
        float bottomButtonsMarginBottom = activity.getResources()
                .getDimension(R.dimen.nf_bottom_buttons_margin_bottom);
        float bottomMarginSize = activity.getResources().getDimension(R.dimen.nf_bg_margin_bottom);

        float displaySectionWidth = 1;
        float displaySectionHeight = 1;
        int index = 0;
        // showBoardInternal only adds IDs whose bitmap for the current orientation is non-null, so
        // when called from there both loops stop at index 0.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            while (displaySectionWidth == 1) {
                NewsfeedMessageView messageView = loadedMessages.get(sortedMessages.get(index));
                if (messageView.messageBitmapPortrait != null) {
                    displaySectionWidth = messageView.messageBitmapPortrait.getWidth();
                    displaySectionHeight = messageView.messageBitmapPortrait.getHeight();
                } else {
                    index++;
                }
            }
        } else {
            while (displaySectionWidth == 1) {
                NewsfeedMessageView messageView = loadedMessages.get(sortedMessages.get(index));
                if (messageView.messageBitmapLandscape != null) {
                    displaySectionWidth = messageView.messageBitmapLandscape.getWidth();
                    displaySectionHeight = messageView.messageBitmapLandscape.getHeight();
                } else {
                    index++;
                }
            }
        }

        // Scale factor from the message image to the screen
        float displayToScreenWidthRatio;
        if (displaySectionWidth / displaySectionHeight > 0) {
            displayToScreenWidthRatio = (float) displayWidth / displaySectionWidth;
        } else {
            displayToScreenWidthRatio = (float) displayHeight / displaySectionHeight;
        }

        int deviceWidth = Math.round(displayWidth * 0.94f);
        int deviceHeight = Math.round(displayHeight * 0.94f);

        // Terms multiplied by zero add nothing, so width is the scaled image width plus the left
        // and right margins only.
        float backgroundWidth = displaySectionWidth * displayToScreenWidthRatio
                + (componentSizes * 0 + borderSizes * 0 + leftMarginSize + rightMarginSize);
        float backgroundHeight = displaySectionHeight * displayToScreenWidthRatio
                + (topMarginSize + borderBottomComponentSize * 0 + componentBottomComponentSize
                + borderBottomComponentHeight + heightAdjustment - bottomButtonsMarginBottom + bottomMarginSize);

        float actualWidth = backgroundWidth;
        float actualHeight = backgroundHeight;

        // Each cap rescales the other side by the same factor, which keeps the background's aspect
        // ratio. Both caps are applied in turn, so the result fits within both limits.
        if (actualWidth / actualHeight > 0) {
            if (actualWidth > deviceWidth) {
                actualWidth = deviceWidth;
                actualHeight = deviceWidth / backgroundWidth * backgroundHeight;
            }
            if (actualHeight > deviceHeight) {
                actualHeight = deviceHeight;
                actualWidth = deviceHeight / backgroundHeight * backgroundWidth;
            }
        } else {
            if (actualHeight > deviceHeight) {
                actualHeight = deviceHeight;
                actualWidth = deviceHeight / backgroundHeight * backgroundWidth;
            }
            if (actualWidth > deviceWidth) {
                actualWidth = deviceWidth;
                actualHeight = deviceWidth / backgroundWidth * backgroundHeight;
            }
        }
        return new Point((int) (actualWidth), (int) (actualHeight));
    }

    /**
     * The static methods below forward to the gui object held by Newsfeed.instance(), so they act
     * on that instance rather than on any other NewsfeedGUI.
     */
    private static void clearNewsfeedMessages() {
        Newsfeed.instance().gui.clearAllMessages();
    }

    private static void dismissNewsfeedBoard() {
        Newsfeed.instance().gui.dismissBoard();
    }

    private static int[] getLoadedMessages() {
        return Newsfeed.instance().gui.loadedMessages();
    }

    private static boolean hasReadyMessages() {
        return Newsfeed.instance().gui.hasAnyMessageReady();
    }

    private static boolean isShowingNews() {
        return Newsfeed.instance().gui.showingNews;
    }

    private static int loadedMessagesCount() {
        return Newsfeed.instance().gui.numberLoadedMesssages();
    }

    private static void preloadMessage(int messageID, byte[] inTexels, boolean landscape, boolean hasUpsellLink,
                                       String actionButtonText) {
        Newsfeed.instance().gui.addMessage(messageID, inTexels, landscape, hasUpsellLink, actionButtonText);
    }

    private static void removeNewsfeedMessage(int messageID) {
        Newsfeed.instance().gui.removeMessage(messageID);
    }

    /**
     * Posts the work to the main looper and returns true at once. Whether the board actually
     * appeared is decided later by showBoardInternal, and its result is discarded here.
     */
    static boolean showBoard(final int[] messages) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Newsfeed.instance().gui.showBoardInternal(messages);
            }
        });

        return true;
    }

    /**
     * The showing check runs on the calling thread, and the navigation itself runs later on the
     * main thread.
     */
    static void showNext() {
        if (Newsfeed.instance().gui.isShowingNewsfeed()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Newsfeed.instance().gui.onClickedNextButton();
                }
            });
        }
    }

    static void showPrevious() {
        if (Newsfeed.instance().gui.isShowingNewsfeed()) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() {
                    Newsfeed.instance().gui.onClickedPreviousButton();
                }
            });
        }
    }

    /**
     * A message already known keeps its original upsell flag and button text, and only the missing
     * orientation slot is filled. A repeat for a filled slot is logged and dropped without a load
     * notification.
     */
    void addMessage(Integer messageID, byte[] inTexels, boolean landscape, boolean hasUpsellLink, String actionButtonText) {
        NewsfeedMessageView messageView;
        if (loadedMessages.containsKey(messageID)) {
            messageView = loadedMessages.get(messageID);
        } else {
            messageView = new NewsfeedMessageView(messageID, hasUpsellLink, actionButtonText);
            loadedMessages.put(messageID, messageView);
        }

        if ((landscape && messageView.messageBitmapLandscape != null) || (!landscape && messageView.messageBitmapPortrait != null)) {
            Log.i("NewsfeedGUI", " Repeated request for message (" + messageID + ") to load (" + ((landscape) ? "landscape" : "portrait") + ").");
            return;
        } else {
            messageView.preload(inTexels, landscape);
        }
    }

    /**
     * Sets both text views to the base action text size, then, if the text is wider than maxSize,
     * shrinks it one unit at a time. It stops once the text is narrower than maxSize plus one
     * side-section width. Example: with maxSize 200 and a 40 px side section, it shrinks until the
     * width drops below 240. The shadow view receives the final size so both views stay aligned.
     */
    void adjustActionButtonTextSizeToFit(View boardLayout, int maxSize) {
        float textSize = boardLayout.getResources().getDimension(R.dimen.nf_action_button_text_size);
        // getDimension returns pixels while setTextSize(float) takes scaled pixels, hence the
        // division by density.
        textSize = textSize / displayDensity;

        TextView textviewShadow = (TextView) boardLayout.findViewById(R.id.newsfeed_action_button_text_shadow);
        textviewShadow.setTextSize(textSize);

        TextView textview = (TextView) boardLayout.findViewById(R.id.newsfeed_action_button_text);
        textview.setTextSize(textSize);

        Paint paint = textview.getPaint();
        String tmpText = textview.getText().toString();

        float textWidth = paint.measureText(tmpText, 0, tmpText.length());
        if (textWidth > maxSize) {
            float availableWidth = boardLayout.getResources().getDimension(R.dimen.nf_action_button_side_section_width);

            boolean done = false;
            while (!done) {
                textSize = textSize - 1;
                textview.setTextSize(textSize);
                // Measures with the view's own Paint, which setTextSize has just updated, so each
                // pass sees the new size.
                textWidth = paint.measureText(tmpText);
                if (textWidth < maxSize + availableWidth) {
                    done = true;
                }
            }
            textviewShadow.setTextSize(textSize);
        }
    }

    /**
     * Sizes the middle image of the action button to the text, capped by availableButtonWidth. The
     * whole button is that width plus two side sections. Needs popup to exist, so it is only
     * called after setupPopupWindow.
     */
    void adjustActionButtonToText(View boardLayout, String localizedBuyText) {
        TextView textview = (TextView) boardLayout.findViewById(R.id.newsfeed_action_button_text_shadow);
        textview.setText(localizedBuyText);
        textview = (TextView) boardLayout.findViewById(R.id.newsfeed_action_button_text);
        textview.setText(localizedBuyText);

        // Portrait and landscape use different side-margin dimensions for the button.
        boolean portrait = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

        int maxWidth = (int) boardLayout.getResources().getDimension(R.dimen.nf_action_button_middle_section_width);
        float leftRightButtonsWidth = boardLayout.getResources().getDimension(R.dimen.nf_bottom_side_buttons_width);
        float borderSize = boardLayout.getResources().getDimension(R.dimen.nf_bg_border_component_size);
        float buttonMarginSides = boardLayout.getResources().getDimension(
                portrait ? R.dimen.nf_action_button_margin_sides_portrait : R.dimen.nf_action_button_margin_sides);
        // Every subtracted term is multiplied by zero, so availableButtonWidth equals the popup
        // width.
        int availableButtonWidth = popup.getWidth() - (int) ((buttonMarginSides * 0)
                + ((borderSize * 0) + (leftRightButtonsWidth * 0)) + (displayDensity * 0));

        maxWidth = Math.min(maxWidth, availableButtonWidth);

        float textWidth = textview.getPaint().measureText(localizedBuyText, 0, localizedBuyText.length());

        // The middle image grows to the text width when the text is wider. Example: with a 300 px
        // middle section, a 970 px popup and 350 px of text, the width becomes 350. With 1000 px
        // of text, the font is shrunk and the width is capped at 970.
        maxWidth = (int) (textWidth < maxWidth ? maxWidth : textWidth);
        if (textWidth > availableButtonWidth) {
            adjustActionButtonTextSizeToFit(boardLayout, (int) (availableButtonWidth + boardLayout.getResources()
                    .getDimension(R.dimen.nf_action_button_side_section_width)));
            maxWidth = availableButtonWidth;
        }

        ImageView mid_img = (ImageView) boardLayout.findViewById(R.id.newsfeed_button_get_it_now_img_m);
        mid_img.getLayoutParams().width = maxWidth;

        RelativeLayout but = (RelativeLayout) boardLayout.findViewById(R.id.newsfeed_button_get_it_now);

        // Total button width is the middle image plus a side section on each side.
        int width = mid_img.getLayoutParams().width + (int) boardLayout.getResources().getDimension(R.dimen.nf_action_button_side_section_width) * 2;
        but.getLayoutParams().width = width;

        RelativeLayout.LayoutParams matchParams = (RelativeLayout.LayoutParams) but.getLayoutParams();
        float marginSides = boardLayout.getResources().getDimension(
                portrait ? R.dimen.nf_action_button_margin_sides_portrait : R.dimen.nf_action_button_margin_sides);

        matchParams.setMargins((int) marginSides, 0, (int) marginSides, 0);
    }

    /**
     * Only the map is replaced, and sortedMessages keeps its IDs. If a board is open, the next
     * displayMessage finds its ID missing and dismisses the board.
     */
    void clearAllMessages() {
        loadedMessages = new HashMap<Integer, NewsfeedMessageView>();
    }

    /**
     * Clears the flag right away and posts the dismissal to the UI thread. The popup is captured
     * first because the dismiss listener later sets the popup field to null. The rest of the
     * teardown happens in that listener.
     */
    public void dismissBoard() {
        if (this.showingNews == false)
            return;

        final PopupWindow finalPopup = popup;
        showingNews = false;
        if (finalPopup != null) {
            Velsavio.queueEvent(ThreadingContext.AndroidUi, new Runnable() {
                @Override
                public void run() {
                    if (finalPopup != null) {
                        finalPopup.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Any of the three failure cases closes the board instead of leaving it blank. An out-of-range
     * index is reset to the first message rather than failing.
     */
    void displayMessage(View boardLayout) {
        if (boardLayout == null) {
            Log.e("NewsfeedGUI", "Can't display messages - Layout is null!");
            dismissBoard();

            return;
        }
        if (sortedMessages.isEmpty()) {
            Log.e("NewsfeedGUI", "List of sorted messages is empty");
            dismissBoard();

            return;
        }

        if (messageIndex >= sortedMessages.size()) {
            Log.e("NewsfeedGUI", "Messages index out of bounds -- going back to 0");
            messageIndex = 0;
        }

        int msgID = sortedMessages.get(messageIndex);
        if (!loadedMessages.containsKey(msgID)) {
            Log.e("NewsfeedGUI", "Message '" + msgID + "' not found!");
            dismissBoard();
            return;
        }
        NewsfeedMessageView messageView = loadedMessages.get(msgID);
        // Landscape is the default. The portrait image is used only in portrait orientation and
        // only when it exists.
        Bitmap bmp = messageView.messageBitmapLandscape;

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT
                && messageView.messageBitmapPortrait != null) {
            bmp = messageView.messageBitmapPortrait;
        }

        ImageButton iview = (ImageButton) boardLayout.findViewById(R.id.newsfeed_imageview_content);
        if (iview != null) {
            iview.setImageBitmap(bmp);
            // The displayed event is sent only when the image view exists.
            Newsfeed.instance().newsfeedMessageDisplayed(msgID);
        } else {
            Log.e("NewsfeedGUI", "image view for news_content was Null :((((");
        }

        // Resizes the text to fit the middle image width set earlier by adjustActionButtonToText.
        setActionButtonText(boardLayout, messageView.actionButtonText);

        RelativeLayout but = (RelativeLayout) boardLayout.findViewById(R.id.newsfeed_button_get_it_now);

        // INVISIBLE keeps the button's space in the layout, so the board does not reflow between
        // messages.
        if (messageView.hasUpsellLink)
            but.setVisibility(View.VISIBLE);
        else
            but.setVisibility(View.INVISIBLE);
    }

    /**
     * Also refreshes the activity field. Returns true on the first message with a bitmap for the
     * current orientation, where any non-landscape orientation counts as portrait. Returns false
     * when there is no activity.
     */
    boolean hasAnyMessageReady() {

        activity = Velsavio.getActivity();

        boolean res = false;
        if (activity != null) {
            boolean isLandscape = activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            for (NewsfeedMessageView messageView : loadedMessages.values()) {
                res = (isLandscape ? messageView.messageBitmapLandscape : messageView.messageBitmapPortrait) != null;
                if (res)
                    break;
            }
        } else {
            Log.e("NewsfeedGUI", "Can't check if there are any messages ready - Newsfeed can't find the Velsavio activity.");
        }
        return res;
    }

    boolean isShowingNewsfeed() {
        return showingNews;
    }

    /**
     * Lists the IDs ready for the current orientation in HashMap iteration order, which is
     * unspecified. An orientation that is neither landscape nor portrait lists nothing. With no
     * activity, an empty array is returned rather than null.
     */
    int[] loadedMessages() {
        activity = Velsavio.getActivity();
        int[] array = null;
        if (activity != null) {
            List<Integer> list = new ArrayList<Integer>();
            for (NewsfeedMessageView messageView : loadedMessages.values()) {
                final int orientation = activity.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (messageView.messageBitmapLandscape != null)
                        list.add(messageView.messageID);
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (messageView.messageBitmapPortrait != null)
                        list.add(messageView.messageID);
                }
            }
            array = new int[list.size()];
            for (int i = 0; i < list.size(); i++)
                array[i] = list.get(i);
        } else {
            Log.e("NewsfeedGUI", "Number of loaded messages requested but Newsfeed can't find the Velsavio activity.");
            array = new int[0];

        }
        return array;
    }

    /**
     * Picks the text with the most characters, and on a tie keeps the earliest one. IDs not in
     * loadedMessages are skipped. Returns an empty string when the input is empty or nothing
     * matches.
     */
    String longestActionButtonTextString(int[] inMessages) {

        String text = new String();
        if (inMessages.length > 0) {
            int letters = 0;
            for (int i = 0; i < inMessages.length; i++) {
                int messageNumber = inMessages[i];
                if (!loadedMessages.containsKey(messageNumber)) {
                    Log.e("NewsfeedGUI", "Message '" + messageNumber + "' not found!");
                } else {
                    NewsfeedMessageView messageView = loadedMessages.get(messageNumber);
                    int lettersInString = messageView.actionButtonText.length();
                    if (lettersInString > letters) {
                        letters = lettersInString;
                        text = messageView.actionButtonText;
                    }
                }
            }
        } else {
            Log.e("NewsfeedGUI", "List of sorted messages is empty");
        }
        return text;
    }

    /**
     * Counts the same messages that loadedMessages() lists, but returns -1 instead of 0 when there
     * is no activity, so callers can tell the two cases apart.
     */
    int numberLoadedMesssages() {
        int count = -1;
        activity = Velsavio.getActivity();
        if (activity != null) {
            count = 0;
            for (NewsfeedMessageView messageView : loadedMessages.values()) {
                int orientation = activity.getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (messageView.messageBitmapLandscape != null)
                        ++count;
                } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (messageView.messageBitmapPortrait != null)
                        ++count;
                }
            }
        } else {
            Log.e("NewsfeedGUI", "Number of loaded messages requested but Newsfeed can't find the Velsavio activity.");
        }

        return count;
    }

    /**
     * Reports whichever message is currently shown, identified by messageIndex.
     */
    void onClickedGetItNowButton() {
        Integer msgID = sortedMessages.get(messageIndex);
        Newsfeed.instance().newsfeedMessageGetItPressed(msgID);
    }

    /**
     * Wraps past the end. Example: with 3 messages, index 2 becomes 0.
     */
    void onClickedNextButton() {
        ++messageIndex;
        if (messageIndex >= sortedMessages.size()) {
            messageIndex = 0;
        }
        displayMessage(boardLayout);
    }

    /**
     * Wraps below zero. Example: with 3 messages, index 0 becomes 2.
     */
    void onClickedPreviousButton() {
        --messageIndex;
        if (messageIndex < 0) {
            messageIndex = sortedMessages.size() - 1;
        }
        displayMessage(boardLayout);
    }

    /**
     * Closes the board when the activity stops, so the popup does not outlive its window.
     */
    @Override
    public void onStop() {
        dismissBoard();
    }

    void removeMessage(Integer messageID) {
        loadedMessages.remove(messageID);
    }

    /**
     * Both the shadow and main text views get the same text, and the size is then refit to the
     * current middle image width.
     */
    void setActionButtonText(View boardLayout, String actionButtonText) {

        TextView textview = (TextView) boardLayout.findViewById(R.id.newsfeed_action_button_text_shadow);
        textview.setText(actionButtonText);

        textview = (TextView) boardLayout.findViewById(R.id.newsfeed_action_button_text);
        textview.setText(actionButtonText);

        ImageView mid_img = (ImageView) boardLayout.findViewById(R.id.newsfeed_button_get_it_now_img_m);
        adjustActionButtonTextSizeToFit(boardLayout, mid_img.getLayoutParams().width);
    }

    /**
     * Each touch listener here returns false, so the click listener still fires after the
     * highlight is applied on press and cleared on release.
     */
    void setupCloseButton(View boardLayout) {
        final ImageButton close = (ImageButton) boardLayout.findViewById(R.id.newsfeed_button_close);
        close.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissBoard();
            }
        });

        close.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        close.setColorFilter(closeButtonHighlightColor);
                        break;
                    case MotionEvent.ACTION_UP:
                        close.clearColorFilter();
                        break;
                }
                return false;
            }
        });
    }

    void setupGetItNowButton(View boardLayout) {
        // The button is a layout of three images, and all three are tinted together so the button
        // highlights as one piece.
        RelativeLayout get_it_button = (RelativeLayout) boardLayout.findViewById(R.id.newsfeed_button_get_it_now);

        final ImageView buttonImgLeft = (ImageView) boardLayout.findViewById(R.id.newsfeed_button_get_it_now_img_l);
        final ImageView buttonImgMid = (ImageView) boardLayout.findViewById(R.id.newsfeed_button_get_it_now_img_m);
        final ImageView buttonImgRight = (ImageView) boardLayout.findViewById(R.id.newsfeed_button_get_it_now_img_r);

        get_it_button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsfeedGUI.this.onClickedGetItNowButton();
            }
        });

        get_it_button.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        buttonImgLeft.setColorFilter(bottomButtonHighlightColor);
                        buttonImgMid.setColorFilter(bottomButtonHighlightColor);
                        buttonImgRight.setColorFilter(bottomButtonHighlightColor);
                        break;
                    case MotionEvent.ACTION_UP:
                        buttonImgLeft.clearColorFilter();
                        buttonImgMid.clearColorFilter();
                        buttonImgRight.clearColorFilter();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * Tapping the image itself acts the same as the action button and reports the current message.
     */
    void setupImageButton(View boardLayout) {
        final ImageButton imageButton = (ImageButton) boardLayout.findViewById(R.id.newsfeed_imageview_content);

        imageButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                NewsfeedGUI.this.onClickedGetItNowButton();
            }
        });

        imageButton.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        imageButton.setColorFilter(Color.argb(100, 0, 0, 0));
                        break;
                    case MotionEvent.ACTION_UP:
                        imageButton.clearColorFilter();
                        break;
                }
                return false;
            }
        });
    }

    /**
     * This runs only when the layout is first inflated. With fewer than two messages at that
     * point, the button is hidden and no listeners are attached.
     */
    void setupNextButton(View boardLayout) {
        final ImageButton next = (ImageButton) boardLayout.findViewById(R.id.newsfeed_button_next);
        if (sortedMessages.size() < 2) {
            next.setVisibility(View.INVISIBLE);
        } else {
            next.setVisibility(View.VISIBLE);
            next.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsfeedGUI.this.onClickedNextButton();
                }
            });

            next.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            next.setColorFilter(bottomButtonHighlightColor);
                            break;
                        case MotionEvent.ACTION_UP:
                            next.clearColorFilter();
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Builds a new focusable popup around the layout. The popup field is replaced, and the showing
     * flag is not changed here.
     */
    void setupPopupWindow(Context ctx, View boardLayout, int width, int height) {
        popup = new PopupWindow(ctx);

        popup.setContentView(boardLayout);

        popup.setWidth(width);
        popup.setHeight(height);
        popup.setFocusable(true);
        popup.setBackgroundDrawable(new ColorDrawable());

        // The order matters: "will disappear", the flag clear, then "did disappear", then the
        // field is released. The blocker is dismissed last, and its own listener sets its field to
        // null.
        popup.setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss() {
                Newsfeed.instance().newsfeedBoardWillDisappear();
                showingNews = false;
                Newsfeed.instance().newsfeedBoardDidDisappear();
                popup = null;
                touchesBlockerPopup.dismiss();
            }
        });

        // A press outside the content and an ACTION_OUTSIDE event are consumed here instead of
        // reaching the popup's default handling. Only the close button or dismissBoard end the
        // board. All other events go to the content view.
        popup.setTouchInterceptor(new OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                final int x = (int) event.getX();
                final int y = (int) event.getY();

                if ((event.getAction() == MotionEvent.ACTION_DOWN) && ((x < 0) || (x >= v.getWidth()) || (y < 0) || (y >= v.getHeight()))) {
                    return true;
                } else if (event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                    return true;
                }

                return v.onTouchEvent(event);
            }
        });

        // Hides the navigation bar on API 14 and later. API 16 adds stable layout and fullscreen,
        // and API 19 adds sticky immersive mode, so the board covers the whole screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            int visibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                visibility |= View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_FULLSCREEN;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    visibility |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
                }
            }
            popup.getContentView().setSystemUiVisibility(visibility);
        }
    }

    void setupPreviousButton(View boardLayout) {

        final ImageButton previous = (ImageButton) boardLayout.findViewById(R.id.newsfeed_button_prev);
        if (sortedMessages.size() < 2) {
            previous.setVisibility(View.INVISIBLE);
        } else {
            previous.setVisibility(View.VISIBLE);
            previous.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    NewsfeedGUI.this.onClickedPreviousButton();
                }
            });

            previous.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            previous.setColorFilter(bottomButtonHighlightColor);
                            break;
                        case MotionEvent.ACTION_UP:
                            previous.clearColorFilter();
                            break;
                    }
                    return false;
                }
            });
        }
    }

    /**
     * Must run on the UI thread, which is why showBoard posts it there. Returns false without
     * showing anything when the list is empty, no activity exists, none of the IDs has an image
     * for the current orientation, inflation fails, or showing throws.
     */
    boolean showBoardInternal(int[] inMessages) {
        if (inMessages.length < 1) {
            Log.w("NewsfeedGUI", "Show Board called for empty list of messages.");
            return false;
        }

        activity = Velsavio.getActivity();
        if (activity == null) {
            Log.e("NewsfeedGUI", "Cannot show board: Newsfeed could not find the Velsavio Activity.");
            return false;
        }

        // Each show starts at the first message and rebuilds the list from scratch in request
        // order. Unknown IDs are logged, and IDs known but missing the current orientation's image
        // are dropped silently.
        messageIndex = 0;
        sortedMessages.clear();
        for (int i = 0; i < inMessages.length; ++i) {

            int msgID = inMessages[i];
            if (!loadedMessages.containsKey(msgID)) {
                Log.e("NewsfeedGUI", "Message " + msgID + " requested for show board was not found!!!");
            } else if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ?
                    loadedMessages.get(msgID).messageBitmapPortrait != null
                    : loadedMessages.get(msgID).messageBitmapLandscape != null) {
                sortedMessages.add(msgID);
            }
        }

        if (sortedMessages.isEmpty()) {
            Log.e("NewsfeedGUI", "Messages requested for show board not found!!!");
            return false;
        }

        if (loadedMessages.get(sortedMessages.get(0)).messageBitmapLandscape == null
                && loadedMessages.get(sortedMessages.get(0)).messageBitmapPortrait == null) {
            Log.e("NewsfeedGUI", "Cannot show board: Images not loaded yet!");
            return false;
        }

        // Screen size and density are read on each show so that popup sizing and text scaling
        // follow the current orientation.
        Display display = activity.getWindowManager().getDefaultDisplay();

        displayWidth = display.getWidth();
        displayHeight = display.getHeight();
        displayDensity = activity.getResources().getDisplayMetrics().density;

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The blocker is twice the screen size and not focusable. It sits behind the board so
        // touches don't reach the activity. It is created once and reused until its dismiss
        // listener sets the field to null.
        if (touchesBlockerPopup == null) {
            View touchBlockerView = layoutInflater.inflate(R.layout.nf_back, null);
            touchesBlockerPopup = new PopupWindow(activity);
            touchesBlockerPopup.setContentView(touchBlockerView);

            touchesBlockerPopup.setWidth(displayWidth * 2);
            touchesBlockerPopup.setHeight(displayHeight * 2);

            touchesBlockerPopup.setFocusable(false);
            touchesBlockerPopup.setBackgroundDrawable(new ColorDrawable());

            touchesBlockerPopup.setOnDismissListener(new OnDismissListener() {
                @Override
                public void onDismiss() {
                    touchesBlockerPopup = null;
                }
            });
        }

        Point newPopupDimensions = calculatePopupDimensions();

        // The layout is inflated and its listeners wired only when no popup exists. Otherwise the
        // existing boardLayout is reused.
        if (popup == null) {
            boardLayout = layoutInflater.inflate(R.layout.newsfeed0, null);
            if (boardLayout == null) {
                Log.e("NewsfeedGUI", "Failed to inflate layout!");
                return false;
            }
            setupCloseButton(boardLayout);
            setupPreviousButton(boardLayout);
            setupGetItNowButton(boardLayout);
            setupNextButton(boardLayout);
            setupImageButton(boardLayout);
        }

        // A fresh popup is also built when the computed size changes, for example after rotation.
        // The same layout is placed in the new popup.
        if (popup == null || !newPopupDimensions.equals(popupDimensions)) {
            popupDimensions = newPopupDimensions;

            setupPopupWindow(activity, boardLayout, popupDimensions.x, popupDimensions.y);
        }

        try {
            // The blocker is shown first so the board popup stacks above it.
            touchesBlockerPopup.showAtLocation(boardLayout, Gravity.CENTER, 0, 0);
            popup.showAtLocation(boardLayout, Gravity.CENTER, 0, 0);
        } catch (Exception e) {
            e.printStackTrace();
            showingNews = false;
            return false;
        }

        // The two appear events are sent back to back, once both popups are shown.
        Newsfeed.instance().newsfeedBoardWillAppear();
        Newsfeed.instance().newsfeedBoardDidAppear();

        // Sizes the button for the longest text among the requested messages. This sets the middle
        // image width that displayMessage later fits each message's own text into.
        adjustActionButtonToText(boardLayout, longestActionButtonTextString(inMessages));

        displayMessage(boardLayout);

        // Set only after everything succeeds, so the failure paths above leave it false.
        showingNews = true;

        return true;
    }
}
