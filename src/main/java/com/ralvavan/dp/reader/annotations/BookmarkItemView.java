/*
 * Shows a bookmark row with a preview image, a page label and a delete button. updateModel stores
 * the bound AnnotationItem, and a delete click uses that stored item twice: first for the optional
 * per-view OnDeleteAnnotationItem callback, then for a broadcast through DispatchListenersManager
 * to every OnAnnotationOperationRequest listener with the item's IAnnotation.
 */
package com.ralvavan.dp.reader.annotations;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvavan.dp.reader.R;
import com.ralvavan.dp.reader.layoutelements.pdf.annotation.AnnotationItem;
import com.ralvavan.dp.reader.model.annotations.IAnnotation;
import com.ralvavan.events.DispatchEvent;
import com.ralvavan.events.DispatchListenersManager;
import com.ralvavan.utils.adapter.AFItem;
import com.ralvavan.utils.media.BitmapWrapper;

public class BookmarkItemView extends AFItem<AnnotationItem> {

    private View				_root;
    private ImageView			_previewLeft;
    private TextView			_textView;
    private BitmapWrapper		_bmpWrapper;
    private ImageView			_deleteButton;

    /**
     * Set by updateModel and read by the delete click, so it holds the item most recently bound to
     * this row.
     */
    private AnnotationItem		_model = null;
    private OnDeleteAnnotationItem _deleteClickListener = null;

    public BookmarkItemView(Context context) {
        super(context);
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _root = inflater.inflate(R.layout.afdpreader_bookmarks_item_view, this, false);
        addView(_root);

        _previewLeft = (ImageView)_root.findViewById(R.id.afdpreaderengine_annotations_item_view_preview_left);
        _textView = (TextView)_root.findViewById(R.id.afdpreaderengine_annotations_item_view_text);
        _bmpWrapper = new BitmapWrapper(getContext(), new BitmapWrapper.SimpleImageViewProviderListener(_previewLeft));

        _deleteButton = (ImageView)_root.findViewById(R.id.afdpreaderengine_annotations_item_view_delete);
        _deleteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The local callback runs before the broadcast, so the owner of this row hears of
                // the deletion before other listeners do.
                performDeleteAnnotationItem();
                DispatchListenersManager.getInstance().perform(
                        new DispatchEvent<OnAnnotationOperationRequest>(OnAnnotationOperationRequest.class) {
                            @Override
                            public void dispatch(OnAnnotationOperationRequest listener) {
                                listener.onDeleteAnnotation(_model.getAnnotation());
                            }
                        });
            }
        });
    }

    /**
     * Does nothing when no callback was set; the broadcast still happens.
     */
    private void performDeleteAnnotationItem(){
        if(_deleteClickListener != null){
            _deleteClickListener.onDelete(_model);
        }
    }

    /**
     * Holds a single callback; a new one replaces the old and null turns it off.
     */
    public void setOnDeleteButtonClickListener(OnDeleteAnnotationItem listener) {
        _deleteClickListener = listener;
    }

    @Override
    public void updateModel(AnnotationItem model) {

        _model = model;

        // Points the shared wrapper at the new preview path and loads it into _previewLeft.
        _bmpWrapper.reuse(model.getPreviewPath());
        _bmpWrapper.load();

        _textView.setText(getResources().getString(R.string.afdpreadermodel_menubar_label_page) + " " + model.getPageNumber());
    }


    /**
     * Per-row callback receiving the whole list item.
     */
    public interface OnDeleteAnnotationItem {
        void onDelete(AnnotationItem item);
    }
    /**
     * Broadcast contract receiving only the annotation, dispatched to all registered listeners.
     */
    public interface OnAnnotationOperationRequest {
        void onDeleteAnnotation(IAnnotation item);
    }
}
