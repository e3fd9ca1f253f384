/*
 * Shows one annotation as a list row: its quoted text styled by annotation type, an optional bold
 * title and note rendered from HTML, a page label and a preview image. The constructor inflates
 * the row once and keeps its child views, and updateModel rebinds every one of them for each new
 * AnnotationItem. Text and note visibility, text height and line limits are set in both branches,
 * so nothing from the previously bound item carries over.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StrikethroughSpan;
import android.text.style.UnderlineSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.AnnotationTypeEnum;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.utils.ColorUtils;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.media.BitmapWrapper;

public class AnnotationItemView extends AFItem<AnnotationItem> {
    protected View         _root;
    protected ImageView    _preview;
    protected TextView     _textView;
    protected TextView     _noteView;
    protected TextView     _pageNumberTextView;
    protected View         _noteLayout;
    protected BitmapWrapper _bmpWrapper;

    public AnnotationItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _root = inflater.inflate(R.layout.afdpreader_annotations_item_view, null);
        addView(_root);

        _preview = (ImageView)_root.findViewById(R.id.afdpreaderengine_annotations_item_view_preview);
        _textView = (TextView)_root.findViewById(R.id.afdpreaderengine_annotations_item_view_text);
        _noteView = (TextView)_root.findViewById(R.id.afdpreaderengine_annotations_item_view_note);
        _pageNumberTextView = (TextView) _root.findViewById(R.id.afdpreaderengine_annotations_item_view_page_text);
        _noteLayout = _root.findViewById(R.id.afdpreaderengine_annotations_item_view_note_Layout);

        // The wrapper is tied to _preview once here; each updateModel only points it at a new path
        // and loads it.
        _bmpWrapper = new BitmapWrapper(getContext(), new BitmapWrapper.SimpleImageViewProviderListener(_preview));
    }

    @Override
    public void updateModel(AnnotationItem model) {

        //Common part
        IAnnotation annot = model.getAnnotation();
        // Without text the quoted line is hidden entirely and no spans are built.
        if(!TextUtils.isEmpty(annot.getText())) {

            _textView.setVisibility(View.VISIBLE);

            // Newlines are dropped and the text is wrapped in quotes, so "a\nb" becomes "\"ab\""
            // and the spans below cover the quotes too.
            String annotText = "\"" + annot.getText().replace("\n", "") + "\"";
            Spannable spanText = Spannable.Factory.getInstance().newSpannable(annotText);
            // The annotation's own color, later made opaque, so the styled text stays readable
            // even when the annotation color is translucent.
            int color = annot.getColor();

            //Format textView
            if(annot.getType() == AnnotationTypeEnum.HIGHLIGHT) {
                // Keeps the RGB bits and forces alpha to full, e.g. 0x80FFEE00 becomes 0xFFFFEE00.
                color = 0xFF000000 | (0x00FFFFFF & color);
                spanText.setSpan(new ForegroundColorSpan(color), 0, annotText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            else if(annot.getType() == AnnotationTypeEnum.UNDERLINE) {
                color = 0xFF000000 | (0x00FFFFFF & color);
                spanText.setSpan(new UnderlineSpan(), 0, annotText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spanText.setSpan(new ForegroundColorSpan(color), 0, annotText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            else if(annot.getType() == AnnotationTypeEnum.CROSS_OUT) {
                // Cross-outs pass the color through scaleLuminosity with factor 1.5 before alpha
                // is forced to full.
                color = ColorUtils.scaleLuminosity(color, 1.5F);
                color = 0xFF000000 | (0x00FFFFFF & color);
                spanText.setSpan(new StrikethroughSpan(), 0, annotText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
                spanText.setSpan(new ForegroundColorSpan(color), 0, annotText.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
            }
            //End format textView

            _textView.setText(spanText);
        }
        else {
            _textView.setVisibility(View.GONE);
        }

        // Built as HTML: title "Intro" and note "see p.2" give "<b>Intro:</b> see p.2"; only a
        // title gives "<b>Intro:</b> ".
        String note = "";
        if(!TextUtils.isEmpty(annot.getTitle())) {
            note+="<b>"+annot.getTitle()+":</b> ";
        }
        if(!TextUtils.isEmpty(annot.getNote())) {
            note+= annot.getNote();
        }
        // With no title and no note the quoted text takes the whole height and up to 5 lines;
        // otherwise it wraps and is limited to 3 lines to leave room for the note.
        if(TextUtils.isEmpty(note)) {
            _noteLayout.setVisibility(View.GONE);
            _textView.getLayoutParams().height = ListView.LayoutParams.MATCH_PARENT;
            _textView.setMaxLines(5);
        }
        else {
            _noteLayout.setVisibility(View.VISIBLE);
            _noteView.setText(Html.fromHtml(note));
            _textView.getLayoutParams().height = ListView.LayoutParams.WRAP_CONTENT;
            _textView.setMaxLines(3);
        }

        // Page label string followed by a space and the page number, e.g. "Page 12".
        String pageNumber = String.format("%s %s", getResources().getString(R.string.afdpreadermodel_menubar_label_page), model.getPageNumber());
        _pageNumberTextView.setText(pageNumber);

        // Clears the old bitmap first, so the previous item's preview is not shown while the new
        // one loads.
        _preview.setImageBitmap(null);
        // The ForegroundColorSpans set above override this default over the characters they cover,
        // so white only shows for text without a color span.
        _textView.setTextColor(Color.WHITE);

        _bmpWrapper.reuse(model.getPreviewPath());
        _bmpWrapper.load();
    }
}
