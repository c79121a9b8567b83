/*
 * A vertical panel holding a title, a subtitle and a button, built in code and kept GONE until
 * present shows it above its siblings. The setters fill the texts, and setting any button text
 * also reveals the button, which starts hidden. hide removes the panel, with a fade when asked.
 */
package com.albelix.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A message that covers a screen whose content could not be loaded: a title, a text and an
 * optional button (retry, sign in). Hidden until {@link #present()}.
 */
public class FlashMessage extends LinearLayout {

    public interface OnClickRefreshListener {
        void onClicked(FlashMessage message);
    }

    private final TextView title;
    private final TextView subTitle;
    private final Button button;

    public FlashMessage(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        title = new TextView(context);
        title.setTextSize(18);
        subTitle = new TextView(context);
        button = new Button(context);
        button.setVisibility(GONE);
        // Children are added in this order, so the title sits above the subtitle and the button
        // comes last.
        for (View child : new View[]{title, subTitle, button}) {
            addView(child, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    public void setTitleText(String text) {
        title.setText(text);
    }

    public void setSubTitleText(String text) {
        subTitle.setText(text);
    }

    /** Shows the button with this text; the retry icon stays as it was. */
    public void setReTryButtonText(String text) {
        setButtonText(text);
    }

    public void setButtonText(String text) {
        button.setText(text);
        button.setVisibility(VISIBLE);
    }

    public void hideButton() {
        button.setVisibility(GONE);
    }

    public void showButtonIcon() {
        // Puts a platform sync icon to the left of the button text; hideButtonIcon clears the
        // drawables on all four sides.
        button.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.ic_popup_sync, 0, 0, 0);
    }

    public void hideButtonIcon() {
        button.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
    }

    public void setOnButtonClickListener(OnClickRefreshListener listener) {
        // The click hands this panel, not the button, to the listener.
        button.setOnClickListener(v -> listener.onClicked(this));
    }

    public void present() {
        // Stops a fade started by hide(true), whose end action would otherwise set the panel GONE
        // again, and undoes any partial transparency it left.
        animate().cancel();
        setAlpha(1f);
        setVisibility(VISIBLE);
        bringToFront();
    }

    public void hide(boolean animated) {
        // Only a visible panel fades; a hidden one, or a call with animated false, is set GONE at
        // once.
        if (animated && getVisibility() == VISIBLE) {
            animate().alpha(0f).withEndAction(() -> {
                setVisibility(GONE);
                // Alpha goes back to 1 once the panel is hidden, so the next present starts
                // opaque.
                setAlpha(1f);
            });
        } else {
            setVisibility(GONE);
        }
    }
}
