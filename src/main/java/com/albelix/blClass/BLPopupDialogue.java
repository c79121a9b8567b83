package com.albelix.blClass;

/**
 * A pop-up with a positive and a negative button, each carrying a link. Screens that show one hear
 * of the tapped button through its {@link ButtonListener}.
 */
public class BLPopupDialogue {

    public interface ButtonListener {
        void onClickedPositiveButton(String url);

        void onClickedNegativeButton(String url);
    }
}
