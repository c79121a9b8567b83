/*
 * The action run when a PrettyDialog button is clicked.
 */
package com.albelix.views;

public interface PrettyDialogCallback {
    void onClick();
}
