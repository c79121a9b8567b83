/*
 * Builds its single view in code, with no layout file, and loads into it through Glide the image
 * address that the starting intent carries under "mf_message_IMAGE_URL".
 */
package com.albelix.personalComm;

import android.net.Uri;
import android.os.Bundle;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.albelix.utils.ActionBarUtils;
import com.albelix.utils.BaseActivity;

/** Shows the image of a message, whole, on a black background. */
public class ImagePreviewActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ImageView imageView = new ImageView(this);
        imageView.setBackgroundColor(0xFF000000);
        // FIT_CENTER scales the whole image to fit inside the view and keeps its proportions, so
        // nothing is cropped, unlike the CENTER_CROP thumbnails in the message list.
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        setContentView(imageView);
        ActionBarUtils.setActionBar(this, true);
        String url = getIntent().getStringExtra("mf_message_IMAGE_URL");
        // Without the extra, the screen stays plain black.
        if (url != null) {
            Glide.with(this).load(Uri.parse(url)).into(imageView);
        }
    }
}
