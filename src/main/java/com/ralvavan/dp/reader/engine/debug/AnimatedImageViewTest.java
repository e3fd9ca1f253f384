/*
 * Debug activity that reads an LEAnimatedImageDescription from the intent that started it and
 * shows the decoded bitmap of its source file, full screen, in a bare ImageView.
 */
package com.ralvavan.dp.reader.engine.debug;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.ralvavan.dp.reader.model.layoutelements.LEAnimatedImageDescription;

/**
 * Debug screen showing, alone, the animated image element given in EXTRA_DESC.
 */
public class AnimatedImageViewTest extends Activity {

    public static final String EXTRA_DESC = "ExtraAnimatedImageDescription";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LEAnimatedImageDescription description = (LEAnimatedImageDescription) getIntent().getSerializableExtra(EXTRA_DESC);
        ImageView imageView = new ImageView(this);
        // With no description or no file source the ImageView stays empty. A file that cannot be
        // decoded also leaves it blank, because decodeFile then returns null.
        if (description != null && description.getFileSource() != null) {
            imageView.setImageBitmap(BitmapFactory.decodeFile(description.getFileSource().getAbsoluteFilePath()));
        }
        setContentView(imageView);
    }
}
